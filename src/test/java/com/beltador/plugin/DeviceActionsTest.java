/*
 * Tests the device actions end to end: device records on the server and in DeviceManager's cache,
 * binding, and deletion with the cloud unbind on the simulated camera. It also covers the live
 * view, messages, groups and models. The insert helper adds a device and fails the test unless the
 * answer code is 0. devnos flattens a list into space-separated devnos, so order and contents are
 * compared in one assertEquals. Many checks depend on when the cache is filled and dropped:
 * deviceList fills it, DeviceManager.clear empties it, and the next list or get reloads it from
 * the server.
 */
package com.beltador.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beltador.AppHarness;
import com.beltador.app.ClientApp;
import com.beltador.app.Constant;
import com.beltador.device.DeviceManager;
import com.beltador.remote.AsyncCall;
import com.beltador.remote.OnResponseListener;
import com.sellara.see51.sim.CameraWorld;
import com.sellara.see51.ui.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DeviceActionsTest extends AppHarness {

    /**
     * control holds the devno of the device this one belongs to; an empty string means none, and
     * the delete test uses it to tie an rf device to a camera.
     */
    private JSONObject insert(int memId, String devno, String control) throws Exception {
        Answer a = call("deviceInsert", new JSONObject().put("memId", memId).put("devno", devno)
                .put("name", "cam " + devno).put("url", "51see://" + devno).put("version", "1.0").put("control", control));
        assertEquals(a.text, 0, a.json().getInt("code"));
        return a.json().getJSONObject("data");
    }

    /**
     * Joins devnos with single spaces in list order; an empty list gives the empty string, which
     * the last delete check relies on.
     */
    private static String devnos(JSONArray list) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            sb.append(list.getJSONObject(i).getString("devno")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void deviceListComesFromTheServerThenFromTheCache() throws Exception {
        int memId = login().getInt("id");
        String a = unique("c8a"), b = unique("c8b");
        insert(memId, a, "");
        Answer list = call("deviceList", null);
        assertEquals(a, devnos(list.json().getJSONArray("data")));

        // a device added behind DeviceManager's back is not in its cache ...
        ClientApp.exec(new AsyncCall(Constant.DEVICE_INSERT_URL, null,
                new JSONObject().put("memId", memId).put("devno", b).put("name", "b")));
        // idle(500) lets the direct insert reach the server, yet the list still shows only a
        // because it is answered from the cache.
        idle(500);
        assertEquals(a, devnos(call("deviceList", null).json().getJSONArray("data")));
        // ... until the cache is dropped
        DeviceManager.clear();
        assertEquals(a + " " + b, devnos(call("deviceList", null).json().getJSONArray("data")));
    }

    @Test
    public void insertUpdateGetAndAvatarKeepServerAndCacheTogether() throws Exception {
        int memId = login().getInt("id");
        String a = unique("c8d");
        // Listing first loads the cache, so the insert below has to add its record to the loaded
        // cache for getDevice to find it.
        call("deviceList", null);
        insert(memId, a, "");
        assertNotNull(DeviceManager.getDevice(a));

        // deviceUpdate changes the name on the server and in the cached record alike.
        Answer upd = call("deviceUpdate", new JSONObject().put("devno", a).put("name", "Porch"));
        assertEquals(0, upd.json().getInt("code"));
        assertEquals("Porch", DeviceManager.getDevice(a).getString("name"));
        // a cache hit answers the record itself
        assertEquals("Porch", call("deviceGet", new JSONObject().put("devno", a)).json().getString("name"));
        // a miss fetches the member's devices again
        DeviceManager.clear();
        assertEquals("Porch", call("deviceGet", new JSONObject().put("devno", a)).json().getString("name"));
        // Updating an unknown devno answers the server's not-found descript.
        assertEquals("设备不存在", call("deviceUpdate", new JSONObject().put("devno", unique("zz")).put("name", "x"))
                .json().getString("descript"));

        File pic = new File(app.getCacheDir(), "dev.jpg");
        FileOutputStream out = new FileOutputStream(pic);
        // Seven zero bytes make the expected avatarSize 7.
        out.write(new byte[7]);
        out.close();
        Answer av = call("deviceAvatar", new JSONObject().put("devno", a).put("avatar", pic.getPath()));
        assertEquals(7, av.json().getJSONObject("data").getInt("avatarSize"));
    }

    @Test
    public void bindingFollowsTheServersRecords() throws Exception {
        int memId = login().getInt("id");
        String free = unique("c8f");
        JSONObject dev = new JSONObject().put("devno", free);
        insert(memId, unique("c8o"), "");
        // free is inserted without a memId, so it stays unbound until deviceBind.
        call("deviceInsert", new JSONObject().put("devno", free).put("name", "spare"));
        assertEquals(0, call("deviceIsNotBind", dev).json().getInt("code"));
        Answer chk = call("deviceCheck", dev);
        assertEquals(chk.text, 0, chk.json().getInt("code"));
        assertEquals(0, call("deviceBind", new JSONObject().put("devno", free).put("memId", memId)).json().getInt("code"));
        // Once bound, the same check answers the already-bound descript.
        assertEquals("设备已被绑定", call("deviceIsNotBind", dev).json().getString("descript"));
        assertEquals("设备不存在", call("deviceCheck", new JSONObject().put("devno", unique("zz"))).json().getString("descript"));
    }

    @Test
    public void deleteUnbindsInTheCloudThenDropsTheDeviceAndWhatItControls() throws Exception {
        // cloudLogin is used because deleting unbinds the camera in the cloud; the next test shows
        // that a plain login makes the delete fail.
        JSONObject me = cloudLogin();
        int memId = me.getInt("id");
        String cam = unique("c8e"), rf = unique("rf"), other = unique("c8g");
        // The camera starts owned by this member, and the delete must clear that owner.
        CameraWorld.put(cam, new JSONObject().put("owner", me.getString("loginer")));
        insert(memId, cam, "");
        // rf is controlled by cam, so deleting cam also drops rf from the cache; other is
        // unrelated and stays.
        insert(memId, rf, cam);
        insert(memId, other, "");
        call("deviceList", null);

        Answer del = call("deviceDelete", new JSONObject().put("devno", cam));
        assertEquals(del.text, 0, del.json().getInt("code"));
        assertNull(DeviceManager.getDevice(cam));
        assertNull(DeviceManager.getDevice(rf));
        assertNotNull(DeviceManager.getDevice(other));
        // The cloud unbind finishes after the answer, so the test polls for up to 3000 ms until
        // the owner is empty.
        waitFor("the cloud unbind", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(CameraWorld.get(cam).owner);
            }
        });
        // Reloading from the server shows that only other remains there.
        DeviceManager.clear();
        assertEquals(other, devnos(call("deviceList", null).json().getJSONArray("data")));

        // a delete that nobody waits on still goes through
        DeviceManager.delete(new JSONObject().put("devno", other), null);
        // Each poll drops the cache so deviceList reads the server, until other is gone.
        // DeviceActionsTest.this.call is needed because a bare call inside the Callable means its
        // own call method.
        waitFor("the delete without a listener", 3000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                DeviceManager.clear();
                return devnos(DeviceActionsTest.this.call("deviceList", null).json().getJSONArray("data")).isEmpty();
            }
        });
    }

    @Test
    public void deleteWithoutACloudSessionFails() throws Exception {
        int memId = login().getInt("id");
        String cam = unique("c8h");
        insert(memId, cam, "");
        // Without a cloud session the remote unbind fails, and so does the whole delete.
        Answer del = call("deviceDelete", new JSONObject().put("devno", cam));
        assertFalse(del.ok);
        assertEquals("删除远程设备失败！", del.text);
    }

    @Test
    public void showDeviceOpensTheLiveViewWhoseSettingsGoBackToThePage() throws Exception {
        int memId = login().getInt("id");
        String cam = unique("c8s");
        insert(memId, cam, "");
        // The url passed in, not the stored one, is handed on to the player.
        Answer shown = call("showDevice", new JSONObject().put("devno", cam).put("url", "51see://elsewhere"));
        assertTrue(shown.toString(), shown.ok);
        assertEquals(cam, shown.json().getString("devno"));
        // showDevice starts PlayerActivity from the web activity; the intent is read from its
        // shadow and used to build the player.
        Intent intent = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertEquals("51see://elsewhere", player.get().getIntent().getStringExtra("url"));
        // The settings button runs setDevice with the devno in the page's webview and finishes the
        // player.
        player.get().findViewById(com.lorlelor.see51.R.id.btnSetting).performClick();
        assertTrue(webview.scripts.contains("setDevice(\"" + cam + "\");"));
        assertTrue(player.get().isFinishing());
        // Takes the player through the rest of its lifecycle.
        player.pause().stop().destroy();

        String unknown = unique("zz");
        Answer bad = call("showDevice", new JSONObject().put("devno", unknown).put("url", ""));
        assertFalse(bad.ok);
        assertEquals("无效的设备编号：" + unknown, bad.text);
        // An unknown devno fails with exactly one answer.
        assertEquals(1, answers(bad.id).size());
    }

    @Test
    public void messagesAreListedAndMarkedRead() throws Exception {
        int memId = login().getInt("id");
        JSONArray list = call("smsList", new JSONObject().put("memId", memId)).json().getJSONArray("data");
        // A newly logged-in member has one unread message.
        assertEquals(1, list.length());
        JSONObject msg = list.getJSONObject(0);
        assertEquals(0, msg.getInt("read"));
        assertEquals(0, call("smsRead", new JSONObject().put("id", msg.getInt("id"))).json().getInt("code"));
        assertEquals(1, call("smsList", new JSONObject().put("memId", memId)).json().getJSONArray("data")
                .getJSONObject(0).getInt("read"));
        // Marking an id that has no record read answers not-found.
        assertEquals("记录不存在", call("smsRead", new JSONObject().put("id", 999999)).json().getString("descript"));
    }

    @Test
    public void groupsKeepTheirDevices() throws Exception {
        int memId = login().getInt("id");
        String a = unique("c8m"), b = unique("c8n");
        insert(memId, a, "");
        insert(memId, b, "");
        int gid = call("insertMemGroup", new JSONObject().put("memId", memId).put("name", "Home"))
                .json().getJSONObject("data").getInt("id");
        // insertGroupList takes several devnos separated by commas.
        call("insertGroupList", new JSONObject().put("groupId", gid).put("devno", a + "," + b));
        assertEquals(a + " " + b, devnos(call("groupDevList", new JSONObject().put("groupId", gid)).json().getJSONArray("data")));
        call("deleteGroupList", new JSONObject().put("groupId", gid).put("devno", a));
        assertEquals(b, devnos(call("groupDevList", new JSONObject().put("groupId", gid)).json().getJSONArray("data")));
        call("updateMemGroup", new JSONObject().put("id", gid).put("name", "Office"));
        assertEquals("Office", call("getGroup", new JSONObject().put("id", gid)).json().getJSONObject("data").getString("name"));
        assertEquals(1, call("groupList", new JSONObject().put("memId", memId)).json().getJSONArray("data").length());

        // uploadGroup takes its list as a JSON string.
        JSONArray upload = new JSONArray().put(new JSONObject().put("name", "A").put("devnos", new JSONArray().put(a)))
                .put(new JSONObject().put("name", "B").put("devnos", new JSONArray().put(b)));
        call("uploadGroup", new JSONObject().put("memId", memId).put("list", upload.toString()));
        JSONArray groups = call("groupList", new JSONObject().put("memId", memId)).json().getJSONArray("data");
        // After the upload the member has exactly the two uploaded groups, and the earlier group
        // gid no longer exists, so an upload replaces the groups.
        assertEquals(2, groups.length());
        assertEquals("记录不存在", call("getGroup", new JSONObject().put("id", gid)).json().getString("descript"));

        int first = groups.getJSONObject(0).getInt("id");
        call("deleteMemGroup", new JSONObject().put("id", first));
        assertEquals(1, call("groupList", new JSONObject().put("memId", memId)).json().getJSONArray("data").length());
    }

    @Test
    public void modelsKeepTheirDevicesAndSettings() throws Exception {
        int memId = login().getInt("id");
        String a = unique("c8p");
        insert(memId, a, "");
        int mid = call("insertMemModel", new JSONObject().put("memId", memId).put("name", "Away"))
                .json().getJSONObject("data").getInt("id");
        // Each model entry keeps a status for its device, read back as the string 1.
        call("insertModelList", new JSONObject().put("modelId", mid).put("devno", a).put("status", "1"));
        JSONObject entry = call("modelDevList", new JSONObject().put("modelId", mid)).json().getJSONArray("data").getJSONObject(0);
        assertEquals(a, entry.getString("devno"));
        assertEquals("1", entry.getString("status"));
        call("updateMemModel", new JSONObject().put("id", mid).put("name", "Night"));
        assertEquals("Night", call("getModel", new JSONObject().put("id", mid)).json().getJSONObject("data").getString("name"));
        call("deleteModelList", new JSONObject().put("modelId", mid).put("devno", a));
        assertEquals(0, call("modelDevList", new JSONObject().put("modelId", mid)).json().getJSONArray("data").length());

        // uploadModel likewise replaces the models: only Day is listed, and deleting it leaves
        // none.
        JSONArray upload = new JSONArray().put(new JSONObject().put("name", "Day")
                .put("devices", new JSONArray().put(new JSONObject().put("devno", a).put("status", "0"))));
        call("uploadModel", new JSONObject().put("memId", memId).put("list", upload.toString()));
        JSONArray models = call("modelList", new JSONObject().put("memId", memId)).json().getJSONArray("data");
        assertEquals("Day", models.getJSONObject(0).getString("name"));
        call("deleteMemModel", new JSONObject().put("id", models.getJSONObject(0).getInt("id")));
        assertEquals(0, call("modelList", new JSONObject().put("memId", memId)).json().getJSONArray("data").length());
        // The first model mid went with the upload, so deleting it answers not-found.
        assertEquals("记录不存在", call("deleteMemModel", new JSONObject().put("id", mid)).json().getString("descript"));
    }
}
