/*
 * Drives the device list screen through taps and checks what it shows against phone.cloud, the
 * local database and the shared preferences. Each test starts a fresh AppHarness, shapes the
 * cloud's modules, users and subscriptions, and opens the list. The helpers then read rows from
 * the adapter, find popups among the window manager's views, and type into the newest dialog. Many
 * checks poll with AppHarness.waitFor because rows, toasts and links change only after the service
 * answers. Tests that stop the link wait for isLinked to turn false before they end.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.data.LogInfoCache;
import com.example.Study.service.GlinkAgent;
import com.example.Study.service.GlinkTcpService;
import com.example.Study.view.ExitAlertDialog;
import com.example.gicisky.HLKStudy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The device list on the cloud stand-in, from the user's taps. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Three twelve-character MACs, the length addMac accepts; the test also shows an
     * eight-character one being refused.
     */
    private static final String A = "ACCF23000001", B = "ACCF23000002", C = "ACCF23000003";
    private final Context app = RuntimeEnvironment.getApplication();
    private AppHarness phone;
    private DeviceListActivity list;
    private ListView lv;

    @Before
    public void setUp() throws Exception {
        // Every test starts its own harness, and tearDown stops it, so cloud state and links do
        // not carry over between tests.
        phone = new AppHarness().start();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private void open() {
        // Sets both fields that rows and the tap helpers read, so a test calls this before it
        // touches the list.
        list = phone.openList().get();
        lv = list.findViewById(R.id.lvDevice);
    }

    /** Each row as "MAC name state" ("…" while loading). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // A null adapter counts as no rows, so an empty or still-loading list gives an empty list
        // instead of throwing.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            TextView state = v.findViewById(R.id.tvState);
            // The first four characters of the MAC text are dropped, so a row compares against the
            // bare MAC, as in "ACCF23000001 设备 在线".
            rows.add(((TextView) v.findViewById(R.id.tvDeviceMac)).getText().toString().substring(4) + " "
                    + ((TextView) v.findViewById(R.id.tvDeviceName)).getText() + " "
                    + (state.getVisibility() == View.VISIBLE ? state.getText() : "…"));
        }
        return rows;
    }

    private void waitRows(String... expected) {
        try {
            // If the wait gives up with an AssertionError, the list is compared again so the
            // failure shows the expected rows beside the actual ones.
            AppHarness.waitFor(() -> rows().equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), rows());
        }
    }

    /** A view of the newest popup window holding it. */
    private View popup(int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(list.getWindowManager());
        List<View> windows = wm.getViews();
        // Walks from the last-added window back to the first, so a popup opened later wins over an
        // earlier one that holds the same id.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).findViewById(id) != null) {
                return windows.get(i).findViewById(id);
            }
        }
        throw new AssertionError("no popup");
    }

    /** Types into the newest input dialog and confirms. */
    private void enter(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.areaName)).setText(text);
        d.findViewById(R.id.confirm_btn).performClick();
        // Runs right after the confirm click, before the caller reads rows or toasts.
        AppHarness.waitFor(() -> true);
    }

    private void addMac(String mac) {
        // The top-right add button opens a popup; tvModeTwo in it opens the MAC input dialog that
        // enter fills in.
        list.findViewById(R.id.img_top_right_Add).performClick();
        popup(R.id.tvModeTwo).performClick();
        enter(mac);
    }

    private View row(int i) {
        // performItemClick and performLongClick need a laid-out child view, which exists only
        // after the list has drawn at least i + 1 rows.
        AppHarness.waitFor(() -> lv.getChildCount() > i);
        return lv.getChildAt(i);
    }

    private void tap(int i) {
        lv.performItemClick(row(i), i, i);
    }

    private void longPress(int i, int item) {
        row(i).performLongClick();
        popup(item).performClick();
    }

    private DeviceInfoCache saved(String mac) {
        // A new DAO per read, closed at once, so the activity's own database use is not left with
        // an extra open handle; the delete test expects null here once the device is gone.
        DeviceInfoDao db = new DeviceInfoDao(app);
        DeviceInfoCache d = db.fetchDeviceByMac(mac);
        db.closeDb();
        return d;
    }

    @Test
    public void laterStartLogsInWithTheSavedUserAndPassword() {
        String user = "12345678@smart0.com";
        // The user and password exist in the cloud and in the "MySmartHome" preferences before the
        // list opens, so the list has to log in with the saved pair.
        phone.cloud.addUser(user, "k3y-of-this-phone");
        app.getSharedPreferences("MySmartHome", 0).edit().putString("SharedPreferencesUser", user)
                .putString("SharedPreferencesPwd", "k3y-of-this-phone").commit();
        open();
        assertEquals(user, app.getSharedPreferences("MySmartHome", 0).getString("SharedPreferencesUser", ""));
        // The service keeps the logged-in user in a static field, which the test reads directly.
        assertEquals(user, GlinkTcpService.strLoginUser);
        assertTrue(phone.cloud.isLinked(user));
    }

    @Test
    public void listShowsCloudDevicesWithStatesAndDropsLocalOnesTheCloudLacks() {
        DeviceInfoDao db = new DeviceInfoDao(app);
        // A is in both places and keeps its local name 客厅; B exists only locally and must vanish;
        // C exists only in the cloud and shows the default name 设备.
        db.insertSingleData(new DeviceInfoCache("", "客厅", "888888", A, "TYPE_DEFAULT"));
        db.insertSingleData(new DeviceInfoCache("", "旧的", "888888", B, "TYPE_DEFAULT"));
        db.closeDb();
        phone.cloud.addModule(A, true, true);
        phone.cloud.addModule(C, false, true);
        phone.cloud.subscribe(AppHarness.USER, A);
        phone.cloud.subscribe(AppHarness.USER, C);
        open();
        // Order follows the cloud's subscriptions, and the online state comes from the cloud: A
        // online, C offline.
        waitRows(A + " 客厅 在线", C + " 设备 离线");
    }

    @Test
    public void addByMacSubscribesAndShowsOnlineOtherLengthsRefused() {
        phone.cloud.addModule(A, true, true);
        open();
        // Eight characters are refused with the edit_devicemac toast, and nothing is added.
        addMac("ACCF2300");
        assertTrue(ShadowToast.showedToast(list.getString(R.string.edit_devicemac)));
        assertEquals(List.of(), rows());
        // The lower-case MAC is accepted and shown upper-cased, and the cloud then holds exactly
        // one subscription for the user.
        addMac(A.toLowerCase());
        waitRows(A + " 设备 在线");
        assertEquals(List.of(A), phone.cloud.getSubscriptions(AppHarness.USER));
    }

    @Test
    public void tapOpensOnlineAsksAgainForOfflineSubscribesUnsubscribed() {
        phone.cloud.addModule(A, true, true);
        phone.cloud.addModule(B, false, true);
        phone.cloud.subscribe(AppHarness.USER, A);
        phone.cloud.subscribe(AppHarness.USER, B);
        open();
        waitRows(A + " 设备 在线", B + " 设备 离线");
        tap(0);
        // Robolectric records startActivity without launching anything; the recorded intent
        // carries the tapped device as the serializable "device" extra.
        Intent demo = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowDemoActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals(A, ((DeviceInfoCache) demo.getSerializableExtra("device")).getMac());

        phone.cloud.addModule(B, true, true); // online at the cloud, no 06 frame sent
        // Tapping an offline row asks the cloud again instead of opening the device, so the row
        // turns online.
        tap(1);
        waitRows(A + " 设备 在线", B + " 设备 在线");

        addMac(C); // the cloud does not know it yet
        // A MAC the cloud does not know is still added, with the 非法设备 state.
        waitRows(A + " 设备 在线", B + " 设备 在线", C + " 设备 非法设备");
        phone.cloud.addModule(C, true, true);
        // Once the cloud knows C, tapping its row subscribes it and the row turns online.
        tap(2);
        waitRows(A + " 设备 在线", B + " 设备 在线", C + " 设备 在线");
        assertTrue(phone.cloud.getSubscriptions(AppHarness.USER).contains(C));
    }

    @Test
    public void longPressRenamesAndDeletes() {
        phone.cloud.addModule(A, true, true);
        phone.cloud.subscribe(AppHarness.USER, A);
        open();
        waitRows(A + " 设备 在线");
        longPress(0, R.id.tvReName);
        // An empty name is refused with a toast, and the rename is then tried again with a real
        // name.
        enter("");
        assertTrue(ShadowToast.showedToast(list.getString(R.string.name_not_null)));
        longPress(0, R.id.tvReName);
        enter("台灯");
        waitRows(A + " 台灯 在线");
        // The new name must reach both the row and the stored device.
        assertEquals("台灯", saved(A).getName());

        longPress(0, R.id.tvDelete);
        // Delete asks first; only the positive button removes the row, the cloud subscription and
        // the stored device.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows();
        assertEquals(List.of(), phone.cloud.getSubscriptions(AppHarness.USER));
        assertNull(saved(A));
    }

    @Test
    public void moduleComingOnlineChangesItsRowAndABindRequestNotifies() {
        phone.cloud.addModule(A, false, true);
        phone.cloud.subscribe(AppHarness.USER, A);
        open();
        waitRows(A + " 设备 离线");
        // No tap follows, so the row has to change from what the cloud pushes.
        phone.cloud.setOnline(A, true);
        waitRows(A + " 设备 在线");

        // Another user asking for the same module must raise exactly one notification that names
        // that user and opens WelcomeActivity when tapped.
        phone.cloud.subscribe("other@smart0.com", A);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.tickerText.toString(), n.tickerText.toString().contains("other@smart0.com"));
        assertEquals("设备绑定请求", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Back, then 确定 in the exit dialog. */
    private void exit() {
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The dialog takes the focus, so the phone hands the list a cancelled key-up.
        list.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK),
                KeyEvent.FLAG_CANCELED));
        // Pressing back only shows the exit dialog; the list keeps running until its positive
        // button is clicked.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitAlertDialog && exit.isShowing());
        assertTrue(!list.isFinishing());
        exit.findViewById(R.id.positiveButton).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void backAsksToExitAndYesStopsTheLink() {
        open();
        // The link is up as soon as the list is open, and it drops only after the exit is
        // confirmed.
        assertTrue(phone.cloud.isLinked(AppHarness.USER));
        exit();
        AppHarness.waitFor(() -> !phone.cloud.isLinked(AppHarness.USER));
        GlinkAgent.getInstance().stopTcpConnect(); // a second stop is harmless
    }

    @Test
    public void openingAgainAfterAnExitSignsInLoadsAndExitsAgain() {
        phone.cloud.addModule(A, true, true);
        phone.cloud.subscribe(AppHarness.USER, A);
        // The controller is kept so the first list can run through pause, stop and destroy before
        // the second one is built.
        ActivityController<DeviceListActivity> first = phone.openList();
        list = first.get();
        exit();
        first.pause().stop().destroy();
        AppHarness.waitFor(() -> !phone.cloud.isLinked(AppHarness.USER));
        // Clearing the recorded services and toasts makes the later checks see only what the
        // second list starts and shows.
        shadowOf((Application) app).clearStartedServices();
        ShadowToast.reset();

        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        lv = list.findViewById(R.id.lvDevice);
        // The phone's part of the app's startService.
        Intent start = shadowOf((Application) app).getNextStartedService();
        assertEquals(GlinkTcpService.class.getName(), start.getComponent().getClassName());
        // The recorded intent goes to the harness's service by hand, with start id 2 for a second
        // start.
        phone.service.onStartCommand(start, 0, 2);
        // The lianjie_ok toast shows that the service linked again; the list then reloads A's row
        // and can exit a second time.
        AppHarness.waitFor(() -> ShadowToast.showedToast(list.getString(R.string.lianjie_ok)));
        assertTrue(phone.cloud.isLinked(AppHarness.USER));
        waitRows(A + " 设备 在线");
        exit();
        AppHarness.waitFor(() -> !phone.cloud.isLinked(AppHarness.USER));
    }

    @Test
    public void aLinkTheCloudEndsIsLoggedOnceAndLinkedAgain() throws Exception {
        // A short heartbeat makes the link notice quickly that the cloud has gone.
        phone.cloud.setHeartbeat(1);
        open();
        AtomicBoolean closed = new AtomicBoolean();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.set(true);
            }
        }, new IntentFilter("BUNDLE_KEY_ONCLOSED_DATA"));
        // Stopping the cloud ends the link from its side; the receiver records the close broadcast
        // the app sends.
        phone.cloud.stop();
        // The phone's clock runs, so that the heartbeat goes on.
        AppHarness.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return closed.get();
        });
        Thread.sleep(300); // refused reconnects
        // Reset before restarting, so the lianjie_ok toast that ends the wait comes from the new
        // link.
        ShadowToast.reset();
        phone.cloud.start();
        AppHarness.waitFor(() -> ShadowToast.showedToast(list.getString(R.string.lianjie_ok)));
        // Read once the service has written its rows: the DAOs share one database that closeDb closes.
        assertEquals(1, closedRows());
    }

    private int closedRows() {
        LogInfoDao dao = new LogInfoDao(app);
        int n = 0;
        for (LogInfoCache row : dao.queryAllLog()) {
            // Counts log rows named 连接断开; the test needs exactly one even though reconnects were
            // refused while the cloud was down.
            n += row.getLogName().equals("连接断开") ? 1 : 0;
        }
        dao.closeDb();
        return n;
    }
}
