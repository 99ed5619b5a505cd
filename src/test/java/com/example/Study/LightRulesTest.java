/*
 * Sends module uploads to the light panel and the console as WAN broadcasts, then reads back the
 * light icons and the console log. No service is bound, so whatever the screens send in answer
 * goes nowhere and only their reaction on screen is checked. Each upload idles the main looper, so
 * receivers have run before the assertions. The light tests check that frames are joined across
 * and within broadcasts and that some groups and frames change nothing. The console test checks
 * which stored rules answer an upload.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.service.GlinkAgent;
import com.example.gicisky.HLKStudy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the light panel and the console make of a module's uploads (the WAN broadcast). */
@RunWith(RobolectricTestRunner.class)
public class LightRulesTest {
    private static final String MAC = "ACCF23A1B2C3";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        GlinkAgent.init(app); // no service bound: what the screens send goes nowhere
    }

    @Test
    public void lightFramesAreJoinedAcrossAndWithinBroadcasts() {
        Activity light = open(ControlLightActivity.class);
        upload("CC01000100FF0100FF01"); // light one on, first half
        assertEquals("000", icons(light));
        // The second half finishes the frame begun by the previous broadcast, and only then does
        // light one turn on.
        upload("00FFFFFFFFFFFF6400DD");
        assertEquals("100", icons(light));
        // One broadcast carrying two whole frames updates both lights.
        upload("CC01010100FF0100FF0100FFFFFFFFFFFF6400DD" + "CC01020100FF0100FF0100FFFFFFFFFFFF6400DD");
        assertEquals("111", icons(light));
        upload("CC01000101FF0100FF0100FFFFFFFFFFFF6400DD" + "CC01010101FF01"); // one off, half of two off
        assertEquals("011", icons(light));
        upload("00FF0100FFFFFFFFFFFF6400DD");
        assertEquals("001", icons(light));
        // Bytes that never complete a frame are dropped, so the next full frame still applies.
        upload("0102DD" + "CC0100DD"); // stray bytes and a cut frame before the next one
        upload("CC01000100FF0100FF0100FFFFFFFFFFFF6400DD");
        assertEquals("101", icons(light));
    }

    @Test
    public void lightGroupsStartingFFAreLeftAlone() {
        Activity light = open(ControlLightActivity.class);
        upload("CC01000100010100020100FFFFFFFFFFFF6400DD");
        assertEquals("111", icons(light));
        // The first group starts with FF, so light one keeps its earlier state while the other two
        // change.
        upload("CC01FF0101010101020100FFFFFFFFFFFF6400DD"); // one left alone, two off, three on
        assertEquals("101", icons(light));
        upload("CC01000101FF0101FF0101FFFFFFFFFFFF6400DD"); // only one, off
        assertEquals("001", icons(light));
        upload("CC02000100010100020100FFFFFFFFFFFF6400DD"); // not a light state frame
        assertEquals("001", icons(light));
    }

    @Test
    public void consoleAnswersUploadsMatchingOpenRulesIgnoringSpacesAndCase() {
        CmdListenerInfoDao dao = new CmdListenerInfoDao(app);
        dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", "开", "aabb01", "0A0B"));
        dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_CLOSE", "关", "CCDD02", "0C0D"));
        dao.closeDb();
        Activity console = open(ControlDeviceActivity.class);
        TextView log = console.findViewById(R.id.tvInfo);
        String sent = console.getString(R.string.fasong);
        // Spaces and case in the upload are ignored when it is matched against the open rule's
        // "aabb01".
        upload("AA BB 01");
        assertTrue(log.getText().toString().contains(sent + "0A0B"));
        upload("CCDD02"); // its rule is off
        upload("AABB0102"); // longer than the rule's data
        String text = log.getText().toString();
        assertFalse(text.contains(sent + "0C0D"));
        // The first and last index being equal means 0A0B was sent exactly once, so the longer
        // upload matched no rule.
        assertEquals(text.indexOf(sent + "0A0B"), text.lastIndexOf(sent + "0A0B"));
    }

    private Activity open(Class<? extends Activity> screen) {
        // Both screens read the device from the "device" extra, the same one the device list
        // passes on.
        Intent intent = new Intent(app, screen)
                .putExtra("device", new DeviceInfoCache("", "设备", "888888", MAC, "TYPE_DEFAULT"));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void upload(String data) {
        // The package is set so the broadcast reaches the app's receivers; the data and MAC go in
        // the extras the screens read.
        app.sendBroadcast(new Intent("BROADCAST_RECVPIPE_STRING_WAN").setPackage(app.getPackageName())
                .putExtra("result_data", data).putExtra("result_mac", MAC));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String icons(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.imgLightOne, R.id.imgLightTwo, R.id.imgLightThree}) {
            ImageView v = a.findViewById(id);
            int res = shadowOf(v.getDrawable()).getCreatedFromResId();
            // Each light's tag must be Boolean true exactly when it shows the open icon, so the
            // stored state and the picture cannot disagree.
            assertEquals(res == R.drawable.define_open, v.getTag());
            s.append(res == R.drawable.define_open ? '1' : res == R.drawable.define_close ? '0' : '?');
        }
        return s.toString();
    }
}
