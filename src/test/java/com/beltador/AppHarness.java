package com.beltador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.beltador.app.ClientApp;
import com.beltador.device.DeviceManager;
import com.beltador.device.SDK51see;
import com.beltador.host.AppRun;
import com.beltador.pangu.PanguServer;
import com.beltador.plugin.H5Plugin;
import com.beltador.webapp.WebApp;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.service.GVAPService;
import com.sellara.see51.sim.CameraWorld;

import io.dcloud.feature.internal.sdk.SDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a phone would (ClientApp, then the launcher WebApp with the HTML5+ runtime
 * stand-in) against the PanGu server stand-in, and plays the page's part: plugin calls and the
 * callbacks they answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static {
        PanguServer.start();
    }

    private static int seq;

    protected ClientApp app;
    protected ActivityController<WebApp> web;
    protected SDK.Webview webview;
    protected H5Plugin plugin;

    /** One callback the page got. */
    protected static class Answer {
        public final String id;
        public final boolean ok;
        public final String text;

        Answer(String id, boolean ok, String text) {
            this.id = id;
            this.ok = ok;
            this.text = text;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(text);
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + text;
        }
    }

    @Before
    public void launch() throws Exception {
        CameraWorld.clear();
        DeviceManager.clear();
        app = ClientApp.getInstance();
        resetSdk51see();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        web = Robolectric.buildActivity(WebApp.class).setup();
        idle(50);
        webview = (SDK.Webview) SDK.obtainCurrentApp().obtainWebAppRootView();
        plugin = new H5Plugin();
    }

    /** Lets calls still under way land before the next test clears the caches. */
    @After
    public void settle() {
        idle(300);
    }

    /** SDK51see is one per process; a new test is a new process for it. */
    private void resetSdk51see() throws Exception {
        SDK51see sdk = SDK51see.getInstance();
        GVAPService old = SDK51see.getGvapService();
        if (old != null) old.release();
        set(sdk, "isStarted", false);
        set(sdk, "isDestroyed", false);
        set(sdk, "appData", app);
        set(sdk, "gvapService", app.getGVAPService());
        set(sdk, "deviceList", new DeviceList());
        set(sdk, "account", null);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    protected static String unique(String prefix) {
        return prefix + (++seq) + "n" + Long.toString(System.nanoTime(), 36);
    }

    /** Runs the main looper and its clock for about ms milliseconds. */
    protected void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    protected void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The callbacks sent to the page so far for the callback id. */
    protected List<Answer> answers(String id) {
        List<Answer> list = new ArrayList<Answer>();
        for (String js : new ArrayList<String>(webview.scripts)) {
            String[] cb = AppRun.callback(js);
            String cid = cb == null || cb[0].equals("null") ? null : cb[0];
            if (cb == null || (id == null ? cid != null : !id.equals(cid))) continue;
            list.add(new Answer(cid, cb[1].equals("OK"), cb[2]));
        }
        return list;
    }

    /** The page calls the plugin without waiting; returns the callback id. */
    protected String send(String action, Object params) {
        String id = unique("cb");
        JSONArray args = new JSONArray().put(id).put(action);
        if (params != null) args.put(params.toString());
        plugin.doAction(webview, args);
        return id;
    }

    /** Waits up to ms for the first callback of id. */
    protected Answer await(final String id, long ms) throws Exception {
        waitFor("a callback to " + id, ms, new Callable<Boolean>() {
            public Boolean call() {
                return !answers(id).isEmpty();
            }
        });
        return answers(id).get(0);
    }

    /** The page calls the plugin and waits for the callback. */
    protected Answer call(String action, Object params) throws Exception {
        return await(send(action, params), 15000);
    }

    protected String sync(String action, Object params) {
        JSONArray args = new JSONArray().put(action);
        if (params != null) args.put(params.toString());
        return plugin.doActionSync(webview, args);
    }

    /** Registers a new member and logs in as it; returns the login data. */
    protected JSONObject login() throws Exception {
        String name = unique("user");
        JSONObject p = new JSONObject().put("loginer", name).put("password", "pw1");
        assertTrue(call("register", p).ok);
        Answer a = call("login", p);
        assertTrue(a.toString(), a.ok);
        return a.json().getJSONObject("data");
    }

    /** Logs in with a new member that the camera cloud knows too, and waits for the cloud session. */
    protected JSONObject cloudLogin() throws Exception {
        String name = unique("cloud");
        CameraWorld.accounts().put(name, "pw1");
        JSONObject p = new JSONObject().put("loginer", name).put("password", "pw1");
        assertTrue(call("register", p).ok);
        JSONObject me = call("login", p).json().getJSONObject("data");
        waitFor("the cloud login", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getAccountInfo() != null && app.getAccountInfo().isLogined();
            }
        });
        return me;
    }

    protected static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }
}
