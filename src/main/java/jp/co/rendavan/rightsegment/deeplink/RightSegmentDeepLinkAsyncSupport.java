/*
 * Posts the collected parameters to the deep link endpoint on a new thread and reports the outcome
 * through a listener. The advertising id and its limit-tracking flag are kept in shared static
 * fields, written into RightSegment and sent with every request.
 */
package jp.co.rendavan.rightsegment.deeplink;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.ad.AdvertisingIdClientUtil;
import jp.co.rendavan.android.net.NetUtil;
import jp.co.rendavan.rightsegment.RightSegment;

public class RightSegmentDeepLinkAsyncSupport {
    public static final String RIGHT_SEGMENT_DEEP_LINK_URL = "https://deeplink.example/app/deeplink";
    protected static String idfa = null;
    protected static boolean limit = false;

    /**
     * The connect timeout is 1000 ms. The worker thread sets the parameters again from
     * RightSegment after it adds the advertising fields.
     */
    protected static boolean sendAsync(HashMapEX param, String url, final RightSegmentDeepLink.RightSegmentDeepLinkingListener callback) {
        NetUtil net = new NetUtil();
        net.setMultipart(false);
        net.setParam(param);
        net.setConnectTimeout(1000);
        net.setParam(new HashMapEX(RightSegment.getAll()));
        return send(net, url, callback);
    }

    /**
     * Returns true as soon as the thread starts. The real outcome comes only through the callback,
     * on that thread.
     */
    public static boolean send(final NetUtil net, final String url, final RightSegmentDeepLink.RightSegmentDeepLinkingListener callback) {
        // 送信
        Runnable runner = new Runnable() {
            public void run() {
                // Looked up once per process while idfa stays non-null; a null result is looked up
                // again on the next send.
                if (idfa == null) {
                    idfa = AdvertisingIdClientUtil.getAdvertisingId();
                    limit = AdvertisingIdClientUtil.isLimitAdTrackingEnabled();
                }
                RightSegment.setParam("advid", idfa);
                RightSegment.setParam("optout", limit ? "1" : "0");
                net.setParam(new HashMapEX(RightSegment.getAll()));
                String result = net.postString(url);
                net.getResponseCode();
                // On success the response body is parsed into a HashMapEX, and the listeners read
                // its "deeplink" key.
                if (net.isSuccess()) {
                    callback.onDeepLinkingReady(new HashMapEX(result));
                } else {
                    callback.onDeepLinkingError();
                }
            }
        };
        Thread thread = new Thread(runner);
        thread.start();
        return true;
    }
}
