/*
 * Runs the app from its welcome screen to a connected device list. The fake cloud is started by an
 * AppHarness before each test and stopped after it. The welcome delay is measured by idling the
 * main looper in two steps. The device list is built from the intent the welcome screen started.
 * The test then waits for the connection toast and checks the user saved in preferences and held
 * by GlinkTcpService.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.example.Study.service.GlinkTcpService;
import com.example.gicisky.HLKStudy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The app from its start: welcome screen, first sign-in, the link to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHarness phone;

    @Before
    public void setUp() throws Exception {
        phone = new AppHarness().start();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** What `mvn test -Dtest=StartTest` shows: the app from WelcomeActivity to a connected device list. */
    @Test
    public void firstStartFromWelcomeRegistersLogsInAndConnects() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView version = welcome.findViewById(R.id.tvVersion);
        assertEquals(welcome.getString(R.string.app_name) + "\n\n Android版 V1.0", version.getText().toString());
        // Idling 1400 ms starts nothing and 200 ms more starts the list, so the welcome delay is
        // above 1400 ms and at most 1600 ms.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Built from next so the list receives exactly what the welcome screen passed.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
        AppHarness.waitFor(() -> ShadowToast.showedToast(list.getString(R.string.lianjie_ok)));
        // The empty default makes the check fail if no user was saved.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("MySmartHome", 0)
                .getString("SharedPreferencesUser", "");
        assertEquals(AppHarness.USER, saved);
        // strLoginUser is static, so it is read without holding the service.
        assertEquals(AppHarness.USER, GlinkTcpService.strLoginUser);
    }
}
