/*
 * Stand-in for the host side of the app: the phone and the HTML5+ runtime's page, neither of which
 * is part of this project. It starts the launcher WebApp under Robolectric with the PanGu server
 * stand-in, then does what the page, the user and the phone would do, one line of the calls file
 * (system property "calls") at a time, and prints every event the app causes:
 *
 *   call ACTION {json}     the page calls H5Plugin.doAction and waits for the callback
 *   sync ACTION {json}     the page calls H5Plugin.doActionSync
 *   open CLASS             start an activity
 *   click VIEW_ID_NAME     click a view of the top activity
 *   item N                 click list item N of the top activity
 *   key KEYCODE_NAME       press a key in the top activity
 *   broadcast ACTION       send a broadcast
 *   camera DEVNO {json}    put or change a camera in the simulated camera world
 *   alarm DEVNO TEXT       that camera raises an alarm
 *   wifi SSID,SSID,...     the phone's Wi-Fi scan results
 *   join SSID              the phone's current Wi-Fi network
 *   wait SECONDS           let the app run
 *
 * Events: callback ID OK|ERROR message, sync ACTION result, script JS, activity CLASS,
 * view (the web app's main view once started), finish CLASS, service CLASS, notification TITLE | TEXT, toast TEXT. What the app itself prints
 * and its warnings go to target/app-output.log.
 */
package com.beltador.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.beltador.pangu.PanguServer;
import com.beltador.plugin.H5Plugin;
import com.beltador.webapp.WebApp;
import com.sellara.see51.sim.CameraWorld;

import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    static {
        PanguServer.start();
    }

    /** How long a call waits for its callback. */
    private static final long CALL_BOUND_MS = 40000;
    private static final Pattern CALLBACK =
            Pattern.compile("^plus\\.bridge\\.callbackFromNative\\((\".*?\"|null),(\\d+),(.*),(true|false)\\);$", Pattern.DOTALL);

    private PrintStream out;
    private Application app;
    private SDK.Webview webview;
    private final H5Plugin plugin = new H5Plugin();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int scriptsSeen, notificationsSeen, toastsSeen, callCount;
    private String awaited;
    private boolean answered;

    @Test
    public void run() throws Exception {
        out = System.out;
        PrintStream err = System.err;
        File log = new File("target/app-output.log");
        log.getParentFile().mkdirs();
        PrintStream appOut = new PrintStream(new FileOutputStream(log), true, "UTF-8");
        System.setOut(appOut);
        System.setErr(appOut);
        try {
            String calls = System.getProperty("calls");
            start();
            if (calls != null) {
                for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) continue;
                    out.println("> " + line);
                    perform(line);
                }
            }
            tick(500);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private void start() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        startActivity(new Intent(app, WebApp.class));
        tick(200);
        webview = (SDK.Webview) SDK.obtainCurrentApp().obtainWebAppRootView();
        View main = webview.obtainMainView();
        out.println("view web app main view " + (main.getParent() != null && main.isShown() ? "shown" : "hidden"));
        drain();
    }

    private void perform(String line) throws Exception {
        String[] p = line.split("\\s+", 3);
        String cmd = p[0];
        String arg = p.length > 1 ? p[1] : "";
        String rest = p.length > 2 ? p[2] : "";
        if (cmd.equals("call")) {
            awaited = "cb" + (++callCount);
            answered = false;
            JSONArray args = new JSONArray().put(awaited).put(arg);
            if (rest.length() > 0) args.put(rest);
            plugin.doAction(webview, args);
            long end = System.currentTimeMillis() + CALL_BOUND_MS;
            while (!answered && System.currentTimeMillis() < end) tick(20);
            awaited = null;
        } else if (cmd.equals("sync")) {
            JSONArray args = new JSONArray().put(arg);
            if (rest.length() > 0) args.put(rest);
            out.println("sync " + arg + " " + plugin.doActionSync(webview, args));
        } else if (cmd.equals("open")) {
            startActivity(new Intent(app, Class.forName(arg)));
        } else if (cmd.equals("click")) {
            Activity top = top();
            int id = top.getResources().getIdentifier(arg, "id", top.getPackageName());
            View v = id == 0 ? null : top.findViewById(id);
            if (v == null) out.println("error no view " + arg);
            else v.performClick();
        } else if (cmd.equals("item")) {
            ListView lv = ((ListActivity) top()).getListView();
            int n = Integer.parseInt(arg);
            lv.performItemClick(lv.getAdapter().getView(n, null, lv), n, n);
        } else if (cmd.equals("key")) {
            int code = KeyEvent.keyCodeFromString(arg);
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (cmd.equals("broadcast")) {
            app.sendBroadcast(new Intent(arg));
        } else if (cmd.equals("camera")) {
            CameraWorld.put(arg, new JSONObject(rest.length() > 0 ? rest : "{}"));
        } else if (cmd.equals("alarm")) {
            CameraWorld.alarm(arg, rest);
        } else if (cmd.equals("wifi")) {
            List<ScanResult> results = new ArrayList<ScanResult>();
            for (String ssid : arg.split(",")) {
                ScanResult sr = new ScanResult();
                sr.SSID = ssid;
                sr.BSSID = "02:00:00:00:00:" + String.format("%02x", results.size());
                sr.capabilities = "[WPA2-PSK-CCMP][ESS]";
                sr.level = -50 - results.size();
                results.add(sr);
            }
            shadowOf(wifiManager()).setScanResults(results);
        } else if (cmd.equals("join")) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(arg);
            shadowOf(wifiManager()).setConnectionInfo(info);
        } else if (cmd.equals("wait")) {
            tick((long) (Double.parseDouble(arg) * 1000));
            return;
        } else {
            out.println("error unknown command " + cmd);
        }
        tick(100);
    }

    private WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing()) return a;
        }
        throw new IllegalStateException("no activity is open");
    }

    private void startActivity(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
        out.println("activity " + name);
        try {
            Class<? extends Activity> cls = intent.getComponent() == null ? null
                    : Class.forName(name).asSubclass(Activity.class);
            if (cls != null) activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            out.println("error no activity " + name);
        }
    }

    /** Runs the main looper and the clock for about ms milliseconds of real time, printing events. */
    private void tick(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drain();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private void drain() {
        if (webview != null) {
            while (scriptsSeen < webview.scripts.size()) {
                script(webview.scripts.get(scriptsSeen++));
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
            if (c.get().isFinishing()) {
                activities.remove(c);
                out.println("finish " + c.get().getClass().getName());
                c.pause().stop().destroy();
            }
        }
        List<Notification> ns = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        while (notificationsSeen < ns.size()) {
            Notification n = ns.get(notificationsSeen++);
            out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        out.println("service " + name);
        try {
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            Service s = services.get(cls);
            if (s == null) {
                s = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, s);
            }
            s.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            out.println("error no service " + name);
        }
    }

    private void script(String js) {
        String[] cb = callback(js);
        if (cb == null) {
            out.println("script " + js);
            return;
        }
        out.println("callback " + cb[0] + " " + cb[1] + " " + cb[2]);
        if (cb[0].equals(awaited)) answered = true;
    }

    /**
     * Reads a callback script that JSUtil sends the page: {id ("null" for none), "OK" or "ERROR",
     * message (a string's text, else the JSON as sent)}; null for any other script.
     */
    public static String[] callback(String js) {
        Matcher m = CALLBACK.matcher(js);
        if (!m.matches()) return null;
        String id = m.group(1).equals("null") ? "null" : m.group(1).substring(1, m.group(1).length() - 1);
        String message = m.group(3);
        if (message.startsWith("\"")) {
            try {
                message = new JSONArray("[" + message + "]").optString(0);
            } catch (JSONException e) {
                // the text is shown as it came
            }
        }
        return new String[] {id, m.group(2).equals("1") ? "OK" : "ERROR", message};
    }
}
