/*
 * On any broadcast it is registered for, runs the base receiver handling and then starts
 * MainService through an intent built by IntentUtil.
 */
package jp.co.rendavan.micro.core;

import android.content.Context;
import android.content.Intent;

import jp.co.rendavan.android.BroadcastReceiverEX;
import jp.co.rendavan.android.IntentUtil;

public class StartupReceiver extends BroadcastReceiverEX
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        context.startService(IntentUtil.Request.get(MainService.class));
    }
}
