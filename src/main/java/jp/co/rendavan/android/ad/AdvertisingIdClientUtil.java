/*
 * Looks up the advertising ID through Google Play services, using the context held by Resource,
 * and turns any failure into null. Each accessor makes its own blocking lookup, so execute does
 * two lookups and stores the results in Idfa's static fields. Callers must run these off the main
 * thread, as Idfa and the async senders do.
 */
package jp.co.rendavan.android.ad;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.rendavan.android.Resource;

public class AdvertisingIdClientUtil
{
    public static String getId()
    {
        AdvertisingIdClient.Info info = null;
        try
        {
            info = AdvertisingIdClient.getAdvertisingIdInfo(Resource.getContext());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // On any lookup failure the caller gets null instead of an exception.
            return null;
        }
        return info.getId();
    }
    public static boolean execute()
    {
        Idfa.setIdfa(getAdvertisingId());
        Idfa.setLimit(isLimitAdTrackingEnabled());
        return true;
    }
    public static boolean isLimitAdTrackingEnabled()
    {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo();
        // With no info, tracking is reported as not limited (false).
        return info == null ? false:info.isLimitAdTrackingEnabled();
    }
    public static String getAdvertisingId()
    {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo();
        return info == null ? null:info.getId();
    }
    public static AdvertisingIdClient.Info getAdvertisingIdInfo()
    {
        AdvertisingIdClient.Info info = null;
        try
        {
            info = AdvertisingIdClient.getAdvertisingIdInfo(Resource.getContext());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return info;
    }
}
