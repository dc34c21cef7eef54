/*
 * Checks the launcher and entry screens under Robolectric, using the harness's web app activity
 * and the simulated camera world. One test checks that the web view is the only content shown.
 * Another walks the entry list's steps against a camera whose network the phone appears to have
 * joined, polling the camera's state after each asynchronous step. The rest check the menu key's
 * capture request and that two more screens start.
 */
package com.beltador.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beltador.AppHarness;
import com.beltador.app.ClientApp;
import com.sellara.see51.sim.CameraWorld;
import com.sellara.see51.ui.PlayerActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

public class ScreensTest extends AppHarness {

    @Test
    public void theLauncherShowsTheWebAppOnceItIsReady() {
        // The content root's first child is the frame that must hold the web app's main view as
        // its sole child.
        ViewGroup root = (ViewGroup) web.get().findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        View main = webview.obtainMainView();
        assertEquals(1, frame.getChildCount());
        assertSame(main, frame.getChildAt(0));
        assertEquals(View.VISIBLE, main.getVisibility());
        // The launcher activity must also be the one the app registered as its web root.
        assertSame(web.get(), ClientApp.getInstance().getWebRoot());
    }

    @Test
    public void theTestListDoesEachOfItsSteps() throws Exception {
        final String devno = "c84408000030";
        CameraWorld.put(devno, new JSONObject().put("ap", true));
        CameraWorld.accounts().put("test888", "888888");
        // The phone is made to look joined to the camera's own network, since the connection's
        // SSID is the device number; the camera was put with ap set to true before any step runs.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(devno);
        shadowOf(wifi).setConnectionInfo(info);

        ActivityController<ActivityEntry> entry = Robolectric.buildActivity(ActivityEntry.class).setup();
        ListView list = entry.get().getListView();
        // Seven rows are expected, but only rows 2 to 6 are clicked here, in order.
        assertEquals(7, list.getAdapter().getCount());

        click(list, 2);
        // The Wi-Fi and bind steps finish asynchronously, so each click is followed by polling the
        // camera, for up to 15 and 10 seconds, until wifi reads TH and the owner is the test888
        // account put above.
        waitFor("the camera's Wi-Fi", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return "TH".equals(CameraWorld.get(devno).wifi);
            }
        });
        click(list, 3);
        waitFor("the bind", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "test888".equals(CameraWorld.get(devno).owner);
            }
        });

        click(list, 4);
        // Row 4 must start the player screen, while row 5 only has to start some activity.
        Intent player = shadowOf(entry.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        click(list, 5);
        assertNotNull(shadowOf(entry.get()).getNextStartedActivity());

        click(list, 6);
        boolean saved = false;
        // contains is used rather than equals because WifiConfiguration.SSID is normally wrapped
        // in double quotes. One match is enough, and an empty list leaves saved false and fails
        // the test.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            saved |= c.SSID.contains(devno);
        }
        assertTrue(saved);
    }

    private static void click(ListView list, int n) {
        // The row view comes from the adapter, not the list's children, so the click does not need
        // laid-out rows; the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
    }

    @Test
    public void theMenuKeyOpensTheCameraCapture() {
        ActivityController<SDK_Runtime> runtime = Robolectric.buildActivity(SDK_Runtime.class).setup();
        // The key goes straight to onKeyDown. The capture must be started for result with request
        // code 110 and output file /sdcard/t/1.png, both compared exactly.
        runtime.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowActivity.IntentForResult capture = shadowOf(runtime.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(110, capture.requestCode);
        assertEquals(Uri.fromFile(new java.io.File("/sdcard/t/1.png")),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void theOtherScreensOpen() {
        // These only check that each activity gets through setup and has a window.
        assertTrue(Robolectric.buildActivity(SinaCallbackActivity.class).setup().get().getWindow() != null);
        assertTrue(Robolectric.buildActivity(WebPage.class).setup().get().getWindow() != null);
    }
}
