/*
 * Stand-in for the camera SDK's RF accessory package: the camera's RF accessory list as JSON array
 * text of {id, name, status}.
 */
package com.sellara.see51.protocal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFPackage {
    private final List<JSONObject> entries = new ArrayList<JSONObject>();

    public RFPackage() {
    }

    /** Parses the list text; text that is not a JSON array gives an empty list. */
    public RFPackage(String text) {
        if (text == null) return;
        try {
            JSONArray a = new JSONArray(text);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) entries.add(new JSONObject(o.toString()));
            }
        } catch (JSONException e) {
            entries.clear();
        }
    }

    private JSONObject find(String id) {
        for (JSONObject e : entries) {
            if (e.optString("id").equals(id)) return e;
        }
        return null;
    }

    public synchronized void addId(String id) {
        if (id == null || find(id) != null) return;
        try {
            JSONObject e = new JSONObject();
            e.put("id", id);
            e.put("name", "");
            e.put("status", "00");
            entries.add(e);
        } catch (JSONException e) {
            // keys and values are plain strings
        }
    }

    public synchronized void setValue(String id, String key, String value) {
        JSONObject e = find(id);
        if (e == null || key == null) return;
        try {
            e.put(key, value);
        } catch (JSONException ex) {
            // keys and values are plain strings
        }
    }

    /** A copy of the entry for id, or null. */
    public synchronized JSONObject getEntry(String id) {
        JSONObject e = find(id);
        if (e == null) return null;
        try {
            return new JSONObject(e.toString());
        } catch (JSONException ex) {
            return null;
        }
    }

    public synchronized JSONArray getRFDevList() {
        try {
            return new JSONArray(toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @Override
    public synchronized String toString() {
        return new JSONArray(entries).toString();
    }
}
