/*
 * Drives the camera player screen the way the page opens it: a device is inserted, the web
 * bridge's showDevice call produces the player intent, and the activity is built from that intent
 * against a simulated camera. Each test opens its own camera under a unique number and waits until
 * the Shots button is enabled before acting. Button clicks, touches and gestures are then checked
 * both on screen and in the state the simulated camera records. The screen is torn down after each
 * test unless the test already did it.
 */
package com.sellara.see51.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltador.AppHarness;
import com.lorlelor.see51.R;
import com.sellara.see51.media.TutkMediaStreamer;
import com.sellara.see51.sim.CameraWorld;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Views are laid out and drawn by native graphics, which the position, line-count and drawn-frame
 * checks run against.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest extends AppHarness {
    /**
     * Set to null once a test has destroyed the screen itself, so close does not destroy it a
     * second time.
     */
    private ActivityController<PlayerActivity> player;
    /**
     * Number of the camera the current test opened; cam() looks up the simulated camera by it.
     */
    private String devno;

    /** Opens the live view of a camera through showDevice, as the page does, and waits for video. */
    private PlayerActivity open(String prefix, JSONObject facts) throws Exception {
        // A logged-in member id is needed to insert the device. The number is made unique with the
        // prefix so each test gets its own simulated camera.
        int memId = login().getInt("id");
        devno = unique(prefix);
        call("deviceInsert", new JSONObject().put("memId", memId).put("devno", devno).put("name", "Porch")
                .put("url", "51see://" + devno));
        // The camera's facts are in place before showDevice runs and before the player is built.
        CameraWorld.put(devno, facts);
        // An empty url is passed. The call must succeed and leave the player intent as the web
        // activity's next started activity.
        assertTrue(call("showDevice", new JSONObject().put("devno", devno).put("url", "")).ok);
        Intent intent = shadowOf(web.get()).getNextStartedActivity();
        // The accelerometer is added before setup, so a listener the activity registers while
        // starting has a sensor; the first test counts that listener.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Video is taken as flowing once the Shots button becomes enabled, which is waited on for
        // up to 10 seconds.
        waitFor("the video", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return button(R.id.btnShots).isEnabled();
            }
        });
        return player.get();
    }

    @After
    public void close() {
        if (player != null) player.pause().stop().destroy();
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private Button button(int id) {
        return (Button) player.get().findViewById(id);
    }

    /**
     * The left edge is measured in window coordinates, so views with different parents can be
     * compared; right adds the width.
     */
    private static int left(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[0];
    }

    private static int right(View v) {
        return left(v) + v.getWidth();
    }

    private CameraWorld.Camera cam() {
        return CameraWorld.get(devno);
    }

    private void until(String what, Callable<Boolean> done) throws Exception {
        waitFor(what, 8000, done);
    }

    private boolean selected(int id) {
        // A button counts as selected only when its text color equals this exact ARGB value, alpha
        // included.
        return button(id).getCurrentTextColor() == 0xFF212121;
    }

    @Test
    public void itConnectsAndShowsTheCamerasPicture() throws Exception {
        PlayerActivity a = open("c8pv", new JSONObject());
        // The title is the device name followed by the number in full-width parentheses, with no
        // space between them.
        assertEquals("Porch（" + devno + "）", ((TextView) a.findViewById(R.id.titleName)).getText().toString());
        android.widget.ViewFlipper flipper = (android.widget.ViewFlipper) a.findViewById(R.id.viewFlipperPlay);
        // Child 1 of the flipper is the video surface, and a zoomed scale above zero shows that a
        // frame was drawn.
        assertEquals(1, flipper.getDisplayedChild());
        final com.sellara.see51.widget.MyVideoSurface surface = (com.sellara.see51.widget.MyVideoSurface) flipper.getChildAt(1);
        until("a drawn frame", new Callable<Boolean>() {
            public Boolean call() {
                return surface.getZoomedScale() > 0;
            }
        });
        int[] ids = {R.id.btnBack, R.id.btnSetting, R.id.btnPlay, R.id.btnAudio, R.id.btnLevel, R.id.btnFull,
                R.id.btnTalk, R.id.btnAlarm, R.id.btnHistory, R.id.btnFlip, R.id.btnReset, R.id.btnShots,
                R.id.btnRecord, R.id.btnRemoteCtrl, R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight,
                R.id.btnHome, R.id.btnScanH, R.id.btnScanV};
        for (int id : ids) {
            assertTrue(button(id).getText().toString().trim().length() > 0);
        }
        // the header keeps Back, the title and Settings apart; the Full button shows its whole word
        assertTrue(right(a.findViewById(R.id.btnBack)) <= left(a.findViewById(R.id.titleName)));
        assertTrue(right(a.findViewById(R.id.titleName)) <= left(a.findViewById(R.id.btnSetting)));
        // The Full button must end inside the video bar and fit on one line.
        assertTrue(right(a.findViewById(R.id.btnFull)) <= a.findViewById(R.id.videoBarLayout).getWidth());
        assertEquals(1, button(R.id.btnFull).getLineCount());

        // Stopping removes every child of the flipper and relabels the button Play. Playing again
        // restores both children and the Stop label.
        button(R.id.btnPlay).performClick();
        assertEquals("Play", button(R.id.btnPlay).getText().toString());
        assertEquals(0, flipper.getChildCount());
        button(R.id.btnPlay).performClick();
        assertEquals("Stop", button(R.id.btnPlay).getText().toString());
        assertEquals(2, flipper.getChildCount());

        button(R.id.btnBack).performClick();
        // Back only marks the activity finishing. The listener stays registered until the
        // controller runs pause, stop and destroy.
        assertTrue(a.isFinishing());
        // the orientation listener follows the phone only while the screen lives
        assertEquals(1, shadowOf(sensors()).getListeners().size());
        player.pause().stop().destroy();
        player = null;
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    @Test
    public void itShowsANoticeAndReconnectsWhenTheCameraDrops() throws Exception {
        final PlayerActivity a = open("c8rc", new JSONObject());
        // Status 0 must bring up the notice. After 2.5 seconds, status 2 must hide it with GONE,
        // not INVISIBLE.
        CameraWorld.put(devno, new JSONObject().put("status", 0));
        until("the notice", new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.tvToask).getVisibility() == View.VISIBLE;
            }
        });
        idle(2500);
        CameraWorld.put(devno, new JSONObject().put("status", 2));
        until("the reconnect", new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.tvToask).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void tutkTakesOverWhenTheCameraAnswersOnIt() throws Exception {
        final PlayerActivity a = open("c8tk", new JSONObject().put("tutk", true));
        // The streamer is a private field read by reflection, so renaming it breaks this test.
        final Field f = PlayerActivity.class.getDeclaredField("mediaStreamer");
        f.setAccessible(true);
        until("the TUTK stream", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return f.get(a) instanceof TutkMediaStreamer;
            }
        });
        button(R.id.btnLevel).performClick();
        // Here one Level click must set definition 1, unlike the three-click cycle in
        // theButtonsChangeTheCamera.
        assertEquals(1, cam().definition);
        // the picture goes on from the TUTK stream
        button(R.id.btnShots).performClick();
        until("the snapshot toast", new Callable<Boolean>() {
            public Boolean call() {
                return "保存图片成功!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void theButtonsChangeTheCamera() throws Exception {
        final PlayerActivity a = open("c8bt", new JSONObject());
        // Each click moves the Level label one step through its cycle; after the third click the
        // camera's definition must be 3.
        button(R.id.btnLevel).performClick();
        assertEquals("高清", button(R.id.btnLevel).getText().toString());
        button(R.id.btnLevel).performClick();
        assertEquals("流畅", button(R.id.btnLevel).getText().toString());
        button(R.id.btnLevel).performClick();
        assertEquals("标清", button(R.id.btnLevel).getText().toString());
        assertEquals(3, cam().definition);

        // Alarm toggles the camera between 1 and 0, and the button's selected color follows it.
        button(R.id.btnAlarm).performClick();
        assertEquals(1, cam().alarm);
        assertTrue(selected(R.id.btnAlarm));
        button(R.id.btnAlarm).performClick();
        assertEquals(0, cam().alarm);
        assertTrue(!selected(R.id.btnAlarm));

        // Flip sends H on the first click and V on the second, and the button still shows as
        // selected.
        button(R.id.btnFlip).performClick();
        assertEquals("H", cam().flip);
        button(R.id.btnFlip).performClick();
        assertEquals("V", cam().flip);
        assertTrue(selected(R.id.btnFlip));

        button(R.id.btnRemoteCtrl).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlRCtrl).getVisibility());
        // Two Up clicks and one Left must leave tilt 2 and pan -1, one step per press. Home must
        // bring back the main layout, and Reset returns tilt to 0.
        button(R.id.btnUp).performClick();
        button(R.id.btnUp).performClick();
        button(R.id.btnLeft).performClick();
        assertEquals(2, cam().tilt);
        assertEquals(-1, cam().pan);
        button(R.id.btnScanV).performClick();
        assertEquals("V", cam().scan);
        button(R.id.btnHome).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mainL).getVisibility());
        button(R.id.btnReset).performClick();
        assertEquals(0, cam().tilt);

        long t = SystemClock.uptimeMillis();
        // A fling from x 600 to x 400 at the same height, 200 pixels leftward over 50 ms with zero
        // velocities, must leave pan at 1.
        a.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 300, 0), 0, 0);
        assertEquals(1, cam().pan);
        View surface = ((android.widget.ViewFlipper) a.findViewById(R.id.viewFlipperPlay)).getChildAt(1);
        // The tap lands 5 pixels inside the surface's top-left corner, using its position within
        // its parent, and must set zoom to 1.
        a.onDoubleTap(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, surface.getLeft() + 5, surface.getTop() + 5, 0));
        assertEquals(1, cam().zoom);

        button(R.id.btnFull).performClick();
        // Requesting landscape does not change the configuration under Robolectric. The test
        // therefore adds the land qualifier and delivers the change itself before checking the
        // full-screen layout.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        player.configurationChange();
        assertEquals(View.GONE, a.findViewById(R.id.player_topLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_full_ctrl).getVisibility());
        assertEquals("Exit full", button(R.id.btnFull).getText().toString());
    }

    @Test
    public void audioAndTalkReachTheCamera() throws Exception {
        final PlayerActivity a = open("c8au", new JSONObject());
        // The audio button reads Mute while sound plays, and the camera must receive audio bytes
        // before the test turns it off again.
        button(R.id.btnAudio).performClick();
        assertEquals("Mute", button(R.id.btnAudio).getText().toString());
        until("the camera's audio", new Callable<Boolean>() {
            public Boolean call() {
                return cam().audioBytes > 0;
            }
        });
        button(R.id.btnAudio).performClick();
        assertEquals("Sound", button(R.id.btnAudio).getText().toString());

        // push to talk: held down, the camera takes the intercom; let go, it ends
        long t = SystemClock.uptimeMillis();
        // Talk is driven by raw touches, not clicks. ACTION_DOWN must relabel the button and show
        // the volume view; ACTION_UP 500 ms later must restore Talk.
        button(R.id.btnTalk).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("End talk", button(R.id.btnTalk).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.volume).getVisibility());
        until("the talk audio", new Callable<Boolean>() {
            public Boolean call() {
                return cam().talkBytes > 0;
            }
        });
        button(R.id.btnTalk).dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Talk", button(R.id.btnTalk).getText().toString());
    }

    @Test
    public void snapshotRecordAndHistoryKeepFiles() throws Exception {
        final PlayerActivity a = open("c8sn", new JSONObject());
        button(R.id.btnShots).performClick();
        until("the snapshot toast", new Callable<Boolean>() {
            public Boolean call() {
                return "保存图片成功!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Exactly one image must exist, so the image directory has to start empty. Its first two
        // bytes must be the JPEG start-of-image marker.
        File[] images = new File(app.IMAGE_PATH).listFiles();
        assertEquals(1, images.length);
        FileInputStream in = new FileInputStream(images[0]);
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();

        button(R.id.btnRecord).performClick();
        final TextView timer = (TextView) a.findViewById(R.id.tvFlag);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The timer must show two elapsed seconds within the 8-second bound.
        until("the record timer", new Callable<Boolean>() {
            public Boolean call() {
                return "00:02".equals(timer.getText().toString());
            }
        });
        button(R.id.btnRecord).performClick();
        // The save toast is checked right after the second click, without waiting. The timer is
        // then polled until it is hidden.
        assertEquals("保存录像成功!", ShadowToast.getTextOfLatestToast());
        until("the record timer to stop", new Callable<Boolean>() {
            public Boolean call() {
                return timer.getVisibility() == View.GONE;
            }
        });
        File[] videos = new File(app.VIDEO_PATH).listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);

        button(R.id.btnHistory).performClick();
        // History must start the recordings folder screen.
        assertEquals(SDRecordFolderActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotEquals(0, videos[0].length());
    }
}
