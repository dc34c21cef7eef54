/*
 * Robolectric tests of background behaviour built on AppHarness: a boot broadcast starting
 * AppService, AppService starting itself again when destroyed, and a camera alarm becoming both a
 * system notification and an entry in SDK51see's alarm list.
 */
package com.beltador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beltador.AppHarness;
import com.beltador.device.SDK51see;
import com.sellara.see51.sim.CameraWorld;
import com.sellara.see51.ui.ActionAlarmActivity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class BackgroundTest extends AppHarness {

    @Test
    public void bootStartsTheServiceWhichRestartsItselfWhenDestroyed() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(50);
        // getNextStartedService takes the next recorded start intent, so the check after destroy
        // sees only the start made during destroy.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());

        // The service is created from the same intent, started once and destroyed; the next start
        // request naming AppService shows that destroy asks for it to run again.
        ServiceController<AppService> service = Robolectric.buildService(AppService.class, started).create();
        service.startCommand(0, 1);
        service.destroy();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aCameraAlarmBecomesANotificationAndAnAlarmRecord() throws Exception {
        // The alarm is raised after a completed cloud login, for a camera owned by that user; a
        // second camera owned by someone else is added but raises nothing.
        String user = cloudLogin().getString("loginer");
        final String devno = unique("c8al");
        CameraWorld.put(devno, new JSONObject().put("owner", user));
        CameraWorld.put(unique("c8other"), new JSONObject().put("owner", "someone else"));
        CameraWorld.alarm(devno, "motion at the door");

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test polls for up to 3 s.
        waitFor("the notification", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).size() > 0;
            }
        });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title and text are fixed strings; the alarm's own message, motion at the door,
        // appears only in the alarm record.
        assertEquals("监控告警", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("检测到非法入侵", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ActionAlarmActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        JSONArray alarms = SDK51see.getAlarmList();
        // Exactly one record exists for the one alarm raised.
        assertEquals(1, alarms.length());
        JSONObject alarm = alarms.getJSONObject(0);
        assertEquals(devno, alarm.getString("deviceId"));
        assertEquals("motion at the door", alarm.getString("message"));
        assertEquals("告警", alarm.getString("title"));
        // AlarmTime must be non-empty, but its format is not checked.
        assertFalse(alarm.getString("AlarmTime").isEmpty());
        assertTrue(alarm.has("devName"));
    }
}
