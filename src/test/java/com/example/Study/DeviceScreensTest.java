/*
 * Opens the screens reached from a device row and checks them against phone.cloud and the local
 * database. Each test starts an AppHarness after shaping the cloud, where MAC is subscribed and
 * online and MAC2 is known but not subscribed. openDevice waits for MAC's row to be online and
 * taps it. Then tap and next follow each startActivity the app records by building the recorded
 * screen with Robolectric. Commands and rules are written straight into the database before a
 * screen opens. Screens that talk to the module are checked by waiting for the console log, the
 * light icons or a toast.
 */
package com.example.Study;

import static com.example.Study.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.dao.CommandInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The device's screens from the device list: light panel, console, rules, voice, mode bind. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private static final String MAC = "ACCF23A1B2C3";
    private static final String MAC2 = "ACCF23A1B2C4";
    private AppHarness phone;

    @Before
    public void setUp() throws Exception {
        phone = new AppHarness();
        // The cloud is set up before phone.start, so the first login already sees both modules and
        // the subscription to MAC.
        phone.cloud.addModule(MAC, true, true);
        phone.cloud.addModule(MAC2, true, true);
        phone.cloud.addUser(AppHarness.USER, "888888");
        phone.cloud.subscribe(AppHarness.USER, MAC);
        phone.start();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void lightPanelReadsAndSwitchesTheModulesLights() {
        ShowDemoActivity demo = openDevice();
        // Each light click goes through the cloud to the module, and the icons change only when
        // the module's state comes back.
        ControlLightActivity light = tap(demo, R.id.tvLight, ControlLightActivity.class);
        light.findViewById(R.id.imgLightOne).performClick();
        waitFor(() -> icons(light).equals("100"));
        assertArrayEquals(new boolean[]{true, false, false}, phone.cloud.getLights(MAC));
        light.findViewById(R.id.tvAllOpen).performClick();
        waitFor(() -> icons(light).equals("111"));
        // A click toggles: light two was on, so it goes off.
        light.findViewById(R.id.imgLightTwo).performClick(); // on, so it goes off
        waitFor(() -> icons(light).equals("101"));

        // A second panel starts from nothing, so "101" can only come from reading the module when
        // it opens.
        ControlLightActivity again = tap(demo, R.id.tvLight, ControlLightActivity.class);
        waitFor(() -> icons(again).equals("101")); // read from the module on open
        again.findViewById(R.id.tvAllClose).performClick();
        waitFor(() -> icons(again).equals("000"));
        assertArrayEquals(new boolean[]{false, false, false}, phone.cloud.getLights(MAC));
    }

    @Test
    public void consoleSendsLogsAnswersByRuleDeletesClearsAndOpensTheLog() {
        // One saved command 0102 and one open rule that answers 0102 with 0304.
        saveCommand("0102");
        saveRule("0102", "0304");
        ControlDeviceActivity console = tap(openDevice(), R.id.btn_cmd, ControlDeviceActivity.class);
        ListView cmds = console.findViewById(R.id.cmd_list);
        TextView log = console.findViewById(R.id.tvInfo);
        String sent = console.getString(R.string.fasong);
        // Nine entries: the saved command and eight built-in ones.
        assertEquals(9, cmds.getAdapter().getCount());
        shadowOf(cmds).performItemClick(0);
        // Clicking 0102 sends it; the module's echo of 0102 matches the rule, so the console sends
        // 0304, whose echo ends the wait.
        waitFor(() -> log.getText().toString().contains("0304\r MAC:" + MAC)); // the rule's answer, echoed
        String text = log.getText().toString();
        assertTrue(text, text.contains(sent + "0102") && text.contains("0102\r MAC:" + MAC)
                && text.contains(sent + "0304"));

        cmds.getOnItemLongClickListener().onItemLongClick(cmds, cmds.getChildAt(0), 0, 0);
        // Long-click asks before deleting; the positive button removes the command from the list
        // and from the database.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, cmds.getAdapter().getCount());
        CommandInfoDao dao = new CommandInfoDao(console);
        assertEquals(0, dao.queryAllCommand().size());
        dao.closeDb();
        saveCommand("0506");
        // The console reloads its commands when it gets the UPDATE_CMD broadcast, which brings the
        // count back to nine.
        console.sendBroadcast(new Intent("UPDATE_CMD").setPackage(console.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, cmds.getAdapter().getCount()); // the saved one and the eight built-in ones

        console.findViewById(R.id.tvClear).performClick();
        assertEquals("", log.getText().toString());
        tap(console, R.id.tvState, LogActivity.class);
    }

    @Test
    public void rulesScreenAddsRefusesSwitchesAndDeletes() {
        saveCommand("0102");
        ControlDeviceActivity console = tap(openDevice(), R.id.btn_cmd, ControlDeviceActivity.class);
        TextView log = console.findViewById(R.id.tvInfo);
        String sent = console.getString(R.string.fasong);
        // The console's btn_cmd opens the rules screen, so the console stays open to send while
        // rules change.
        CmdListenerActivity rules = tap(console, R.id.btn_cmd, CmdListenerActivity.class);
        ListView list = rules.findViewById(R.id.lvCmd);
        // The rule "01 02" is saved with its space; a second rule with the same name gets the
        // cmd_haved toast, and one with no listen data gets edit_command.
        addRule(rules, "回复", "01 02", "0304", null);
        addRule(rules, "回复", "0506", "0708", rules.getString(R.string.cmd_haved));
        addRule(rules, "另一条", "", "0708", rules.getString(R.string.edit_command));
        assertEquals(1, list.getAdapter().getCount());

        ListView cmds = console.findViewById(R.id.cmd_list);
        shadowOf(cmds).performItemClick(0);
        // The saved rule with a space still matches the echoed 0102, so the console sends 0304.
        waitFor(() -> log.getText().toString().contains(sent + "0304"));

        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.imgState).performClick();
        // The state icon toggles the rule to closed in both the row and the stored rule.
        waitFor(() -> resId((ImageView) list.getChildAt(0).findViewById(R.id.imgState)) == R.drawable.define_close);
        CmdListenerInfoDao dao = new CmdListenerInfoDao(rules);
        assertEquals("LISTENER_STATE_CLOSE", dao.queryAllListener().get(0).getListenerState());
        dao.closeDb();
        console.findViewById(R.id.tvClear).performClick();
        shadowOf(cmds).performItemClick(0);
        waitFor(() -> log.getText().toString().contains("0102\r MAC:" + MAC));
        // The echo has been logged; idling lets any answer through, and a closed rule must give no
        // 0304.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(log.getText().toString().contains("0304"));

        // Long-click on a rule deletes it at once, with no dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        dao = new CmdListenerInfoDao(rules);
        assertEquals(0, dao.queryAllListener().size());
        dao.closeDb();
    }

    @Test
    public void voicePhraseIsShownAndReachesTheModuleThroughTheConsole() {
        ControlDeviceActivity console = tap(openDevice(), R.id.btn_cmd, ControlDeviceActivity.class);
        TextView log = console.findViewById(R.id.tvInfo);
        AsrDemo asr = tap(console, R.id.tvYuYin, AsrDemo.class);
        asr.findViewById(R.id.isr_recognize).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // speak returns true when a recognizer is listening, which the click on isr_recognize set
        // up.
        assertTrue(SpeechRecognizer.speak("open"));
        waitFor(() -> log.getText().toString().contains("6F70656E\r MAC:" + MAC)); // the module's echo
        assertEquals("open", ((TextView) asr.findViewById(R.id.isr_text)).getText().toString());
        // The sent line holds the phrase's hex in lower case, while the module's echo in the log
        // is upper case.
        assertTrue(log.getText().toString().contains(console.getString(R.string.fasong) + "6f70656e"));
    }

    @Test
    public void modeBindBindsAndUnbindsTwoModulesAndRefusesAShortMac() {
        DeviceListActivity list = phone.openList().get();
        list.findViewById(R.id.img_top_right_Add).performClick();
        // The add button's popup here is reached through the last PopupWindow Robolectric
        // recorded, rather than through the window manager.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvModeBind).performClick();
        ModeBindActivity bind = next(list, ModeBindActivity.class);
        ((EditText) bind.findViewById(R.id.edMacOne)).setText(MAC);
        ((EditText) bind.findViewById(R.id.edMacTwo)).setText(MAC2);
        // Each button is pressed twice: the first bind or unbind succeeds, and a repeat fails
        // because the cloud already has the pair or no longer has it.
        toastAfter(bind, R.id.btnBindModel, R.string.bangding_ok);
        toastAfter(bind, R.id.btnBindModel, R.string.bangding_error); // the cloud has the pair already
        toastAfter(bind, R.id.btnUnBindModel, R.string.bangding_ok);
        toastAfter(bind, R.id.btnUnBindModel, R.string.bangding_error); // and no longer has it
        ((EditText) bind.findViewById(R.id.edMacTwo)).setText(MAC2.substring(1));
        toastAfter(bind, R.id.btnBindModel, R.string.edit_devicemac);
    }

    private ShowDemoActivity openDevice() {
        DeviceListActivity list = phone.openList().get();
        ListView devices = list.findViewById(R.id.lvDevice);
        // Waits for the single row to be online and then laid out, because performItemClick on an
        // offline row or on a missing child would not open the device.
        waitFor(() -> devices.getAdapter().getCount() == 1
                && ((DeviceInfoCache) devices.getAdapter().getItem(0)).getOnLine() == 1);
        waitFor(() -> devices.getChildCount() == 1);
        shadowOf(devices).performItemClick(0);
        return next(list, ShowDemoActivity.class);
    }

    private static <T extends Activity> T tap(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        return next(from, screen);
    }

    /**
     * Robolectric only records the intent; the screen is built from it, so extras such as the
     * device reach the new activity.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void toastAfter(Activity a, int button, int text) {
        // Resetting first keeps a toast from an earlier press from satisfying this wait.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(() -> ShadowToast.showedToast(a.getString(text)));
    }

    private static void addRule(CmdListenerActivity a, String name, String listen, String send, String refused) {
        ((EditText) a.findViewById(R.id.text_cmd_name)).setText(name);
        ((EditText) a.findViewById(R.id.tvListenerCmd)).setText(listen);
        ((EditText) a.findViewById(R.id.tvSendCmd)).setText(send);
        ShadowToast.reset();
        a.findViewById(R.id.title_save).performClick();
        // With refused null both sides are null and the save is expected to pass; otherwise the
        // latest toast must be the refusal text.
        assertEquals(refused, refused == null ? null : ShadowToast.getTextOfLatestToast());
    }

    private static String icons(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.imgLightOne, R.id.imgLightTwo, R.id.imgLightThree}) {
            int res = resId((ImageView) a.findViewById(id));
            // '1' for define_open, '0' for define_close, and '?' for any other drawable, so a
            // screen that has not drawn its lights fails the comparison.
            s.append(res == R.drawable.define_open ? '1' : res == R.drawable.define_close ? '0' : '?');
        }
        return s.toString();
    }

    private static int resId(ImageView v) {
        // Robolectric's shadow keeps the resource id the drawable was created from, which tells
        // the open icon from the closed one.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void saveCommand(String data) {
        new CommandInfoDao(RuntimeEnvironment.getApplication()).closeDb(); // creates the table
        // The row goes into CommandInfo in files/device.db with plain SQL, tied to MAC, so the
        // console lists it on open.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getFilesDir() + "/device.db", null);
        db.execSQL("insert into CommandInfo (CmdName, CmdMac, CmdData) values (?, ?, ?)",
                new Object[]{"我的指令", MAC, data});
        db.close();
    }

    private static void saveRule(String listen, String send) {
        CmdListenerInfoDao dao = new CmdListenerInfoDao(RuntimeEnvironment.getApplication());
        // A rule stored as open, with listen and send data as given.
        dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", "规则", listen, send));
        dao.closeDb();
    }
}
