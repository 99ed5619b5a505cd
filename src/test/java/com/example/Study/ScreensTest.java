/*
 * Drives the about, log and device-list screens under Robolectric and checks what they show, start
 * and store. The about test seeds the saved user in the "MySmartHome" preferences, then clicks the
 * site and call buttons. The call intent is checked only after the shadow package manager knows a
 * dialer. The log tests either insert rows directly through LogInfoDao or let an AppHarness phone
 * and its fake cloud produce them, then read the rendered list rows back. The dialog test taps the
 * device-list title and counts the AreaAddWindow dialogs Robolectric recorded as shown. Tests that
 * start a harness keep it in phone so tearDown can stop it.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.LogInfoCache;
import com.example.Study.view.AreaAddWindow;
import com.example.gicisky.HLKStudy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The about screen, the log screen and the hidden add-to-cloud dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Twelve upper-case hex digits, the length the add dialog accepts; the six-digit form is
     * refused at the end of the last test.
     */
    private static final String MAC = "A1B2C3D4E5F6";
    /**
     * The same application backs LogInfoDao and the preferences, so rows and values written here
     * are what the activities read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHarness phone;

    /**
     * Stops the harness's cloud and service after each test; phone stays null in tests that never
     * start one.
     */
    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    private static String text(Activity a, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The log screen's rows as shown: "name state". */
    private static List<String> rows(LogActivity log) {
        ListView lv = log.findViewById(R.id.lvLog);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index, so each row
            // shows that index's data rather than a recycled view.
            View row = lv.getAdapter().getView(i, null, lv);
            // Name and state are joined by one space to match expected strings such as "离线 " +
            // MAC.
            rows.add(((TextView) row.findViewById(R.id.tvLogName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvLogState)).getText());
        }
        return rows;
    }

    @Test
    public void aboutShowsVersionAndUserAndHandsSiteAndCallToThePhone() {
        // commit writes synchronously, so the user is stored before the activity is built and
        // reads it.
        app.getSharedPreferences("MySmartHome", 0).edit()
                .putString("SharedPreferencesUser", AppHarness.USER).commit();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The version label is the app name, two spaces and "V1.0".
        assertEquals(about.getString(R.string.app_name) + "  V1.0", text(about, R.id.tvVersion));
        assertEquals("用户：" + AppHarness.USER, text(about, R.id.tvUser));

        about.findViewById(R.id.btnCallGicisky).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http", site.getData().getScheme());

        about.findViewById(R.id.btnCallPhone).performClick();
        // With no activity resolving a tel: ACTION_CALL, the click starts nothing and
        // getNextStartedActivity returns null.
        assertNull("no phone app: nothing is started", shadowOf(about).getNextStartedActivity());
        // Registers a dialer with an ACTION_CALL filter, DEFAULT category and tel scheme, so the
        // same click now resolves and starts the call.
        ComponentName dialer = new ComponentName("com.android.phone", "com.android.phone.Call");
        ShadowPackageManager pm = shadowOf(about.getPackageManager());
        pm.addActivityIfNotPresent(dialer);
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, calls);
        about.findViewById(R.id.btnCallPhone).performClick();
        Intent call = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
    }

    @Test
    public void logShowsStoredRowsNewestFirstAndClearEmptiesTableAndList() {
        LogInfoDao dao = new LogInfoDao(app);
        // Insertion order differs from time order: the latest row is inserted second and the
        // middle one third, so the expected list proves the screen sorts newest first.
        dao.insertSingleData(new LogInfoCache("连接成功", "服务器", "2024-05-01 09:00:00"));
        dao.insertSingleData(new LogInfoCache("离线", MAC, "2024-05-01 10:00:00"));
        dao.insertSingleData(new LogInfoCache("在线", MAC, "2024-05-01 09:30:00"));
        dao.closeDb();
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals(Arrays.asList("离线 " + MAC, "在线 " + MAC, "连接成功 服务器"), rows(log));

        // Clear must empty both the shown adapter and the stored table; a fresh DAO reads the
        // table afterwards.
        log.findViewById(R.id.tvClear).performClick();
        assertEquals(0, ((ListView) log.findViewById(R.id.lvLog)).getAdapter().getCount());
        dao = new LogInfoDao(app);
        assertTrue(dao.queryAllLog().isEmpty());
        dao.closeDb();
    }

    @Test
    public void logListsTheLinkOpeningAndTheModuleStateNewestFirst() throws Exception {
        // The list opens with a working link, which logs the server connection row checked at the
        // end.
        phone = new AppHarness().start();
        phone.cloud.addModule(MAC, false, true);
        phone.openList();
        assertTrue(phone.cloud.subscribe(AppHarness.USER, MAC));
        Thread.sleep(1100); // LogTime has 1-second resolution
        AtomicBoolean told = new AtomicBoolean();
        // The receiver only flags that a DEVICE_STATUS broadcast arrived; waitFor polls the flag
        // so the log is read after the app has handled the online change.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.set(true);
            }
        }, new IntentFilter("DEVICE_STATUS"));
        phone.cloud.setOnline(MAC, true);
        AppHarness.waitFor(told::get);

        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The online row is newer than the connection row because of the wait above.
        assertEquals(Arrays.asList("在线 " + MAC, "连接成功 服务器"), rows(log));
    }

    /**
     * Counts include dialogs already dismissed, which is why the second round expects two.
     */
    private static List<AreaAddWindow> addDialogs() {
        List<AreaAddWindow> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AreaAddWindow) {
                shown.add((AreaAddWindow) d);
            }
        }
        return shown;
    }

    private static void tap(View v, int times) {
        for (int i = 0; i < times; i++) {
            v.performClick();
        }
    }

    /**
     * Types into the name field and confirms, the same path a user takes.
     */
    private static void enter(AreaAddWindow w, String text) {
        ((EditText) w.findViewById(R.id.areaName)).setText(text);
        w.findViewById(R.id.confirm_btn).performClick();
    }

    @Test
    public void fiveQuickTitleTapsOpenAddToCloudOnceAndItAddsA12CharMac() throws Exception {
        phone = new AppHarness().start();
        DeviceListActivity list = phone.openList().get();
        View title = list.findViewById(R.id.tvTitleName);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // a phone's uptime is past the 3 s window

        // Four taps open nothing; the fifth opens one dialog and the sixth, inside the same
        // window, opens no second one.
        tap(title, 4);
        assertEquals(0, addDialogs().size());
        tap(title, 2); // the fifth opens it, the sixth no second one
        assertEquals(1, addDialogs().size());
        AreaAddWindow add = addDialogs().get(0);
        assertEquals("添加设备到后台", ((TextView) add.findViewById(R.id.tvTitle)).getText().toString());
        enter(add, MAC);
        // The success toast carries the MAC lower-cased.
        AppHarness.waitFor(() -> ShadowToast.showedToast("添加设备：" + MAC.toLowerCase() + "，添加成功"));
        assertTrue("the cloud knows it", phone.cloud.subscribe(AppHarness.USER, MAC));

        // Another 5 s starts a fresh window, so five more taps open a second dialog.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        tap(title, 5);
        assertEquals(2, addDialogs().size());
        // A six-character MAC is refused with the edit_devicemac toast.
        enter(addDialogs().get(1), "A1B2C3");
        assertEquals(list.getString(R.string.edit_devicemac), ShadowToast.getTextOfLatestToast());
    }
}
