/*
 * Acts as the application object and as the network listener, turning each connection event into a
 * broadcast. onCreate records the first instance for getInstance and starts the speech SDK with
 * the app id from resources. Open, close, server-init and text-message callbacks each send an
 * Intent restricted to this package, so only its receivers get them, matched by action name. The
 * close and text callbacks add extras carrying a timestamped message, the payload and the device
 * MAC. The login and hex-message callbacks do nothing.
 */
package com.example.Study;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.example.Study.interFace.GlinkNetListener;
import com.example.gicisky.HLKStudy.R;
import com.iflytek.cloud.SpeechUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BaseApplication extends Application implements GlinkNetListener {
    /**
     * This stays null until onCreate runs, and getInstance returns whatever it holds, so a caller
     * that runs earlier gets null.
     */
    private static BaseApplication mInstance = null;
    private HashMap<String, String> appDowningList = new HashMap<String, String>();

    @Override
    public void onCreate() {
        //初始化变量
        if (mInstance == null) {
            mInstance = this;
        }
        super.onCreate();
        Log.e("初始化", "开始初始化");

        // 科大讯飞语音SDK
        SpeechUtility.createUtility(this, "appid" + "=" + getString(R.string.app_id));
    }


    public static BaseApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onOpen() {
        Intent intent = new Intent("SOCKET_ON_CONNECTED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onLogin(int loginCode, String reason) {
    }

    @Override
    public void onClose(int CloseCode, String reason) {
        // The extra combines the current time, a connection-failed label and the reason, then ends
        // with CRLF so that several messages can be appended as separate lines.
        String msg = getTime() + " ：" + "连接失败" + reason + "\r\n";
        Intent intent = new Intent("SOCKET_ON_COLSED");
        intent.setPackage(getPackageName());
        intent.putExtra("msgStr", msg);
        sendBroadcast(intent);
        // socket 断开
    }

    /***
     * 获取当前时间
     */
    private String getTime() {
        // Here kk gives hours from 1 to 24 and SS gives the milliseconds padded to at least two
        // digits, so 00:05:07.042 formats as "24:05:07 42".
        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm:ss SS");
        return sdf.format(new Date());
    }

    @Override
    public void onTextMessageByWan(String data, String DeviceMac) {
        // Spaces are removed from WAN data both in the log and in the broadcast extra, while the
        // LAN path below forwards its data unchanged.
        Log.e("BaseApplication", "收到远程数据：" + data.replace(" ","") + "，" + "DeviceMac：" + DeviceMac);
        Intent intent = new Intent("BROADCAST_RECVPIPE_STRING_WAN");
        intent.setPackage(getPackageName());
        intent.putExtra("result_data", data.replace(" ",""));
        intent.putExtra("result_mac", DeviceMac);
        sendBroadcast(intent);
    }

    @Override
    public void onTextMessageByLan(String data, String DeviceMac) {
        Intent intent = new Intent("BROADCAST_RECVPIPE_STRING_LAN");
        intent.setPackage(getPackageName());
        intent.putExtra("result_data", data);
        intent.putExtra("result_mac", DeviceMac);
        sendBroadcast(intent);
    }

    @Override
    public void onHexMessageByWan(byte[] bytes, String DeviceMac) {

    }

    @Override
    public void onHexMessageByLan(byte[] bytes, String DeviceMac) {

    }

    @Override
    public void onInitServer() {
        Intent intent = new Intent("INIT_SERVER_RESULT");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
