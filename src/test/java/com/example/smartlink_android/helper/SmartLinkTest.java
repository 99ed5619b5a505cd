/*
 * Runs the Wi-Fi configuration screen and the device list's LAN search with real UDP sockets.
 * openConfig fakes a connected SSID through the shadow WifiManager, builds SmartLinkActivity and
 * fills in the password. One test lets the harness's fake cloud play the module. Another leaves
 * the cloud stopped and binds its own socket on port 49999 of the loopback interface to hear what
 * the screen sends. It checks that stop, back and the time limit each end the sending. tearDown
 * leaves the screen, waits for its UdpServer to stop, then closes the probe and the harness.
 */
package com.example.smartlink_android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.AppHarness;
import com.example.Study.DeviceListActivity;
import com.example.Study.SmartLinkActivity;
import com.example.Study.view.AreaAddWindowHint;
import com.example.gicisky.HLKStudy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Wi-Fi config of a new module (SmartLinkActivity) and the LAN search of the device list. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    /**
     * NEW is the module configured or found; LISTED is already subscribed for the user.
     */
    private static final String NEW = "A1B2C3D4E5F6", LISTED = "CAE494A7A21E";
    /**
     * Created for every test so tearDown can call stop; only some tests start it.
     */
    private AppHarness phone = new AppHarness();
    private ActivityController<SmartLinkActivity> link;
    private DatagramSocket probe;

    @After
    public void tearDown() throws Exception {
        if (link != null) {
            link.get().findViewById(R.id.tvDelete).performClick(); // leaves as the user does: stops any sending
            link.pause().stop().destroy();
            // The wait runs after destroy, so the next test begins only once this server has
            // stopped.
            java.lang.reflect.Field field = SmartLinkActivity.class.getDeclaredField("udpServer");
            field.setAccessible(true);
            UdpServer server = (UdpServer) field.get(link.get());
            AppHarness.waitFor(() -> !server.getLifeMsg()); // port 49998 is free for the next test
        }
        if (probe != null) {
            probe.close();
        }
        phone.stop();
    }

    private SmartLinkActivity openConfig() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set with its quotes, as WifiInfo reports it; the screen shows it without
        // them.
        shadowOf(info).setSSID("\"HomeNet\"");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        link = Robolectric.buildActivity(SmartLinkActivity.class).setup();
        ((EditText) link.get().findViewById(R.id.edPwd)).setText("secret");
        return link.get();
    }

    private static String loadingText() {
        // Valid only while the loading dialog is the latest one shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_text)).getText().toString();
    }

    @Test
    public void configReachesTheModuleAndTheListSearches() throws Exception {
        phone.cloud.addModule(NEW, false, false);
        phone.start().openList(); // the list stays open behind the config screen
        SmartLinkActivity config = openConfig();
        assertEquals("HomeNet", ((TextView) config.findViewById(R.id.tvSSID)).getText().toString());

        // After config, the success toast must appear, then the hint dialog shows and the cloud
        // reports the module online.
        config.findViewById(R.id.tvConfig).performClick();
        AppHarness.waitFor(() -> ShadowToast.showedToast("配置成功！！"));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof AreaAddWindowHint && hint.isShowing());
        assertTrue(phone.cloud.isOnline(NEW));

        // Confirming the hint finishes the config screen; once the main looper runs, the list
        // shows its searching dialog and finds NEW.
        hint.findViewById(R.id.confirm_btn).performClick();
        assertTrue(config.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("正在搜索...", loadingText());
        AppHarness.waitFor(() -> ShadowToast.showedToast("找到新设备：" + NEW));
    }

    /** The sending as the module would hear it, on the config port. */
    private String heard() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        // If nothing arrives within 3 s, receive throws SocketTimeoutException and the test fails.
        probe.setSoTimeout(3000);
        probe.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /**
     * Up to three queued datagrams are drained, each with a 50 ms timeout; a fourth fails at
     * queued == 3. Then 1200 ms must pass with nothing received.
     */
    private void assertSilent() throws Exception {
        probe.setSoTimeout(50);
        for (int queued = 0; ; queued++) { // drops what was sent before the stop
            try {
                probe.receive(new DatagramPacket(new byte[512], 512));
            } catch (SocketTimeoutException drained) {
                break;
            }
            assertTrue("still sending", queued < 3);
        }
        try {
            probe.setSoTimeout(1200);
            probe.receive(new DatagramPacket(new byte[512], 512));
            fail("still sending");
        } catch (SocketTimeoutException expected) {
            // silent for more than two send intervals
        }
    }

    @Test
    public void stopBackAndTheTimeLimitEndTheSending() throws Exception {
        // The socket starts unbound because SO_REUSEADDR must be set before bind, so the port can
        // be taken again right after an earlier socket.
        probe = new DatagramSocket(null); // no module answers: the cloud is not started
        probe.setReuseAddress(true);
        probe.bind(new InetSocketAddress("127.0.0.1", 49999));
        SmartLinkActivity config = openConfig();

        config.findViewById(R.id.tvConfig).performClick();
        // SMARTLINK, the SSID and the password, joined by '&'.
        assertEquals("SMARTLINK&HomeNet&secret", heard());
        config.findViewById(R.id.tvStop).performClick();
        assertSilent();

        config.findViewById(R.id.tvConfig).performClick();
        heard();
        // Idling 60 s of looper time lets the screen's time limit fire; afterwards the end toast
        // shows and config is enabled again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppHarness.waitFor(() -> ShadowToast.showedToast("配置结束！"));
        assertSilent();
        assertTrue(config.findViewById(R.id.tvConfig).isEnabled());

        config.findViewById(R.id.tvConfig).performClick();
        heard();
        // A back key-down alone ends the sending.
        config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSilent();
    }

    @Test
    public void refreshAddsAFoundModuleOnce() throws Exception {
        // Both modules exist in the cloud, but only LISTED is subscribed for the user, so the list
        // starts with one row.
        phone.cloud.addModule(LISTED, true, true);
        phone.cloud.addModule(NEW, true, true);
        phone.cloud.addUser(AppHarness.USER, "888888");
        phone.cloud.subscribe(AppHarness.USER, LISTED);
        DeviceListActivity list = phone.start().openList().get();
        ListView lv = list.findViewById(R.id.lvDevice);
        AppHarness.waitFor(() -> lv.getAdapter().getCount() == 1);

        // The top-right edit icon starts the LAN search.
        list.findViewById(R.id.img_top_right_edit).performClick();
        assertEquals("正在搜索...", loadingText());
        AppHarness.waitFor(() -> ShadowToast.showedToast("找到新设备：" + NEW));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the search goes on, probing again
        // One second of real time lets answers to the repeated probe arrive before the count is
        // checked.
        long end = System.currentTimeMillis() + 1000;
        AppHarness.waitFor(() -> System.currentTimeMillis() > end);

        assertEquals(2, lv.getAdapter().getCount()); // the listed one and the found one, once each
        assertFalse(ShadowToast.showedToast("找到新设备：" + LISTED));
    }

    @Test
    public void getDeviceMacReadsOnlyAnAnswer() {
        FindDeviceInfohlk2 find = new FindDeviceInfohlk2();
        // "(first)(MAC)" yields the MAC with colons removed; a prefix before the first
        // parenthesis, a missing second group or no groups give "".
        assertEquals("AABBCCDDEEFF", find.getDeviceMac("(127.0.0.1)(AABBCCDDEEFF)"));
        assertEquals("AABBCCDDEEFF", find.getDeviceMac("(127.0.0.1)(AA:BB:CC:DD:EE:FF)"));
        assertEquals("", find.getDeviceMac("HLK(127.0.0.1)(AABBCCDDEEFF)"));
        assertEquals("", find.getDeviceMac("(127.0.0.1"));
        assertEquals("", find.getDeviceMac("HLK"));
        assertEquals("", find.getDeviceMac(""));
    }
}
