package com.example.Study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.example.Study.service.GlinkAgent;
import com.example.Study.service.GlinkTcpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * Plays the phone's part for the tests: the cloud stand-in on 127.0.0.1, the app pointed at it,
 * the phone's id and Wi-Fi, and the service that the phone would create for the app.
 */
public final class AppHarness {
    public static final String ANDROID_ID = "0123456789abcdef";
    /** The user the app derives from ANDROID_ID. */
    public static final String USER = "89abcdef@smart0.com";

    public CloudServer cloud = new CloudServer();
    public GlinkTcpService service;

    public AppHarness() {
        Application app = RuntimeEnvironment.getApplication();
        // A phone has one Application; Robolectric makes one a test, and BaseApplication keeps the first.
        try {
            java.lang.reflect.Field instance = BaseApplication.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        app.getSharedPreferences("MySmartHome", 0).edit()
                .putString("SharedPreferencesServer", "127.0.0.1").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, no packet leaves loopback
        // An all-ones mask makes the computed broadcast address equal ipAddress, so SmartLink
        // sends go to 127.0.0.1.
        dhcp.netmask = 0xffffffff;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Starts the cloud stand-in and creates the service, as the phone would on bindService. */
    public AppHarness start() throws Exception {
        cloud.start();
        Application app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1): no flags, start id 1.
        service = Robolectric.buildService(GlinkTcpService.class).create().startCommand(0, 1).get();
        // Every bindService for GlinkTcpService now gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GlinkTcpService.class), service.onBind(null));
        return this;
    }

    /** Opens the device list and waits until it says it is connected. */
    public ActivityController<DeviceListActivity> openList() {
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast(list.get().getString(
                com.example.gicisky.HLKStudy.R.string.lianjie_ok)));
        return list;
    }

    /**
     * Stops the agent's TCP link before cloud, and resets the static fields so the next test
     * starts from the same values.
     */
    public void stop() {
        if (GlinkAgent.getInstance() != null) {
            GlinkAgent.getInstance().stopTcpConnect();
        }
        cloud.stop();
        GlinkTcpService.strLoginUser = "";
        GlinkTcpService.IS_CONNECTION = true;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling each round runs callbacks that other threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before the deadline, so a condition met on the last round still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Gives the cloud and network threads time between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
