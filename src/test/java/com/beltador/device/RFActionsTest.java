/*
 * Tests the RF accessory actions against a simulated camera. Each test first builds a camera with
 * camera(), then sends actions through rfCall. Its assertions read both the answer and the entries
 * stored on the camera in CameraWorld, so each check confirms that the action reached the camera
 * and did not only shape the reply.
 */
package com.beltador.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltador.AppHarness;
import com.sellara.see51.sim.CameraWorld;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RFActionsTest extends AppHarness {

    /** A logged-in member with a camera in the device cache and in the camera world. */
    private String camera(JSONObject facts) throws Exception {
        int memId = login().getInt("id");
        String devno = unique("c8rf");
        call("deviceInsert", new JSONObject().put("memId", memId).put("devno", devno).put("name", "hall")
                .put("url", "51see://" + devno));
        call("deviceList", null);
        CameraWorld.put(devno, facts);
        return devno;
    }

    /**
     * Builds one entry in the shape of the camera's rf array: an id, a name and a two-character
     * status.
     */
    private static JSONObject rf(String id, String name, String status) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("status", status);
    }

    private Answer rfCall(String action, JSONObject params) throws Exception {
        // The 40-second wait leaves room for the camera round trip, including the timeout answers
        // checked in the last test.
        return await(send(action, params), 40000);
    }

    @Test
    public void rfAddStoresTheAccessoryOnTheCamera() throws Exception {
        String devno = camera(new JSONObject());
        DeviceManager.clear(); // as when the app starts again: the device cache is not loaded yet
        Answer a = rfCall("rfAdd", new JSONObject().put("devno", devno).put("rfid", "02a1b2c3").put("name", "Front door"));
        // The answer's data is the camera's accessory list, and the new accessory is its first
        // entry here.
        assertEquals(a.text, "Front door", a.json().getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals("Front door", CameraWorld.get(devno).rfEntry("02a1b2c3").getString("name"));

        // without a name, the type prefix names it, and switches get their status too
        rfCall("rfAdd", new JSONObject().put("devno", devno).put("rfid", "12c0ffee").put("name", ""));
        JSONObject sw = CameraWorld.get(devno).rfEntry("12c0ffee");
        assertEquals("Switch2", sw.getString("name"));
        assertEquals("03", sw.getString("status"));
        rfCall("rfAdd", new JSONObject().put("devno", devno).put("rfid", "a2beef00").put("name", ""));
        assertEquals("Light", CameraWorld.get(devno).rfEntry("a2beef00").getString("name"));
        // Re-reading the first accessory shows that the later adds kept earlier entries unchanged.
        assertEquals("Front door", CameraWorld.get(devno).rfEntry("02a1b2c3").getString("name"));
    }

    @Test
    public void rfSetRfSetsAndRfStatusWorkOnTheCamerasList() throws Exception {
        String devno = camera(new JSONObject().put("rf", new JSONArray().put(rf("11000001", "Lamp", "00"))
                .put(rf("03000002", "pir", "00"))));
        // rfSet changes name and status of one entry, found by rfid.
        rfCall("rfSet", new JSONObject().put("devno", devno).put("rfid", "11000001").put("name", "Desk lamp").put("status", "01"));
        assertEquals("Desk lamp", CameraWorld.get(devno).rfEntry("11000001").getString("name"));
        assertEquals("01", CameraWorld.get(devno).rfEntry("11000001").getString("status"));

        // rfSets pairs the comma-separated rfids and statuses by position, so 11000001 gets 00 and
        // 03000002 gets 01.
        rfCall("rfSets", new JSONObject().put("devno", devno).put("rfids", "11000001,03000002").put("status", "00,01"));
        assertEquals("00", CameraWorld.get(devno).rfEntry("11000001").getString("status"));
        assertEquals("01", CameraWorld.get(devno).rfEntry("03000002").getString("status"));

        // Two rfids with one status do not pair up, so the call answers the parameter error text.
        assertEquals("参数错误", rfCall("rfSets", new JSONObject().put("devno", devno)
                .put("rfids", "11000001,03000002").put("status", "00")).text);

        // rfStatus lists the camera's entries in stored order, so index 0 is still the renamed
        // lamp.
        JSONArray list = rfCall("rfStatus", new JSONObject().put("devno", devno)).json().getJSONArray("data");
        assertEquals(2, list.length());
        assertEquals("Desk lamp", list.getJSONObject(0).getString("name"));
    }

    @Test
    public void rfSetsNeedsInstalledAccessories() throws Exception {
        String devno = camera(new JSONObject());
        // The camera has no rf list at all, so rfSets fails with the no-accessories text.
        Answer a = rfCall("rfSets", new JSONObject().put("devno", devno).put("rfids", "11000001").put("status", "01"));
        assertFalse(a.ok);
        assertEquals("还没有安装任何RF设备", a.text);
    }

    @Test
    public void unknownDevicesAndSilentCamerasAnswerErrors() throws Exception {
        // With reachable false, the camera never answers.
        String silent = camera(new JSONObject().put("reachable", false));
        // A devno unknown to the app fails at once with the invalid-device text.
        assertEquals("无效的设备编号", rfCall("rfStatus", new JSONObject().put("devno", unique("nope"))).text);
        // RFManager waits for the connection and for the RF info at once; either timeout may answer first
        Answer a = rfCall("rfStatus", new JSONObject().put("devno", silent));
        assertFalse(a.ok);
        assertTrue(a.text, a.text.equals("远程连接超时") || a.text.equals("设置超时"));
    }
}
