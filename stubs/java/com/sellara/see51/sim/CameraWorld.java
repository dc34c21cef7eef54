/*
 * Stand-in: the simulated camera world behind the camera vendor's SDK stand-ins. It holds the
 * cameras (by devno) and the cloud's accounts; GVAPService, LocalService and the media streamers
 * act on it instead of real cameras, a real cloud and a real LAN.
 */
package com.sellara.see51.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CameraWorld {

    /** How long the cloud or a stream waits for a camera that does not answer. */
    public static final long TIMEOUT_MS = 2000;

    public static class Camera {
        public final String devno;
        public volatile int status = 2;         // cloud status: 2 online, 0 offline
        public volatile boolean ap;             // in access-point (setup) mode: seen on the LAN
        public volatile boolean reachable = true; // answers the cloud, the LAN and streams at all
        public volatile boolean tutk;           // also answers on the TUTK transport
        public volatile boolean disabled;       // the cloud refuses to bind it
        public volatile String owner = "";      // cloud account it is bound to
        public volatile String name;
        public volatile String url;
        public volatile String wifi = "";
        public volatile String wifiPwd = "";
        public volatile int encryMode;
        public volatile int alarm;              // alarm switch 0/1
        public volatile int sound;              // alarm sound 0/1
        public volatile int definition = 3;     // 1 high, 3 standard, 5 smooth
        public volatile String flip = "";       // last flip: "H" or "V"
        public volatile int pan, tilt, zoom, focus;
        public volatile String scan = "";       // "H", "V" or "" when stopped
        public volatile boolean talkBusy;       // refuses the intercom
        public volatile long talkBytes;         // intercom audio received
        public volatile long audioBytes;        // audio sent to viewers
        /** RF accessories: {id, name, status}. */
        public final List<JSONObject> rf = new CopyOnWriteArrayList<JSONObject>();

        Camera(String devno) {
            this.devno = devno;
            this.name = devno;
            this.url = "51see://" + devno;
        }

        /** True when a stream or the cloud can reach it and it is online. */
        public boolean online() {
            return reachable && status == 2;
        }

        public JSONObject rfEntry(String id) {
            for (JSONObject e : rf) {
                if (id.equals(e.optString("id"))) return e;
            }
            return null;
        }
    }

    /** Told when a camera's facts change, so streams can drop a camera that went away. */
    public interface Watcher {
        void onCameraChanged(Camera camera);
    }

    /** Told when a camera raises an alarm; the cloud pushes it to its owner's sessions. */
    public interface AlarmSink {
        void onAlarm(Camera camera, String text);
    }

    private static final Map<String, Camera> cameras = new ConcurrentHashMap<String, Camera>();
    private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    private static final List<Watcher> watchers = new CopyOnWriteArrayList<Watcher>();
    private static final List<AlarmSink> sinks = new CopyOnWriteArrayList<AlarmSink>();

    private CameraWorld() {
    }

    public static Camera get(String devno) {
        return devno == null ? null : cameras.get(devno);
    }

    public static List<Camera> all() {
        return new ArrayList<Camera>(cameras.values());
    }

    /**
     * Puts a camera into the world or changes its facts. Keys: status, ap, reachable, tutk,
     * disabled, owner, name, url, wifi, wifiPwd, alarm, sound, definition, talkBusy and rf (an
     * array of {id, name, status}). A new camera in AP mode starts offline.
     */
    public static Camera put(String devno, JSONObject facts) throws JSONException {
        Camera c = cameras.get(devno);
        boolean isNew = c == null;
        if (isNew) {
            c = new Camera(devno);
        }
        c.ap = facts.optBoolean("ap", c.ap);
        if (isNew && c.ap) c.status = 0;
        c.status = facts.optInt("status", c.status);
        c.reachable = facts.optBoolean("reachable", c.reachable);
        c.tutk = facts.optBoolean("tutk", c.tutk);
        c.disabled = facts.optBoolean("disabled", c.disabled);
        c.talkBusy = facts.optBoolean("talkBusy", c.talkBusy);
        c.owner = facts.optString("owner", c.owner);
        c.name = facts.optString("name", c.name);
        c.url = facts.optString("url", c.url);
        c.wifi = facts.optString("wifi", c.wifi);
        c.wifiPwd = facts.optString("wifiPwd", c.wifiPwd);
        c.alarm = facts.optInt("alarm", c.alarm);
        c.sound = facts.optInt("sound", c.sound);
        c.definition = facts.optInt("definition", c.definition);
        JSONArray rf = facts.optJSONArray("rf");
        if (rf != null) {
            c.rf.clear();
            for (int i = 0; i < rf.length(); i++) {
                c.rf.add(new JSONObject(rf.getJSONObject(i).toString()));
            }
        }
        cameras.put(devno, c);
        changed(c);
        return c;
    }

    /** Tells the watchers that a camera's facts changed. */
    public static void changed(Camera c) {
        for (Watcher w : watchers) {
            w.onCameraChanged(c);
        }
    }

    /** The camera raises an alarm with the given text. */
    public static void alarm(String devno, String text) {
        Camera c = cameras.get(devno);
        if (c == null || !c.reachable) return;
        for (AlarmSink s : sinks) {
            s.onAlarm(c, text);
        }
    }

    public static void watch(Watcher w) {
        watchers.add(w);
    }

    public static void unwatch(Watcher w) {
        watchers.remove(w);
    }

    public static void addAlarmSink(AlarmSink s) {
        sinks.add(s);
    }

    public static void removeAlarmSink(AlarmSink s) {
        sinks.remove(s);
    }

    /** The cloud's accounts: name to password. */
    public static Map<String, String> accounts() {
        return accounts;
    }

    /** Empties the world. */
    public static void clear() {
        cameras.clear();
        accounts.clear();
    }
}
