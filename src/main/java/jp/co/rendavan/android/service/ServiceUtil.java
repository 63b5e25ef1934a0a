/*
 * Helpers that start a service by class through the shared Resource context and stop a service
 * while absorbing any exception.
 */
package jp.co.rendavan.android.service;

import android.app.Service;

import jp.co.rendavan.android.IntentUtil;
import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.Resource;

public class ServiceUtil
{
    protected static boolean startService(Class clazz)
    {
        // Without a stored context nothing is started and false is returned.
        if(!Resource.hasContext())
        {
            Logger.error(ServiceUtil.class, "startService", "clazz is null.");
            return false;
        }
        Resource.getContext().startService(IntentUtil.Request.get(clazz));
        return true;
    }
    protected static boolean stopSelf(Service service)
    {
        // Any exception from stopSelf is swallowed and reported as false.
        try
        {
            service.stopSelf();
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }
}
