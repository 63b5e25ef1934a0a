/*
 * Keeps a start counter in Config under bootcnt, with helpers to read it, increment it and reset
 * it to 0.
 */
package jp.co.rendavan.rightsegment;

import jp.co.rendavan.android.Config;

public class RightSegmentBootCntSupport extends RightSegmentEventSupport
{
    protected static void addBootCnt()
    {
        int cnt = getBootCnt();
        cnt++;
        Config.set("bootcnt", cnt);
    }
    protected static int getBootCnt()
    {
        return Config.getInt("bootcnt");
    }
    protected static void resetBootCnt()
    {
        Config.set("bootcnt", 0);
    }
}
