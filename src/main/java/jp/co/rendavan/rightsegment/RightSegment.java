/*
 * Prepares the device parameters sent with every request. initialize stores the context in
 * Resource and resets the in-memory map. It writes OS, model, app, build and boot-count values
 * through setParam, which also persists them, and then increments the stored boot count. Finally
 * it keeps the listener and starts an AndroidAdvertisingID task. That task's callback records the
 * advertising ID and opt-out flag and notifies the listener.
 */
package jp.co.rendavan.rightsegment;

import android.content.Context;

import java.util.HashMap;

import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.PackageManagerUtil;
import jp.co.rendavan.android.Resource;
import jp.co.rendavan.android.URIUtil;
import jp.co.rendavan.android.ad.idfa.AdEntity;
import jp.co.rendavan.android.ad.idfa.AndroidAdvertisingID;
import jp.co.rendavan.android.ad.idfa.AndroidAdvertisingInfoCallback;

public class RightSegment extends RightSegmentParameterSupport
{
    public interface RightSegmentListener
    {
        public void onRightSegmentReady();
    }
    /**
     * In-memory copy of the parameters; getParam reads from here, while getAll reads the persisted
     * copy.
     */
    protected static HashMap<String, String> params = new HashMap<>();
    protected static void initialize(Context context)
    {
        initialize(context, null);
    }
    protected static void initialize(Context context, RightSegmentListener listener)
    {
        if(context == null)
        {
            Logger.error(RightSegment.class, "initialize", "context is null.");
            return;
        }
        Resource.initialize(context);
        // Only the in-memory map is cleared; the persisted map keeps keys from earlier runs.
        params = new HashMap<>();
        setParam("os", "Android");
        setParam("osver", android.os.Build.VERSION.RELEASE);
        setParam("model", URIUtil.urlencode(android.os.Build.MODEL));
        setParam("sdkver", "1.0.0");
        setParam("appid", Resource.getContext().getPackageName());
        setParam("appver", PackageManagerUtil.getVersionName());
        setParam("buildver", String.valueOf(PackageManagerUtil.getVersionCode()));
        // The value sent is read before the increment below. If the counter starts at 0, the third
        // start sends 2.
        setParam("bootcnt", String.valueOf(getBootCnt()));
        addBootCnt();
        RightSegment.listener = listener;
        AndroidAdvertisingInfoCallback androidAdvertisingInfoCallback = new AndroidAdvertisingInfoCallback() {
            @Override
            public void onSuccessAndroidAdvertisingInfo(AdEntity entity) {
                // A fresh instance is enough because onIDFAReady only touches static state.
                new RightSegment().onIDFAReady(entity.getAndroidAdvertisingId(), entity.isOptOut());
            }
        };
        AndroidAdvertisingID androidAdvertisingID = new AndroidAdvertisingID(context, androidAdvertisingInfoCallback);
        androidAdvertisingID.execute();
    }
}
