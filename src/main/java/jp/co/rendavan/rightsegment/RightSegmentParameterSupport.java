/*
 * Keeps parameters in two places. setParam is synchronized and updates both the persisted rs map
 * in preferences and the in-memory map. getParam reads memory and getAll reads preferences, so
 * after a restart getAll can return values that getParam lacks until they are set again.
 */
package jp.co.rendavan.rightsegment;

import java.util.HashMap;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.pref.PreferenceUtil;

public class RightSegmentParameterSupport extends RightSegmentBootCntSupport
{
    public static void setParam(String key, boolean val)
    {
        // Booleans are stored as the strings true and false.
        setParam(key, val?"true":"false");
    }
    public static synchronized void setParam(String key, String val)
    {
        HashMapEX params = PreferenceUtil.getHashMapEX("rs", new HashMapEX());
        params.set(key, val);
        PreferenceUtil.set("rs", params);
        RightSegment.params.put(key, val);
    }
    public static String getParam(String key)
    {
        return RightSegment.params.get(key);
    }
    public static HashMap<String, String> getAll()
    {
        return PreferenceUtil.getHashMapEX("rs");
    }
}
