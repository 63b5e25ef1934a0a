/*
 * Runs the one-time launch flow. launchIfNeeded checks a persisted flag. launch posts the stored
 * parameters to the info endpoint from an AsyncTask, which first fills in the cached advertising
 * ID. When the response is 2xx and its start field is 1, the flag is saved. A returned url is then
 * opened with an ACTION_VIEW intent, with the stored parameters appended to its query.
 */
package jp.co.rendavan.rightsegment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Map;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.Resource;
import jp.co.rendavan.android.URIUtil;
import jp.co.rendavan.android.ad.AdvertisingIdClientUtil;
import jp.co.rendavan.android.net.NetUtil;
import jp.co.rendavan.android.pref.PreferenceUtil;

public class RightSegmentLaunchSupport extends RightSegmentIdfaSupport
{
    public static boolean launchIfNeeded()
    {
        // Once the flag is set, true is returned without any request.
        if(isLaunched())
        {
            return true;
        }
        return launch();
    }
    public static boolean launch()
    {
        NetUtil net = new NetUtil();
        net.setMultipart(false);
        net.setParam(new HashMapEX(RightSegment.getAll()));
        sendLaunch(net, "https://api.example/app/info");
        // true means only that the task was queued; the outcome is handled later in onPostExecute.
        return true;
    }
    @SuppressLint("NewApi")
    public static void sendLaunch(final NetUtil net, final String url)
    {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... strings)
            {
                // Same lazy cache of the ID and limit flag as the async sender, shared through the
                // same static fields.
                if(idfa == null)
                {
                    idfa = AdvertisingIdClientUtil.getAdvertisingId();
                    limit = AdvertisingIdClientUtil.isLimitAdTrackingEnabled();
                }
                RightSegment.setParam("advid", idfa);
                RightSegment.setParam("optout", limit ? "1":"0");
                net.setParam(new HashMapEX(RightSegment.getAll()));
                return net.postString(url);
            }
            @Override
            protected void onPostExecute(String result)
            {
                HashMapEX ret = new HashMapEX(result);
                // Only statuses 200 through 299 pass; a 302 or 500 stops here and nothing is
                // saved.
                if(!(200 <= net.getResponseCode() && net.getResponseCode() < 300))
                {
                    Logger.debug("respons code is not valid.");
                    return;
                }
                if(ret == null)
                {
                    Logger.debug("response is empty.");
                    return;
                }
                // Only start equal to 1 counts as started. The flag is saved before the url check,
                // so a reply with start 1 and no url still prevents later launches.
                int start = ret.getInteger("start");
                Logger.debug("start is " + start);
                if(start != 1)
                {
                    Logger.debug("launch is not start.");
                    return;
                }
                setLaunched(true);
                String url = ret.getString("url");
                Logger.debug("url is " + url);
                if(url == null)
                {
                    Logger.debug("url is not valid.");
                    return;
                }
                launch(url);
            }
        };
        task.execute();
    }
    protected static boolean launch(String url)
    {
        // Without a stored context nothing is opened and false is returned.
        if(!Resource.hasContext())
        {
            return false;
        }
        Uri uri = Uri.parse(url);
        // The url's own query pairs are kept, and the stored parameters are added as one more
        // entry. All of them are then applied to the url stripped of its original query.
        ArrayList<Map<String, String>> query = URIUtil.getQueryParamList(uri);
        query.add(new HashMapEX(RightSegment.getAll()));
        Uri uriUrl = URIUtil.appendQueryParam(query, URIUtil.uriToBuilderWithOutQuery(uri)).build();
        Resource.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
        return true;
    }
    protected static boolean setLaunched(boolean b)
    {
        // Persisted under right-segment-launched, so the flow runs once until that preference is
        // cleared.
        return PreferenceUtil.set("right-segment-launched", b);
    }
    protected static boolean isLaunched()
    {
        return PreferenceUtil.getBoolean("right-segment-launched", false);
    }
}
