/*
 * Tests the device install steps and the webAction cloud commands as the page sends them through
 * the plugin. The WiFi manager is scripted through Robolectric shadows: scan sets what the phone
 * sees and join sets the network it reports being on. Cameras, cloud accounts and their replies
 * live in CameraWorld, so each test checks both the callback text and the state left in
 * CameraWorld. step builds step4 parameters, cloudUser creates an account known only to the camera
 * cloud, and web sends one webAction command and waits for its first callback.
 */
package com.beltador.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beltador.AppHarness;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.sim.CameraWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

public class InstallActionsTest extends AppHarness {

    private WifiManager wifi() {
        // Taken from the app context, so it is the same WifiManager whose shadow the helpers
        // script and Wifi reads.
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only SSID is set, so BSSID stays null and level 0; the list replaces what getScanResults
     * returns.
     */
    private void scan(String... ssids) {
        List<ScanResult> list = new ArrayList<ScanResult>();
        for (String s : ssids) {
            ScanResult sr = new ScanResult();
            sr.SSID = s;
            list.add(sr);
        }
        shadowOf(wifi()).setScanResults(list);
    }

    /**
     * After this, the connection info reports ssid, so a connectivity check for that name succeeds
     * on its first poll.
     */
    private void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /**
     * Parameters in the shape step4 reads: devno, loginer, password fixed to pw1, and retry.
     */
    private JSONObject step(String devno, String user, int retry) throws Exception {
        return new JSONObject().put("devno", devno).put("loginer", user).put("password", "pw1").put("retry", retry);
    }

    /**
     * The account exists only in CameraWorld and is not registered with the app's server.
     */
    private String cloudUser() {
        String user = unique("cu");
        CameraWorld.accounts().put(user, "pw1");
        return user;
    }

    private Answer web(JSONObject params, long ms) throws Exception {
        return await(send("webAction", params), ms);
    }

    /**
     * Joins the SSID of each entry with spaces so a whole list compares as one string, for example
     * "c84408000030 b12345678901".
     */
    private static String ssids(String data) throws Exception {
        JSONArray list = new JSONArray(data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) sb.append(list.getJSONObject(i).getString("SSID")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void step1ListsDeviceAccessPointsAndStep2TheOthers() throws Exception {
        scan("c84408000030", "HomeNet", "b12345678901", "a1234", "d84408000030");
        // Of the five scanned names, step1 returns these two and step2 returns the other three,
        // each in scan order.
        assertEquals("c84408000030 b12345678901", ssids(call("step1", null).json().getString("data")));
        assertEquals("HomeNet a1234 d84408000030",
                ssids(call("step2", new JSONObject().put("devno", "x").put("retry", 1)).json().getString("data")));
    }

    @Test
    public void step3JoinsTheDeviceApGivesItTheWifiAndForgetsTheAp() throws Exception {
        // unique("") gives a sequence number and a time-based suffix, so each run uses a new
        // camera number starting with c8.
        String devno = "c8" + unique("") ;
        CameraWorld.put(devno, new JSONObject().put("ap", true));
        // The camera is created with ap set, and the phone reports being on a network named after
        // devno.
        join(devno);
        Answer a = await(send("step3", new JSONObject().put("devno", devno).put("ssid", "HomeNet")
                .put("password", "").put("retry", 2).put("type", 1)), 15000);
        assertEquals("设置设备参数成功", a.json().getString("data"));
        CameraWorld.Camera cam = CameraWorld.get(devno);
        assertEquals("HomeNet", cam.wifi);
        // With an empty WiFi password the test expects encryMode 3 on the camera and status 2
        // afterwards.
        assertEquals(3, cam.encryMode);
        assertEquals(2, cam.status);
        // No saved network may still mention devno, so step3 must leave the device's network
        // forgotten.
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            assertFalse(c.SSID.contains(devno));
        }
    }

    @Test
    public void step3ForADeviceThatNeverAppearsFails() throws Exception {
        // The number is not in CameraWorld, so with one retry the callback must be the failure
        // ending in Code=31 within 10 s.
        Answer a = await(send("step3", new JSONObject().put("devno", "c80000000099").put("ssid", "HomeNet")
                .put("password", "pw").put("retry", 1).put("type", 0)), 10000);
        assertFalse(a.ok);
        assertEquals("设置设备参数失败，Code=31", a.text);
    }

    @Test
    public void step4BindsAnOnlineDeviceToTheAccount() throws Exception {
        String user = cloudUser();
        String devno = unique("c8q");
        CameraWorld.put(devno, new JSONObject());
        Answer a = await(send("step4", step(devno, user, 3)), 10000);
        assertTrue(a.toString(), a.ok);
        assertEquals("51see://" + devno, a.json().getJSONObject("data").getString("playUrl"));
        assertEquals(user, CameraWorld.get(devno).owner);
    }

    @Test
    public void step4ReportsEachWayABindFails() throws Exception {
        String user = cloudUser();
        // Five cameras, each set up for one outcome: disabled, already owned by this user, owned
        // by another user, status 1, and unreachable.
        String disabled = unique("c8r"), mine = unique("c8t"), theirs = unique("c8u"), offline = unique("c8v"), silent = unique("c8w");
        CameraWorld.put(disabled, new JSONObject().put("disabled", true));
        CameraWorld.put(mine, new JSONObject().put("owner", user));
        CameraWorld.put(theirs, new JSONObject().put("owner", "someone"));
        CameraWorld.put(offline, new JSONObject().put("status", 1));
        CameraWorld.put(silent, new JSONObject().put("reachable", false));
        // Sets the account directly, with no login, before the binds.
        app.setAccountInfo(new AccountInfo(user, "pw1"));

        assertEquals("设备绑定失败，Code=4001，406错误", await(send("step4", step(disabled, user, 1)), 10000).text);
        // Binding a camera the same user already owns counts as success.
        assertTrue(await(send("step4", step(mine, user, 1)), 10000).ok);
        assertEquals("设备绑定失败，Code=4001，412错误，用户名称不匹配", await(send("step4", step(theirs, user, 1)), 10000).text);
        assertEquals("连接服务器失败，Code=4000，设备状态异常—1", await(send("step4", step(offline, user, 1)), 10000).text);
        // The unreachable camera fails only after a status timeout, which must fit inside the 10 s
        // wait.
        assertEquals("绑定设备失败，CMD_GET_DEVSTATUS超时", await(send("step4", step(silent, user, 1)), 10000).text);
    }

    @Test
    public void deviceStatusAnswersEachDevicesCloudStatus() throws Exception {
        String user = cloudLogin().getString("loginer");
        String on = unique("c8x"), off = unique("c8y");
        CameraWorld.put(on, new JSONObject().put("owner", user));
        CameraWorld.put(off, new JSONObject().put("status", 0));
        // devno takes a comma-separated list, and both statuses come back in one onDevStatus
        // event, in request order.
        JSONObject status = call("deviceStatus", new JSONObject().put("devno", on + "," + off)).json();
        assertEquals("onDevStatus", status.getString("event"));
        JSONArray data = status.getJSONArray("data");
        assertEquals(on, data.getJSONObject(0).getString("devno"));
        assertEquals(2, data.getJSONObject(0).getInt("status"));
        // The status answer uses the key playURL, while step4 uses playUrl.
        assertEquals("51see://" + on, data.getJSONObject(0).getString("playURL"));
        assertEquals(0, data.getJSONObject(1).getInt("status"));
    }

    @Test
    public void webActionRegisterReportsDoneThenTaken() throws Exception {
        String user = unique("wr");
        JSONObject p = new JSONObject().put("cmd", "REGIST").put("userName", user).put("password", "pw1");
        // REGIST registers the account directly on the camera cloud, where its password is then
        // stored.
        assertTrue(web(p, 5000).ok);
        assertEquals("pw1", CameraWorld.accounts().get(user));
        Answer taken = web(p, 5000);
        assertFalse(taken.ok);
        // The second registration takes WebApp's failure format, "操作失败，Code=" + what + "，" + obj,
        // here with 30 and CMD_REGISTER.
        assertEquals("操作失败，Code=30，CMD_REGISTER", taken.text);

        // the cloud's reports reach the handler on its looper, not on the cloud's thread
        final List<Thread> on = new ArrayList<Thread>();
        // The replacement handler only records its thread and no longer forwards to the page
        // listener.
        SDK51see.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                on.add(Thread.currentThread());
            }
        });
        send("webAction", p);
        waitFor("the report", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !on.isEmpty();
            }
        });
        assertEquals(Looper.getMainLooper().getThread(), on.get(0));
    }

    @Test
    public void webActionLoginLogsTheSavedLoginerIntoTheCloud() throws Exception {
        final String user = cloudUser();
        JSONObject p = new JSONObject().put("loginer", user).put("password", "pw1");
        call("register", p);
        JSONObject me = call("login", p).json().getJSONObject("data");
        // the app starts again with the loginer it saved
        launch();
        // onCreate reloads the loginer saved by the earlier login, so its id matches.
        app.onCreate();
        assertEquals(me.getInt("id"), app.getLoginer().getInt("id"));
        // LOGIN uses the same credentials through webAction, and the wait ends once the cloud
        // session belongs to this user.
        send("webAction", new JSONObject().put("cmd", "LOGIN").put("userName", user).put("password", "pw1"));
        waitFor("the cloud login", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getAccountInfo().isLogined() && user.equals(app.getAccountInfo().getUsername());
            }
        });
        // No captured log line may contain the password text pw1.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("pw1"));
        }
    }

    @Test
    public void cloudCommandsNeedTheLoggedInAccount() throws Exception {
        String user = cloudLogin().getString("loginer");
        String devno = unique("c8z");
        CameraWorld.put(devno, new JSONObject().put("owner", user));

        // DEVWARN sends the page no callback, so its effect is checked on the camera: alarm and
        // sound both 1.
        String warn = send("webAction", new JSONObject().put("cmd", "DEVWARN").put("devId", devno).put("isWarn", 1).put("isSound", 1));
        waitFor("the alarm switch", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return CameraWorld.get(devno).alarm == 1 && CameraWorld.get(devno).sound == 1;
            }
        });
        assertTrue(answers(warn).isEmpty());

        JSONObject chg = new JSONObject().put("cmd", "CHANGEUSERPWD").put("userName", user).put("oldpassword", "bad").put("password", "pw2");
        // A wrong old password is rejected before the cloud is asked, and the page gets the fixed
        // text 接口调用失败.
        assertEquals("接口调用失败", web(chg, 3000).text);
        // put changes chg in place and returns it, so the retry differs only in oldpassword.
        assertTrue(web(chg.put("oldpassword", "pw1"), 3000).ok);
        assertEquals("pw2", CameraWorld.accounts().get(user));

        // DELDEV uses the new password pw2; the cloud answers CMD_UNBIND and the camera's owner
        // becomes empty.
        Answer del = web(new JSONObject().put("cmd", "DELDEV").put("userName", user).put("password", "pw2").put("devId", devno), 3000);
        assertEquals("CMD_UNBIND", del.json().getString("data"));
        assertEquals("", CameraWorld.get(devno).owner);
    }

    @Test
    public void webActionAddsADeviceThroughTheInstallSteps() throws Exception {
        String user = cloudUser();
        String devno = unique("c8k");
        CameraWorld.put(devno, new JSONObject().put("ap", true));
        join(devno);
        // ADDDEV runs step3 and then step4, so it gets 20 s; afterwards the camera holds the WiFi
        // password and the user as owner.
        Answer a = web(new JSONObject().put("cmd", "ADDDEV").put("userName", user).put("password", "pw1")
                .put("devId", devno).put("wifi", "HomeNet").put("wifiPwd", "home-pw"), 20000);
        assertTrue(a.toString(), a.ok);
        assertEquals("51see://" + devno, a.json().getJSONObject("data").getString("playUrl"));
        assertEquals("home-pw", CameraWorld.get(devno).wifiPwd);
        assertEquals(user, CameraWorld.get(devno).owner);

        String wifiOnly = unique("c8j");
        CameraWorld.put(wifiOnly, new JSONObject().put("ap", true));
        // DEVWIFI runs only step3, so only the camera's wifi is checked; join is not repeated for
        // this camera.
        Answer w = web(new JSONObject().put("cmd", "DEVWIFI").put("devId", wifiOnly).put("wifi", "Attic").put("wifiPwd", "x"), 15000);
        assertEquals("设置设备参数成功", w.json().getString("data"));
        assertEquals("Attic", CameraWorld.get(wifiOnly).wifi);
    }

    @Test
    public void webActionNoOpsSucceedAndUnknownOrIncompleteCommandsFail() throws Exception {
        String quiet = send("webAction", new JSONObject().put("cmd", "CHANGEDEVNAME"));
        send("webAction", new JSONObject().put("cmd", "BIND"));
        send("webAction", new JSONObject().put("cmd", "DEVWARNINFO"));
        // An unknown command and a REGIST without a password both get the fixed failure text.
        assertEquals("接口调用失败", call("webAction", new JSONObject().put("cmd", "REBOOT")).text);
        assertEquals("接口调用失败", call("webAction", new JSONObject().put("cmd", "REGIST").put("userName", "x")).text);
        // After 200 ms of idling, CHANGEDEVNAME must still have sent no callback.
        idle(200);
        assertTrue(answers(quiet).isEmpty());
    }
}
