/*
 * Event reporting API: each sendEvent variant builds a map with the event id and, for most
 * variants, params and a json marker, then hands it to send. send posts it with the stored
 * parameters on a background thread. Booleans and ints become strings, arrays and lists become a
 * JSON array string, and maps become a JSON object string.
 */
package jp.co.rendavan.rightsegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import jp.co.rendavan.android.HashMapEX;

import org.json.JSONObject;

public class RightSegmentEventSupport extends RightSegmentLaunchSupport
{
    /**
     * Only eventid is set; no params or json key is sent.
     */
    public static boolean sendEvent(String eventId)
    {
        HashMapEX data = new HashMapEX();
        data.set("eventid", eventId);
        return send(data, RIGHT_SEGMENT_EVENT_URL);
    }
    public static boolean sendEvent(String eventId, boolean params)
    {
        // true is sent as "1", false as "0".
        return sendEvent(eventId, params ? "1":"0");
    }
    public static boolean sendEvent(String eventId, String params)
    {
        HashMapEX data = new HashMapEX();
        data.set("eventid", eventId);
        data.set("params", params);
        return send(data, RIGHT_SEGMENT_EVENT_URL);
    }
    public static boolean sendEvent(String eventId, String[] params)
    {
        HashMapEX data = new HashMapEX();
        data.set("eventid", eventId);
        // Each element is JSON-quoted and the elements are joined, so {a, b} becomes ["a", "b"].
        // json is set to arr for array payloads.
        data.set("params", Arrays.stream(params).map(JSONObject::quote).collect(Collectors.joining(", ", "[", "]")));
        data.set("json", "arr");
        return send(data, RIGHT_SEGMENT_EVENT_URL);
    }
    public static boolean sendEvent(String eventId, int params)
    {
        return sendEvent(eventId, String.valueOf(params));
    }
    public static boolean sendEvent(String eventId, ArrayList<String> params)
    {
        HashMapEX data = new HashMapEX();
        data.set("eventid", eventId);
        // Same encoding as the array overload, so an empty list gives [].
        data.set("params", params.stream().map(JSONObject::quote).collect(Collectors.joining(", ", "[", "]")));
        data.set("json", "arr");
        return send(data, RIGHT_SEGMENT_EVENT_URL);
    }
    public static boolean sendEvent(String eventId, HashMap<String, String> params)
    {
        HashMapEX data = new HashMapEX();
        data.set("eventid", eventId);
        data.set("json", "obj");
        HashMapEX temp = new HashMapEX(params);
        temp.setAutoDetectHashMapEX(false);
        data.set("params", temp.getJSON());
        return send(data, RIGHT_SEGMENT_EVENT_URL);
    }
    /**
     * params is sent unchanged, so the caller must pass JSON object text; json is set to obj.
     */
    public static boolean sendEventJson(String eventId, String params)
    {
        HashMapEX data = new HashMapEX();
        data.set("eventid", eventId);
        data.set("params", params);
        data.set("json", "obj");
        return send(data, RIGHT_SEGMENT_EVENT_URL);
    }
}
