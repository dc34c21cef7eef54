/*
 * Tests the account and app-level actions: register, login, logout, password and profile changes,
 * the saved login, screen and path queries, the app listener and malformed calls. Asynchronous
 * actions go through call and immediate ones through sync. Assertions check the answer together
 * with what a login leaves in the app: the stored Loginer string, getLoginer, the account info and
 * the started service. Tests depend on call order, because a saved loginer changes how later
 * logins are answered until logout.
 */
package com.beltador.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.beltador.AppHarness;
import com.beltador.app.AppService;
import com.beltador.device.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;

public class AccountActionsTest extends AppHarness {

    @Test
    public void registerThenLoginSavesTheLoginerAndStartsTheService() throws Exception {
        String name = unique("ann");
        JSONObject p = new JSONObject().put("loginer", name).put("password", "secret").put("phone", "13800000001");
        Answer reg = call("register", p);
        assertTrue(reg.toString(), reg.ok);
        assertEquals(name, reg.json().getJSONObject("data").getString("loginer"));

        // System.out is swapped for a buffer only around the login call and restored in finally.
        // The check below can then prove the password was never printed, and stdout comes back
        // even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Answer login;
        try {
            login = call("login", p);
        } finally {
            System.setOut(out);
        }
        assertTrue(login.toString(), login.ok);
        assertFalse(printed.toString(), printed.toString().contains("secret"));
        JSONObject data = login.json().getJSONObject("data");
        // The answer data still carries the password; only printed output must leave it out.
        assertEquals("secret", data.getString("password"));
        // Loginer is saved as a JSON string, so it is parsed to read the name back.
        assertEquals(name, new JSONObject(app.getStr("Loginer")).getString("loginer"));
        assertEquals(data.getInt("id"), app.getLoginer().getInt("id"));
        assertEquals(name, app.getAccountInfo().getUsername());
        // A successful login starts AppService, seen as the next started service on the app's
        // shadow.
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The synchronous getLoginer action answers the same saved loginer.
        JSONObject sync = json(sync("getLoginer", null));
        assertEquals(name, sync.getJSONObject("data").getString("loginer"));
    }

    @Test
    public void serverRefusalsAnswerTheServersDescript() throws Exception {
        String name = unique("bob");
        JSONObject p = new JSONObject().put("loginer", name).put("password", "pw");
        assertTrue(call("register", p).ok);
        // A second register with the same name fails, and the server's descript becomes the answer
        // text.
        Answer taken = call("register", p);
        assertFalse(taken.ok);
        assertEquals("用户名已存在", taken.text);

        Answer wrong = call("login", new JSONObject().put("loginer", name).put("password", "nope"));
        assertFalse(wrong.ok);
        assertEquals("密码错误", wrong.text);
        Answer unknown = call("login", new JSONObject().put("loginer", unique("nobody")).put("password", "pw"));
        assertEquals("用户不存在", unknown.text);
        // Failed logins save nothing, so Loginer stays null.
        assertNull(app.getStr("Loginer"));
    }

    @Test
    public void aSavedLoginerAnswersLoginItselfUntilLogout() throws Exception {
        JSONObject me = login();
        String name = me.getString("loginer");
        JSONObject p = new JSONObject().put("loginer", name).put("password", "pw1");
        // the server would refuse now: the answer comes from the saved loginer
        assertTrue(call("forget", new JSONObject().put("loginer", name).put("password", "pw2")).ok);
        // pw1 still matches the saved loginer, so this login succeeds without the server.
        Answer local = call("login", p);
        assertTrue(local.toString(), local.ok);
        assertEquals(name, local.json().getJSONObject("data").getString("loginer"));
        // a password changed on the server, or another member, is the server's to check
        assertEquals("密码错误", call("login", new JSONObject().put("loginer", name).put("password", "pw3")).text);
        Answer other = call("login", new JSONObject().put("loginer", name).put("password", "pw2"));
        assertTrue(other.toString(), other.ok);
        // A login checked by the server overwrites the saved loginer, which now holds pw2.
        assertEquals("pw2", new JSONObject(app.getStr("Loginer")).getString("password"));
        // Gives the first member a device, so that the switch to eve can show a device list that
        // follows the current member.
        call("deviceInsert", new JSONObject().put("memId", me.getInt("id")).put("devno", unique("c8me")).put("name", "mine"));
        JSONObject eve = new JSONObject().put("loginer", unique("eve")).put("password", "pw5");
        assertTrue(call("register", eve).ok);
        assertTrue(call("login", eve).ok);
        // eve sees none of the first member's devices, even though the previous member's list was
        // loaded before.
        assertEquals(0, call("deviceList", null).json().getJSONArray("data").length());

        // Loads the device cache so that logout runs with devices cached.
        DeviceManager.getDevices();
        sync("logout", null);
        // After logout Loginer is an empty string, not null, while getLoginer answers null.
        assertEquals("", app.getStr("Loginer"));
        assertNull(app.getLoginer());
        // With nothing saved, pw1 goes to the server again and is refused, while the server's pw2
        // passes.
        assertEquals("密码错误", call("login", p).text);
        assertTrue(call("login", new JSONObject().put("loginer", name).put("password", "pw2")).ok);
    }

    @Test
    public void passwordAndProfileChangesReachTheServer() throws Exception {
        JSONObject me = login();
        String name = me.getString("loginer");
        // chgpwd takes the member id, the current password and the new one.
        Answer chg = call("chgpwd", new JSONObject().put("id", me.getInt("id")).put("password", "pw1").put("newpassword", "pw9"));
        assertTrue(chg.toString(), chg.ok);
        sync("logout", null);
        // After logout no saved loginer can answer, so the server rejects the old password.
        assertFalse(call("login", new JSONObject().put("loginer", name).put("password", "pw1")).ok);
        assertTrue(call("login", new JSONObject().put("loginer", name).put("password", "pw9")).ok);

        Answer upd = call("update", new JSONObject().put("id", me.getInt("id")).put("name", "Ann Lee"));
        assertEquals("Ann Lee", upd.json().getJSONObject("data").getString("name"));

        Answer q = call("question", new JSONObject().put("memId", me.getInt("id")).put("content", "How to bind?"));
        assertEquals("How to bind?", q.json().getJSONObject("data").getString("content"));
        assertTrue(call("smsSend", new JSONObject().put("phone", "13800000002")).ok);
        // Without a phone, the answer's descript names the missing parameter.
        assertEquals("缺少参数：phone", call("smsSend", new JSONObject()).json().getString("descript"));

        // Writes a five-byte file so the avatarSize in the answer can be matched to the bytes
        // uploaded.
        File avatar = new File(app.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(avatar);
        out.write(new byte[] {1, 2, 3, 4, 5});
        out.close();
        Answer up = call("updateAvatar", new JSONObject().put("id", me.getInt("id")).put("avatar", avatar.getPath()));
        assertTrue(up.toString(), up.ok);
        assertEquals(5, up.json().getJSONObject("data").getInt("avatarSize"));
    }

    @Test
    public void screenActionsActOnTheWebAppsActivity() throws Exception {
        // setScreenFull sets or clears FLAG_FULLSCREEN on the web activity's window, following
        // isfull.
        sync("setScreenFull", new JSONObject().put("isfull", true));
        assertTrue((web.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        sync("setScreenFull", new JSONObject().put("isfull", false));
        assertEquals(0, web.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        assertEquals(app.IMAGE_PATH, json(sync("getImagePath", null)).getString("data"));
        assertEquals(app.VIDEO_PATH, json(sync("getVideoPath", null)).getString("data"));
        assertTrue(app.IMAGE_PATH.endsWith("/image"));
        // The shadowed TelephonyManager supplies the device id that getPin answers.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000042");
        assertEquals("860000000000042", json(sync("getPin", null)).getString("data"));

        // back finishes the web activity.
        sync("back", null);
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void theAppListenerGetsWhatTheAppReports() throws Exception {
        // send returns the callback id; every later report from the app is collected under it, in
        // order.
        String id = send("setAppListener", null);
        // onSuccess reaches the listener as an ok JSON answer, and onError as a failed answer
        // carrying the text.
        app.onSuccess(new JSONObject().put("event", "ready"));
        app.onError("lost");
        assertEquals("ready", answers(id).get(0).json().getString("event"));
        assertEquals("lost", answers(id).get(1).text);
        assertFalse(answers(id).get(1).ok);
    }

    @Test
    public void badParamsAnswerMinusOneAndUnknownActionsNothing() throws Exception {
        String id = unique("cb");
        // Calls doAction directly with raw arguments: callback id, action name and a params string
        // that is not JSON.
        plugin.doAction(webview, new org.json.JSONArray().put(id).put("login").put("{not json"));
        Answer a = answers(id).get(0);
        assertFalse(a.ok);
        // Unparsable params answer code -1 with an error text that starts with the fixed prefix.
        assertEquals(-1, a.json().getInt("code"));
        assertTrue(a.json().getString("error").startsWith("error json parameter: "));

        String none = send("noSuchAction", new JSONObject());
        // idle(300) lets pending work run, so the empty check below means no answer was ever sent.
        idle(300);
        assertTrue(answers(none).isEmpty());
    }
}
