/*
 * One Robolectric test goes from the device list through ShowDemoActivity to ControlLightActivity
 * for an online camera module. It checks the loading dialog, that the 320x240 decoder bitmap is
 * drawn and invalidated, that a drag changes the picture, and the cleanup when the panel is left.
 * tearDown ends both decoders, destroys the reopened panel and stops the harness; field() reads
 * private members by reflection.
 */
package com.example.Study;

import static com.example.Study.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.Study.data.Video;
import com.example.gicisky.HLKStudy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import www.glinkwin.com.netcamera.FFmpeg;
import www.glinkwin.com.netcamera.Net;

/** The light panel of the camera module: the camera links, playback runs, dragging moves the view. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    private static final String MAC = "20F41B16AEFC";
    private AppHarness phone;
    private FFmpeg ff, ffAgain;
    private ActivityController<ControlLightActivity> again;

    @After
    public void tearDown() {
        // Both decoders, the first panel's and the reopened one's, are ended even when the test
        // failed partway through.
        for (FFmpeg decoder : new FFmpeg[]{ff, ffAgain}) {
            if (decoder != null) {
                decoder.exit();
            }
        }
        if (again != null) {
            again.pause().stop().destroy();
        }
        phone.stop();
    }

    @Test
    public void lightPanelPlaysTheCameraDragMovesTheViewAndLeavingEndsIt() throws Exception {
        phone = new AppHarness();
        phone.cloud.addModule(MAC, true, true);
        phone.cloud.subscribe(AppHarness.USER, MAC);
        phone.start();
        DeviceListActivity list = phone.openList().get();
        ListView lv = list.findViewById(R.id.lvDevice);
        // The adapter can still be null while the list connects, so it is checked before counting
        // rows and reading getOnLine().
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1
                && ((DeviceInfoCache) lv.getAdapter().getItem(0)).getOnLine() == 1);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        ShowDemoActivity demo = Robolectric.buildActivity(ShowDemoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        demo.findViewById(R.id.tvLight).performClick();
        Intent open = shadowOf(demo).getNextStartedActivity();
        ActivityController<ControlLightActivity> panel = Robolectric.buildActivity(ControlLightActivity.class, open).setup();
        ControlLightActivity light = panel.get();

        // The panel's loading dialog must be the latest one shown and must carry the image-fetch
        // status until the video status arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("获取图像...", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
        waitFor(() -> !loading.isShowing());
        assertEquals("在线:可视频", ((Video) field(light, "video")).getStatus());

        ViewGroup videoArea = light.findViewById(R.id.viewVideo);
        assertEquals(1, videoArea.getChildCount());
        View player = videoArea.getChildAt(0);
        ff = (FFmpeg) field(light, "ff");
        assertEquals(320, ff.bitmap.getWidth());
        assertEquals(240, ff.bitmap.getHeight());
        // A non-zero playTimes and a non-zero top-left pixel show that frames are being decoded
        // into the bitmap, not just allocated.
        waitFor(() -> ff.playTimes != 0 && ff.bitmap.getPixel(0, 0) != 0);
        // Clearing the flag first means the next wait proves a new invalidate after decoding, not
        // one left over from layout.
        shadowOf(player).clearWasInvalidated();
        waitFor(() -> shadowOf(player).wasInvalidated());
        int before = ff.bitmap.getPixel(0, 0);

        long t = SystemClock.uptimeMillis();
        // A 200-pixel leftward move from (400,300) to (200,300) within 50 ms; the test then only
        // requires the decoded picture to change.
        light.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        light.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
        waitFor(() -> ff.bitmap.getPixel(0, 0) != before);

        // Leaving: the receiver goes and the player's polling thread ends.
        Thread polling = (Thread) field(player, "thread");
        Object receiver = field(light, "mBroadcastReceiver");
        Object socket = field(Net.getInstance(), "udpsock");
        panel.pause().stop().destroy();
        assertFalse(shadowOf(light.getApplication()).getReceiversForIntent(new Intent("DEVICE_STATUS")).contains(receiver));
        // The thread is polled rather than checked at once because it ends on its own after
        // destroy; waitFor allows it ten seconds.
        waitFor(() -> !polling.isAlive());
        // Opening again keeps the camera network's socket.
        again = Robolectric.buildActivity(ControlLightActivity.class, open).setup();
        ffAgain = (FFmpeg) field(again.get(), "ff");
        // assertSame compares identity, so an equal but new socket would fail.
        assertSame(socket, field(Net.getInstance(), "udpsock"));
    }

    /**
     * Only fields declared on the object's own class are found; an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
