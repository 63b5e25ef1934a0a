package jp.co.rendavan;

import android.content.Context;
import android.content.Intent;

import jp.co.rendavan.micro.core.MainService;
import jp.co.rendavan.rightsegment.RightSegment;

/**
 * Facade that both bridges call. Params, events and launch are inherited from RightSegment.
 */
public class RendaVanSDK extends RightSegment
{
    public static void initialize(Context context)
    {
        RightSegment.initialize(context);
    }
    /**
     * Starts the local id-sync service.
     */
    public static void start(Context context)
    {
        context.startService(new Intent(context, MainService.class));
    }
    public static void stop(Context context)
    {
        context.stopService(new Intent(context, MainService.class));
    }
}
