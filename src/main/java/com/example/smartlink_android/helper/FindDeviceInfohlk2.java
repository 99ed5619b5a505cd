/*
 * Finds devices on the current Wi-Fi network by broadcasting an empty UDP datagram to port 988 of
 * the subnet's broadcast address, then reading replies on a background thread. startFindCommand
 * stores the Context that getUDPIP needs to read the DHCP data. Each reply is parsed by
 * getDeviceMac, and any non-empty MAC is posted to the caller's Handler. Listening stops when a
 * receive times out or throws another IOException.
 */
package com.example.smartlink_android.helper;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class FindDeviceInfohlk2 {

    private final int    DEFAULT_PORT = 988;
    private static final int    MAX_DATA_PACKET_LENGTH = 40;
    private       byte[] buffer  = new byte[MAX_DATA_PACKET_LENGTH];
    /**
     * Created on the first call and kept, so later calls reuse the same socket.
     */
    private DatagramSocket udpSocket;

    private Context con;

    public FindDeviceInfohlk2() {

    }

    public void startFindCommand(Context con,final Handler handler) {
        this.con = con;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Computed from the current DHCP data each time a search starts.
                String HOST = getUDPIP();
                if (HOST == null) {
                    return;
                }
                try {
                    if (udpSocket == null) {
                        udpSocket = new DatagramSocket();

                    }
                    InetAddress addr = InetAddress.getByName(HOST);
                    byte[] buffer = "".getBytes("utf8");
                    DatagramPacket udpPacket = new DatagramPacket(buffer, buffer.length, addr, DEFAULT_PORT);
                    udpSocket.send(udpPacket);

                    String strReceiveString = null;
                    String strReceiveIp = null;
                    while (true) {
                        byte[] message = new byte[1024];
                        DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
                        // Each receive waits at most 5000 ms; the resulting SocketTimeoutException
                        // is an IOException, so the catch below ends the search.
                        udpSocket.setSoTimeout(5000);
                        udpSocket.receive(datagramPacket);
                        // Decoded with the platform default charset, using only the bytes actually
                        // received.
                        strReceiveString = new String(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength());
                        strReceiveIp = datagramPacket.getAddress().getHostAddress();
                        Log.e("FindDeviceIP", "" + strReceiveString + "+" + strReceiveIp);
                        String mac = getDeviceMac(strReceiveString);
                        if(!mac.equals("")){
                            Log.e("FindDeviceIP", "" + mac);
                            Bundle bundle = new Bundle();
                            // The caller reads the MAC from a Bundle under this key, in a message
                            // whose what is -123654.
                            bundle.putSerializable("DEVIEC_MAC", mac);

                            //定义所要通知主线程更新界面的消息对象
                            Message msg = new Message();
                            msg.what = -123654;
                            msg.obj = bundle;
                            //向主线程发送用于更新界面的消息
                            handler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public String getDeviceMac(String strReceiveString){
        // an answer is "(ip)(mac)": anything without "(" is not one
        if (strReceiveString.indexOf("(") < 0) {
            return "";
        }
        // An empty prefix means the reply starts with "(", which is the only case accepted below.
        String probe_addr = strReceiveString.substring(0, strReceiveString.indexOf("("));
        String device_Mac = strReceiveString.substring(strReceiveString.lastIndexOf("(")+1 , strReceiveString.length()-1);
        if (probe_addr.equals("") && strReceiveString.indexOf(")") > 0) {
            // received device information
            String macAddress = strReceiveString.substring(strReceiveString.lastIndexOf("(")+1 , strReceiveString.lastIndexOf(")") );
            return macAddress.replace(":", "");
        }
        return "";
    }

    /**
     * get the broadcast ip of the current wifi network
     *
     * @return String
     */
    private String getUDPIP() {
        WifiManager wifiManager = (WifiManager) this.con.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();

        int broadcastIp = (dhcpinfo.ipAddress & dhcpinfo.netmask) | ~dhcpinfo.netmask;

        return intToIp(broadcastIp);
    }

    private String intToIp(int paramInt) {
        // DhcpInfo ints hold the first octet in the low byte, so 0xFF01A8C0 prints as
        // 192.168.1.255.
        return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "." + (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
    }
}
