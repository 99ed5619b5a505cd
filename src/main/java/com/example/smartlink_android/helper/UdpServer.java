/*
 * Runs on a thread the caller supplies. It binds the port with address reuse and waits for
 * datagrams in half-second slices. Every matching datagram posts its own message, so repeated
 * answers produce repeated messages. Both flags are volatile because the threads that stop and
 * poll the server differ from the thread running run().
 */
package com.example.smartlink_android.helper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Listens on UDP port 49998 for a module's "SMARTLINK_OK..." answer and then sends the handler
 * 666888 (配置成功). setUdpLife(false) ends it; getLifeMsg() is true until run() has ended.
 */
public class UdpServer implements Runnable {

    private static final int DEFAULT_PORT = 49998;

    private Handler handler;
    private volatile boolean udpLife = true;
    private volatile boolean lifeMsg = true;

    public UdpServer(Handler handler) {
        this.handler = handler;
    }

    public void setUdpLife(boolean udpLife) {
        this.udpLife = udpLife;
    }

    public boolean getLifeMsg() {
        return lifeMsg;
    }

    @Override
    public void run() {
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket(null);
            // Address reuse must be set before bind(), which is why the socket is created unbound
            // with a null address; the port can then be bound again by a later run.
            udpSocket.setReuseAddress(true);
            udpSocket.bind(new InetSocketAddress(DEFAULT_PORT));
            // a short timeout so that setUdpLife(false) is noticed
            udpSocket.setSoTimeout(500);
            // One 1024-byte buffer is reused for every packet, so longer datagrams are cut to 1024
            // bytes; creating a new DatagramPacket on each pass resets the length.
            byte[] message = new byte[1024];
            while (udpLife) {
                DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
                try {
                    udpSocket.receive(datagramPacket);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String strReceiveString = new String(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength(), "UTF-8");
                Log.e("UdpServer", strReceiveString + "+" + datagramPacket.getAddress().getHostAddress());
                if (strReceiveString.startsWith("SMARTLINK_OK")) {
                    // 配置成功
                    Message msg = new Message();
                    msg.what = 666888;
                    handler.sendMessage(msg);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (udpSocket != null) {
                udpSocket.close();
            }
            // This is set in finally, so the flag turns false even when bind fails, and a caller
            // polling getLifeMsg() stops waiting.
            lifeMsg = false;
        }
    }
}
