/* Stand-in for the HTML5+ runtime's JSON helper (the runtime is a host program). */
package io.dcloud.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /** The object the text holds, or null when it is no JSON object. */
    public static JSONObject createJSONObject(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
