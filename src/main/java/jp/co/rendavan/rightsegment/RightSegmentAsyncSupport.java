/*
 * Sends a request-specific map plus the stored parameters as a non-multipart POST on a new thread.
 * The advertising ID and limit flag are cached in static fields on first use and written into the
 * parameters. The full parameter set is then added again just before posting. The post's result is
 * not passed back to the caller.
 */
package jp.co.rendavan.rightsegment;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.ad.AdvertisingIdClientUtil;
import jp.co.rendavan.android.net.NetUtil;

public class RightSegmentAsyncSupport
{
    public static final String RIGHT_SEGMENT_EVENT_URL = "https://api.example/app/event";
    public static final String RIGHT_SEGMENT_DEEP_LINK_URL = "https://links.example/app/deeplink";
    /**
     * Cache shared with the launch flow; the first sender that finds it null fills it.
     */
    protected static String idfa = null;
    protected static boolean limit = false;
    protected static boolean sendAsync(HashMapEX ex, String url)
    {
        NetUtil net = new NetUtil();
        net.setMultipart(false);
        net.setParam(ex);
        net.setParam(new HashMapEX(RightSegment.getAll()));
        return false;
    }
    protected static boolean send(HashMapEX ex, String url)
    {
        NetUtil net = new NetUtil();
        net.setMultipart(false);
        net.setParam(ex);
        net.setParam(new HashMapEX(RightSegment.getAll()));
        return send(net, url);
    }
    public static boolean send(final NetUtil net, final String url)
    {
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                // Only a null ID triggers a lookup. A failed lookup leaves null, so the next send
                // tries again, while a found ID is reused from then on.
                if(idfa == null)
                {
                    idfa = AdvertisingIdClientUtil.getAdvertisingId();
                    limit = AdvertisingIdClientUtil.isLimitAdTrackingEnabled();
                }
                RightSegment.setParam("advid", idfa);
                RightSegment.setParam("optout", limit ? "1":"0");
                // Added again so that the advid and optout just set are included in the request.
                net.setParam(new HashMapEX(RightSegment.getAll()));
                net.postString(url);
            }
        };
        Thread thread = new Thread(runner);
        thread.start();
        // true means only that the thread started, not that the post succeeded.
        return true;
    }
}
