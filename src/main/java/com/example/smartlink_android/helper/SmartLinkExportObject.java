package com.example.smartlink_android.helper;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 一键配置: sends "SMARTLINK&<ssid>&<pwd>" to the Wi-Fi broadcast address, UDP port 49999, every
 * 500 ms, until closeConnection() or until 60 s have passed (then the handler gets -654123, 配置结束).
 */
public class SmartLinkExportObject {

    private static final int  DEFAULT_PORT  = 49999;
    private static final long SEND_INTERVAL = 500;
    /**
     * 60 s at one send per 500 ms is about 120 sends.
     */
    private static final long SEND_TIMEOUT  = 60 * 1000;

    private Context con;
    /** the thread of the current run; null when nothing is sent */
    private Thread sendThread;

    public SmartLinkExportObject(Context con) {
        this.con = con;
    }

    public synchronized void connectWithSSID(final String ssid, final String pwd, final Handler handler) {
        // A new call ends any earlier run; that run's endRun() then returns false, so it sends no
        // -654123.
        closeConnection();
        sendThread = new Thread(new Runnable() {

            @Override
            public void run() {
                DatagramSocket udpSocket = null;
                try {
                    String HOST = getUDPIP();
                    // Without DHCP info nothing is sent, but the finally block still sends
                    // -654123.
                    if (HOST == null) {
                        return;
                    }
                    udpSocket = new DatagramSocket();
                    udpSocket.setBroadcast(true);
                    InetAddress addr = InetAddress.getByName(HOST);
                    byte[] buffer = ("SMARTLINK&" + ssid + "&" + pwd).getBytes("UTF-8");
                    DatagramPacket udpPacket = new DatagramPacket(buffer, buffer.length, addr, DEFAULT_PORT);
                    long endTime = SystemClock.elapsedRealtime() + SEND_TIMEOUT;
                    // isRunning() is checked each round, so a run stops even when the interrupt
                    // lands outside sleep().
                    while (isRunning() && SystemClock.elapsedRealtime() < endTime) {
                        try {
                            udpSocket.send(udpPacket);
                        } catch (IOException e) {
                            Log.e("SmartLink", "send: " + e);
                        }
                        Thread.sleep(SEND_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    // closeConnection() woke the thread
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (udpSocket != null) {
                        udpSocket.close();
                    }
                    // 配置结束, unless closeConnection() stopped this run
                    if (endRun()) {
                        Message msg = new Message();
                        msg.what = -654123;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
        sendThread.start();
    }

    /** stops sending; nothing happens when nothing is sent */
    public synchronized void closeConnection() {
        if (sendThread != null) {
            // interrupt() ends the sleep; clearing sendThread makes isRunning() and endRun() false
            // for that thread.
            sendThread.interrupt();
            sendThread = null;
        }
    }

    private synchronized boolean isRunning() {
        return sendThread == Thread.currentThread();
    }

    /** ends the run of the calling thread; false if closeConnection() had already ended it */
    private synchronized boolean endRun() {
        if (sendThread != Thread.currentThread()) {
            return false;
        }
        sendThread = null;
        return true;
    }

    /**
     * get the broadcast ip of the current wifi network
     *
     * @return String
     */
    private String getUDPIP() {
        WifiManager wifiManager = (WifiManager) this.con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
        if (dhcpinfo == null) {
            return null;
        }

        int broadcastIp = (dhcpinfo.ipAddress & dhcpinfo.netmask) | ~dhcpinfo.netmask;

        return intToIp(broadcastIp);
    }

    private String intToIp(int paramInt) {
        // The lowest byte is the first octet, the order DhcpInfo uses; 0x0100007f reads as
        // 127.0.0.1.
        return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "." + (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
    }
}
