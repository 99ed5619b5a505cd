/*
 * Feeds hand-built cloud frames into GlinkTcpService.onMessageReceived and reads back the
 * broadcasts the service sends. frame() lays out a header, type, two-byte total length, two zero
 * bytes, body and a one-byte sum checksum. receive() wraps each packet in an upstream event, so a
 * test can split one frame across packets or join two frames into one. sent() reduces the
 * broadcasts recorded on the application to comparable strings.
 */
package com.example.Study.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.Study.BaseVolume;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How GlinkTcpService cuts the cloud's TCP stream into frames. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private static final String MAC = "ACCF23000001";
    private GlinkTcpService service;
    private Channel channel;

    @Before
    public void setUp() {
        // Only create() runs: onCreate is done, no start command is sent, and frames are handed in
        // directly.
        service = Robolectric.buildService(GlinkTcpService.class).create().get();
        // The local channel only gives each event a source.
        channel = new DefaultLocalClientChannelFactory().newChannel(Channels.pipeline(new SimpleChannelHandler()));
    }

    /** "gicisky", type, total length, 00 00, body, checksum */
    private static byte[] frame(int type, String body) {
        // The length counts every byte: 7 header, 1 type, 2 length, 2 zero, body, 1 checksum; MAC
        // plus "cc0100dd" is a 10-byte body, so 23, written "0017".
        String len = String.format("%04x", 7 + 1 + 2 + 2 + body.length() / 2 + 1);
        byte[] f = BaseVolume.hexStringToBytes(BaseVolume.toHexString("gicisky"),
                String.format("%02x", type), len, "0000", body, "00");
        // The checksum is the low byte of the sum of all preceding bytes; the cast keeps only the
        // low eight bits.
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    private void receive(byte[]... packets) {
        for (byte[] p : packets) {
            service.onMessageReceived(new UpstreamMessageEvent(channel, ChannelBuffers.wrappedBuffer(p), null));
        }
    }

    /** The broadcasts sent so far, as "action MAC extra". */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().equals("DEVICE_STATUS")) {
                // A missing status extra shows as -1.
                out.add("DEVICE_STATUS " + i.getStringExtra("DEVICE_MAC") + " " + i.getIntExtra("DEVICE_STATUS", -1));
            } else if (i.getAction().equals("BUNDLE_KEY_RECEIVER_DATA_WAN")) {
                out.add("DATA " + i.getStringExtra("DATA_MACADRESS_RECEIVER"));
            }
        }
        return out;
    }

    @Test
    public void splitFrameIsJoinedAndJoinedFramesAreBothHandled() {
        byte[] data = frame(4, MAC + "cc0100dd");
        // The first packet is 5 bytes, shorter than the 7-byte header, so the service must hold it
        // until the rest arrives and then broadcast once.
        receive(BaseVolume.subBytes(data, 0, 5), BaseVolume.subBytes(data, 5, data.length - 5));
        assertEquals(List.of("DATA " + MAC), sent());

        byte[] status = frame(6, MAC + "01");
        byte[] both = new byte[status.length + data.length];
        System.arraycopy(status, 0, both, 0, status.length);
        System.arraycopy(data, 0, both, status.length, data.length);
        // The status frame comes first in the buffer, so its two broadcasts precede the data
        // frame's.
        receive(both);
        // a server frame is also handed on as data from "MQW"
        assertEquals(List.of("DATA " + MAC, "DEVICE_STATUS " + MAC + " 1", "DATA MQW", "DATA " + MAC), sent());
    }

    @Test
    public void frameWithWrongLengthIsDroppedAndTheNextFrameStillWorks() {
        byte[] bad = frame(6, MAC + "01");
        // Bytes 8 and 9 hold the length, so byte 9 is its low byte.
        bad[9] = 5; // says 5 bytes, has 19
        receive(bad, frame(6, MAC + "02"));
        // Only the second frame's status 2 and its MQW data appear.
        assertEquals(List.of("DEVICE_STATUS " + MAC + " 2", "DATA MQW"), sent());
    }
}
