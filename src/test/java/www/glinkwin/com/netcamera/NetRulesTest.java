/*
 * Checks Net's helpers and state against hand-made buffers. It covers four-byte integers read in
 * both byte orders and the alarm list parsed from a received packet. It also writes CamInfo to a
 * 256-byte configuration buffer and reads it back. Alarm results land in Net's static fields, so
 * each ProcessAlarmList call replaces what the previous one left. CamInfo is an inner class,
 * created through the Net instance.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** What the camera's datagrams and configuration buffer are read and written as. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    /**
     * Each int keeps its low eight bits, so 0xC8 becomes -56, which tests that bytes are read
     * unsigned.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /**
     * Writes v most significant byte first, four bytes from at.
     */
    private static void putBigEndian(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    @Test
    public void intsAreReadLittleOrBigEndianWithUnsignedBytes() {
        byte[] b = bytes(9, 0x78, 0x56, 0x34, 0x12, 0xC8);
        // byteArrayToInt reads little-endian: 78 56 34 12 from index 1 give 0x12345678; the Rev
        // form reads them big-endian as 0x78563412.
        assertEquals(0x12345678, Net.byteArrayToInt(b, 1));
        assertEquals(0x78563412, Net.byteArrayToIntRev(b, 1));
        // From index 2, 0xC8 becomes the top byte; the lower bytes stay exact, so each byte is
        // masked rather than sign-extended.
        assertEquals(0xC8123456, Net.byteArrayToInt(b, 2));
        assertEquals(0x563412C8, Net.byteArrayToIntRev(b, 2));
        assertEquals(200, Net.byteArrayToInt(bytes(0xC8, 0, 0, 0), 0));
        assertEquals(200, Net.byteArrayToIntRev(bytes(0, 0, 0, 0xC8), 0));
        assertEquals(-1, Net.byteArrayToInt(bytes(0xff, 0xff, 0xff, 0xff), 0));
    }

    @Test
    public void alarmListKeepsPositiveTimesSortedAndRecounts() {
        Net net = Net.getInstance();
        byte[] packet = new byte[768]; // as Net.run receives it: the list starts at byte 8
        // Entries are 16 bytes apart, each beginning with a big-endian time; slots 0, 2, 3 and 31
        // are filled.
        putBigEndian(packet, 8, 1700000000);
        putBigEndian(packet, 8 + 2 * 16, -5);
        putBigEndian(packet, 8 + 3 * 16, 1600000000);
        putBigEndian(packet, 8 + 31 * 16, 1650000000);
        net.ProcessAlarmList(packet, 8);
        // The -5 in slot 2 is dropped and empty slots are skipped, leaving 3; slot 31 shows the
        // list spans 32 entries.
        assertEquals(3, Net.alarmCnt);
        // Times come out ascending, whatever their slot order.
        assertEquals(1600000000, Net.alarmListIntArray[0][0]);
        assertEquals(1650000000, Net.alarmListIntArray[1][0]);
        assertEquals(1700000000, Net.alarmListIntArray[2][0]);
        // Formatted in the JVM's default zone with four spaces between date and time.
        String shown = DateTimeFormatter.ofPattern("yyyy-MM-dd    HH:mm:ss")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(1700000000L));
        assertEquals(shown, Net.alarmListStrArray[2]);

        net.ProcessAlarmList(new byte[768], 8);
        assertEquals(0, Net.alarmCnt);
    }

    private static Net.CamInfo sample() {
        // CamInfo is an inner class, so it needs an enclosing Net.
        Net.CamInfo c = Net.getInstance().new CamInfo();
        c.ssid = "MyWifi";
        c.key = "secret12";
        c.keyFormat = "1";
        c.keyIdx = "0";
        c.encry = "4";
        c.dhcp = "1";
        c.ip = "192.168.1.200";
        c.mask = "255.255.255.0";
        c.gateway = "192.168.1.1";
        c.dns = "8.8.8.8";
        c.cid = "Z0VYUWE39I0003K2";
        c.pwd = "12345678";
        c.srvIp = "203.0.113.10";
        c.srvURL = "cam.example.org";
        return c;
    }

    @Test
    public void camInfoRoundTripsThroughTheConfigBuffer() throws Exception {
        Net.CamInfo in = sample();
        // A non-ASCII SSID makes the round trip cover multi-byte characters.
        in.ssid = "家里的Wifi";
        byte[] buf = new byte[256];
        assertTrue(in.classMemberToByteArray(buf));
        Net.CamInfo out = Net.getInstance().new CamInfo();
        assertTrue(out.byteArrayToClassMember(buf));
        String[][] pairs = {{in.ssid, out.ssid}, {in.key, out.key}, {in.encry, out.encry},
                {in.dhcp, out.dhcp}, {in.ip, out.ip}, {in.mask, out.mask}, {in.gateway, out.gateway},
                {in.dns, out.dns}, {in.cid, out.cid}, {in.pwd, out.pwd}, {in.srvIp, out.srvIp},
                {in.srvURL, out.srvURL}};
        for (String[] p : pairs) {
            assertEquals(p[0], p[1]);
        }
    }

    @Test
    public void camInfoRefusesBadFieldsAndTrimsWhatItReads() throws Exception {
        Net.CamInfo c = sample();
        byte[] buf = new byte[256];
        // The sample has a 16-character cid and an 8-character password; an 8-character cid, a
        // 7-character password or this long URL each make the write return false.
        c.cid = "SHORTCID";
        assertFalse(c.classMemberToByteArray(buf));
        c = sample();
        c.pwd = "1234567";
        assertFalse(c.classMemberToByteArray(buf));
        c = sample();
        c.srvURL = "http://a-long-server-name.example/";
        assertFalse(c.classMemberToByteArray(buf));

        assertTrue(sample().classMemberToByteArray(buf));
        // The SSID starts at byte 2, so "MyWifi" fills bytes 2 to 7 and the zero at byte 8 ends
        // it.
        buf[1] = 7; // the SSID length counts a trailing zero
        buf[8] = 0;
        // Offset 66 + 3 is the key's first byte, so index 6 is the '1' of "secret12".
        buf[66 + 3 + 6] = 7; // a control byte cuts the key
        buf[167 + 3] = 9; // any other control byte drops the password
        Net.CamInfo out = Net.getInstance().new CamInfo();
        assertTrue(out.byteArrayToClassMember(buf));
        assertEquals("MyWifi", out.ssid);
        assertEquals("secret", out.key);
        assertEquals("", out.pwd);

        // A length byte of 65 is refused.
        buf[1] = 65;
        assertFalse(out.byteArrayToClassMember(buf));
        buf[1] = 6;
        // A 190-byte buffer is refused even with a valid length byte.
        assertFalse(out.byteArrayToClassMember(java.util.Arrays.copyOf(buf, 190)));
    }
}
