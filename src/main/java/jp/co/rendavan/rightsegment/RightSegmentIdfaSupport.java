/*
 * Receives the advertising ID and limit flag and stores them as the advid and optout parameters,
 * with optout as "1" or "0". Then it notifies the listener set by RightSegment.initialize, if
 * there is one.
 */
package jp.co.rendavan.rightsegment;

import jp.co.rendavan.android.ad.Idfa;

public class RightSegmentIdfaSupport extends RightSegmentAsyncSupport implements Idfa.Listener {
    protected static RightSegment.RightSegmentListener listener = null;
    @Override
    public void onIDFAReady(String idfa, boolean limit) {
        RightSegment.setParam("advid", idfa);
        RightSegment.setParam("optout", limit ? "1":"0");
        if(listener != null)
        {
            listener.onRightSegmentReady();
        }
    }
}
