package com.example.Study;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BaseVolume's hex and checksum rules, on the cloud frames GlinkTcpService builds and parses. */
public class RulesTest {
    /**
     * Hex of "gicisky" in lower case, the header every cloud frame starts with.
     */
    private static final String GICISKY = "67696369736b79";

    @Test
    public void hexTextsAreTheOnesTheFrameCodeMatches() {
        assertEquals(GICISKY, BaseVolume.toHexString("gicisky"));
        // joined parts, either case; the parsers look for the lower-case header
        byte[] frame = BaseVolume.hexStringToBytes("67696369736B79", "02", "0010", "0000", "616263");
        // 7 header bytes, 1 type, 2 length, 2 zero bytes and 3 user bytes make 15.
        assertEquals(15, frame.length);
        // Upper-case input comes back in lower case, so the parsers can match GICISKY.
        assertEquals(GICISKY + "020010" + "0000616263", BaseVolume.bytesToHexString(frame));
        // the module's answers as the console shows and ControlLightActivity matches them
        assertEquals("CC 01 0A DD", BaseVolume.getHexBinString(new byte[]{(byte) 0xcc, 1, 10, (byte) 0xdd}));
    }

    /**
     * The heartbeat bytes add up to 1067 = 0x42B, giving "2b". The login bytes add up to 3108 =
     * 0xC24, giving "24". 0xFF + 6 = 0x105 gives "05".
     */
    @Test
    public void checksumIsTheLowByteOfTheSumInTwoDigits() {
        // heartbeat of user "abc" as GlinkTcpService sends it
        assertEquals("2b", BaseVolume.getCheck(BaseVolume.hexStringToBytes(GICISKY, "02", "0010", "00", "00", "616263")));
        // its login: the sum also counts eight 0xFF bytes
        assertEquals("24", BaseVolume.getCheck(BaseVolume.hexStringToBytes(
                GICISKY, "01", "0011", "00", "00", "01", "616263", "FFFFFFFFFFFFFFFF")));
        // below 0x10 it must still be two digits, or the frame's bytes would shift
        assertEquals("05", BaseVolume.getCheck(new byte[]{(byte) 0xff, 6}));
    }

    @Test
    public void deviceDataFramePayloadIsCutAsTheParsersCutIt() {
        // 04 frame: header, type, length 39, 00 00, MAC, the module's 20-byte light state, checksum
        String payload = "cc01000100010101020101ffffffffffff6400dd";
        // 18 bytes come before the payload: header 7, type 1, length 2, zero 2 and MAC 6. The
        // 20-byte payload and a 1-byte checksum make 39 = 0x27.
        String head = GICISKY + "04" + "0027" + "0000" + "a1b2c3d4e5f6";
        byte[] frame = BaseVolume.hexStringToBytes(head, payload,
                BaseVolume.getCheck(BaseVolume.hexStringToBytes(head, payload)));
        assertEquals(39, frame.length);
        // The MAC starts at byte 12, right after header, type, length and the zero bytes.
        assertEquals("A1B2C3D4E5F6", BaseVolume.bytesToHexString(BaseVolume.subBytes(frame, 12, 6)).toUpperCase());
        // The payload runs from byte 18 to one before the last: 39 - 18 - 1 = 20 bytes.
        byte[] data = BaseVolume.subBytes(frame, 18, frame.length - 18 - 1);
        assertArrayEquals(BaseVolume.hexStringToBytes(payload), data);
        // The checksum is the last byte, index 38.
        assertEquals("f3", BaseVolume.bytesToHexString(BaseVolume.subBytes(frame, 38, 1)));
    }
}
