/*
 * Keeps a TCP link to a server through ChatClient, builds the login, heartbeat and device-command
 * frames it sends, and rebuilds incoming byte streams into whole frames. Each complete frame goes
 * through respondData and dataAnalysis. A login reply starts the heartbeat schedule, a status
 * frame becomes a log row and a DEVICE_STATUS broadcast, and a bind notice starts an HTTP lookup
 * that reports back through mHandler. Clients bind to ServiceImpl, whose account and device calls
 * go through HttpUtl with the token that mHandler stores; doConnect does nothing until
 * startTcpConnect has set its flag. The connectivity receiver and exceptionCaught both call
 * doConnect to reconnect, and connectionHandler reacts to the WebSocket connection that start()
 * creates.
 */
package com.example.Study.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.example.Study.BaseVolume;
import com.example.Study.NetworkUtils;
import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.LogInfoCache;
import com.example.Study.http.HttpUtl;
import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.GlinkNetListener;
import com.example.Study.interFace.IGlinkTcpFacade;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.interFace.UpdatePwdDeviceListener;
import com.example.Study.netty.ChatClient;
import com.example.Study.udpTest.BusinessOperate;
import com.example.Study.udpTest.SocketThreadManager;
import com.example.Study.webSocket.WebSocket;
import com.example.Study.webSocket.WebSocketConnection;
import com.example.gicisky.HLKStudy.R;

import java.net.SocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.json.JSONObject;

/**
 * The ChatClient.MessageListener callbacks (onMessageReceived, channelConnected, exceptionCaught,
 * channelDisconnected, writeComplete) are where the TCP path enters this service.
 */
public class GlinkTcpService extends Service implements ChatClient.MessageListener {
	private BusinessOperate businessOperate;
	/**
	 * Starts true, is set true on channelConnected and false on exceptionCaught or when the
	 * network drops; the network receiver reconnects only while it is false, so a network-up
	 * broadcast before any failure does not connect.
	 */
	public static boolean IS_CONNECTION = true;
	private ChatClient chatClient;
	private SocketAddress desIpAddress = null;// 目标Ip
	/**
	 * Gate for doConnect: set only by startTcpConnect and cleared by stopTcpConnect, so automatic
	 * reconnects stop after a stop request.
	 */
	private boolean isStartConnection = false;// 是否已开始连接
	/**
	 * Set by mHandler case 3 and cleared by stopTcpConnect; getIMEI hex-encodes it into every
	 * login and heartbeat frame, and dataAnalysis uses its length to find the heartbeat-interval
	 * byte.
	 */
	public static String strLoginUser = "";// 当前用户名
	/**
	 * Holds "0" until mHandler case 3 stores a token; every authenticated HttpUtl call and each
	 * sendMsg message carries its current value.
	 */
	private String httpAuthtoken = "0";
	private WebSocketConnection wsC;
	private WebSocket.ConnectionHandler connectionHandler = new WebSocket.ConnectionHandler() {
		@Override
		public void onOpen() {
			// The login frame is written to chatClient, which is where sendHextOrTextMessage sends
			// all frames.
			sendHextOrTextMessage(111);
		}

		@Override
		public void onTextMessage(String payload, String macAddress) {
		}

		@Override
		public void onHexTextMessage(byte[] data, String macAddress) {
			// "MQW" tags a frame from the server itself; any other tag is a device MAC, and device
			// payloads are shown with getHexBinString instead of bytesToHexString.
			if (macAddress.equalsIgnoreCase("MQW")) {
				if (data == null || data.length < 8) {
					return;
				}
				dataAnalysis(data);
				// Byte 7 is the command code; heartbeat replies are broadcast only while
				// isHeartShow is on, while every other server frame is broadcast.
				if (data[7] == HEART_BEAT) {
					String receiverLogData = BaseVolume.bytesToHexString(data);
					if (isHeartShow) {// 判断是否显示心跳数据
						Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
						intent.putExtra("DATA_CONTENT_RECEIVER",
								receiverLogData);
						intent.putExtra("DATA_MACADRESS_RECEIVER",
								macAddress);
						sendBroadcast(intent);
					}
				} else {
					String receiverLogData = BaseVolume.bytesToHexString(data);
					Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
					intent.putExtra("DATA_CONTENT_RECEIVER",
							receiverLogData);
					intent.putExtra("DATA_MACADRESS_RECEIVER",
							macAddress);
					sendBroadcast(intent);
				}
			} else {
				String receiverLogData = BaseVolume.getHexBinString(data);
				Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
				intent.putExtra("DATA_CONTENT_RECEIVER",
						receiverLogData);
				intent.putExtra("DATA_MACADRESS_RECEIVER", macAddress);
				sendBroadcast(intent);
			}
		}

		@Override
		public void onBinaryMessage(byte[] payload) {
		}

		@Override
		public void onClose(int code, String reason) {
			Log.e(TAG, "Socket关闭！code：" + code + "reason：" + reason);
			// The heartbeat chain is cancelled before the close is broadcast, so it posts no
			// further heartbeat frames.
			StopHeartSend();
			Intent intent = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
			intent.putExtra("DATA_ERROR_CODE", code);
			intent.putExtra("DATA_ERROR_REASON", reason);
			sendBroadcast(intent);
			isHeart = false;
			// Reconnect policy by reason text: a timeout gives no reconnect, a ConnectException
			// schedules ReConnection after 30000 ms, and any other reason, including null,
			// reconnects at once.
			if (reason != null
					&& reason.indexOf("java.net.SocketTimeoutException") != -1) {
				// 超时关闭时不重连
			} else if (reason != null
					&& reason.indexOf("java.net.ConnectException") != -1) {// 网络异常
				// 30秒钟后重连
				mHandler.sendEmptyMessageDelayed(ReConnection, 30000);
			} else {// 网络断开
				wsC.reconnect();
			}
		}
	};
	private NotificationManager nm;
	private TelephonyManager tm;
	private PendingIntent pd;
	private Notification baseNF;
	Timer timer_close = new Timer();
	/**
	 * A msg.what code for mHandler; it shares the value 111 with the login status of
	 * sendHextOrTextMessage, but the two are never compared.
	 */
	private final int ReConnection = 111;
	private static String TAG = "GlinkTcpService";		//调试类及方法名
	private static String USER_NAME = "onLogin";		//登录消息标识
	/**
	 * Command codes are compared with byte 7 of a frame; code 4, device data relayed by the
	 * server, is handled in onMessageReceived rather than here.
	 */
	private static int LOGIN_SUCCEED = 1;				//登录成功,心跳开启代码
	private static int HEART_BEAT = 2;					//心跳包
	private static int DEVICE_BIND_REQUEST = 3;			//收到消息通知
	private static int STATUS_BEGIN_ABB = 6;			//该值与服务器确定状态
	private static int STATUS_END_ABB = 7;				//该值与服务器确定状态
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Runs on the main thread. Case 2 expects a JSONObject holding a "result" object and turns
		// it into a notification; case 3 expects a Bundle with userName and strToken.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				Toast.makeText(GlinkTcpService.this, "数据请求异常！",
						Toast.LENGTH_SHORT).show();
				break;
			case ReConnection:
				wsC.reconnect();
				break;
			case 2:
				JSONObject jsonReObj = (JSONObject) msg.obj;
				Toast.makeText(GlinkTcpService.this, jsonReObj.toString(), Toast.LENGTH_SHORT).show();
				JSONObject resultObj = jsonReObj.optJSONObject("result");
				String msgIDstr = resultObj.optString("msgid");
				String titleStr = resultObj.optString("title");
				String descStr = resultObj.optString("desc");
				showNotification(titleStr, "消息ID:" + msgIDstr + "消息内容："
						+ descStr);
				break;
			case 3:
				Bundle bnd = (Bundle) msg.obj;
				String userName = bnd.getString("userName");
				String strToken = bnd.getString("strToken");
				// Storing the user name changes what getIMEI returns, so every later login and
				// heartbeat frame carries this name.
				strLoginUser = userName;
				httpAuthtoken = strToken;
				break;
			}
		}
	};

	private void start() {
		wsC = new WebSocketConnection(GlinkTcpService.this, connectionHandler);
	}

	/**
	 * Each run sends one heartbeat and then schedules itself again; StartHeartSend posts the first
	 * run with no delay, so with timer 30 frames go out at 0, 30 and 60 seconds.
	 */
	Runnable runHeartSend = new Runnable() {
		@Override
		public void run() {
			sendHextOrTextMessage(222);
			mHandler.postDelayed(runHeartSend, timer * 1000);
		}
	};

	private void StartHeartSend() {
		mHandler.post(runHeartSend);
	}

	private void StopHeartSend() {
		// removeCallbacks drops the pending post of runHeartSend, which ends the self-rescheduling
		// chain.
		mHandler.removeCallbacks(runHeartSend);
	}
	
	public static boolean isHeart = false;						//心跳是否开启
	public static boolean isHeartShow = false;					//是否显示心跳数据
	/**
	 * Heartbeat interval in seconds, read from the login reply as an unsigned byte, 0 to 255.
	 */
	private int timer = 0;
	// TCP分包拼接时的长度与缓存数据
	private int lengs = -2;
	private String strOldData = "";

	/**
	 * Opens a LogInfoDao for each call, inserts one row stamped with the current local time as
	 * yyyy-MM-dd HH:mm:ss, and closes it; the database work runs on the calling thread.
	 */
	private void addLogSQL(String logDetail, String deviceID) {
		@SuppressLint("SimpleDateFormat")
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String createtime = formatter.format(curDate);
		LogInfoDao ldDao = new LogInfoDao(GlinkTcpService.this);
		LogInfoCache ldata = new LogInfoCache(logDetail, deviceID, createtime);
		ldDao.insertSingleData(ldata);
		ldDao.closeDb();
	}

	// 解析服务器返回的数据
	@SuppressLint("DefaultLocale")
	private void dataAnalysis(byte[] data) {
		// A frame shorter than 8 bytes has no command byte at index 7.
		if (data == null || data.length < 8) {
			return;
		}
		if (data[7] == LOGIN_SUCCEED) {
			Log.e(TAG, "收到登录返回：：" + BaseVolume.bytesToHexString(data));
			// The interval byte follows the 11-byte head, the name bytes and one more byte: for
			// user "abc" it is 11 + 3 + 1, which is index 15.
			int timerIndex = 11 + GlinkTcpService.strLoginUser.length() + 1;
			// At least 28 bytes are needed for the copy of bytes 12 to 27, and timerIndex must
			// fall inside the frame.
			if (data.length < 28 || timerIndex >= data.length) {
				return;
			}

			Intent intent = new Intent("BUNDLE_KEY_ONLOGIN_DATA");
			intent.putExtra("DATA_ERROR_CODE", 0);
			intent.putExtra("DATA_ERROR_REASON", "");
			byte[] byteTimer = new byte[16];
			byteTimer[0] = data[12];
			byteTimer[1] = data[13];
			byteTimer[2] = data[14];
			byteTimer[3] = data[15];
			byteTimer[4] = data[16];
			byteTimer[5] = data[17];
			byteTimer[6] = data[18];
			byteTimer[7] = data[19];
			byteTimer[8] = data[20];
			byteTimer[9] = data[21];
			byteTimer[10] = data[22];
			byteTimer[11] = data[23];
			byteTimer[12] = data[24];
			byteTimer[13] = data[25];
			byteTimer[14] = data[26];
			byteTimer[15] = data[27];
			timer = data[timerIndex];
			// Java bytes are signed, so 0xC8 reads as -56 and becomes 200 here.
			if (timer < 0) {// 数据大于127的时候读取出来的是负数
				timer += 256;
			}
			// A value of 0 leaves the heartbeat off, and isHeart keeps its current value.
			if (timer > 0) {// 0为不开启心跳
				isHeart = true;
				StartHeartSend();
			}
			addLogSQL("连接成功", "服务器");
			sendBroadcast(new Intent("BUNDLE_KEY_ONOPEN_DATA"));
		} else if (data[7] == HEART_BEAT) {
			Log.e(TAG, "收到心跳返回：：" + BaseVolume.bytesToHexString(data));
		} else if (data[7] == DEVICE_BIND_REQUEST) {
			// Bytes 12 to 15 are hex-encoded into the id handed to getMessageInfo along with the
			// token and mHandler.
			if (data.length < 16) {
				return;
			}
			byte[] byteMacAdress = new byte[4];
			byteMacAdress[0] = data[12];
			byteMacAdress[1] = data[13];
			byteMacAdress[2] = data[14];
			byteMacAdress[3] = data[15];
			String deviceMac = BaseVolume.bytesToHexString(byteMacAdress);
			HttpUtl hUtil = new HttpUtl();
			hUtil.getMessageInfo(deviceMac, httpAuthtoken, mHandler);
		} else if (data[7] == STATUS_BEGIN_ABB) {
			// A status frame carries a 6-byte MAC at 12 to 17 and the state at 18; a state of 1 is
			// logged as online and any other value as offline.
			if (data.length < 19) {
				return;
			}
			byte[] byteMacAdress = new byte[6];
			byteMacAdress[0] = data[12];
			byteMacAdress[1] = data[13];
			byteMacAdress[2] = data[14];
			byteMacAdress[3] = data[15];
			byteMacAdress[4] = data[16];
			byteMacAdress[5] = data[17];
			String deviceMac = BaseVolume.bytesToHexString(byteMacAdress)
					.toUpperCase();
			int deviceState = data[18];
			Log.e(TAG, "设备状态改变：：：：" + deviceMac + ":::::"
					+ deviceState);
			addLogSQL(deviceState == 1 ? "在线" : "离线", deviceMac);
			Intent intentDeviceStr = new Intent("DEVICE_STATUS");
			intentDeviceStr.putExtra("DEVICE_MAC", deviceMac);
			intentDeviceStr.putExtra("DEVICE_STATUS", deviceState);
			sendBroadcast(intentDeviceStr);
		} else if (data[7] == STATUS_END_ABB) {
			// Same layout as STATUS_BEGIN_ABB, but without the log line.
			if (data.length < 19) {
				return;
			}
			byte[] byteMacAdress = new byte[6];
			byteMacAdress[0] = data[12];
			byteMacAdress[1] = data[13];
			byteMacAdress[2] = data[14];
			byteMacAdress[3] = data[15];
			byteMacAdress[4] = data[16];
			byteMacAdress[5] = data[17];
			String deviceMac = BaseVolume.bytesToHexString(byteMacAdress)
					.toUpperCase();
			int deviceState = data[18];
			addLogSQL(deviceState == 1 ? "在线" : "离线", deviceMac);
			Intent intentDeviceStr = new Intent("DEVICE_STATUS");
			intentDeviceStr.putExtra("DEVICE_MAC", deviceMac);
			intentDeviceStr.putExtra("DEVICE_STATUS", deviceState);
			sendBroadcast(intentDeviceStr);
		}
	}

	/* GlinkTcpService binder */
	public class ServiceBinder extends Binder {
		public GlinkTcpService getService() {
			return GlinkTcpService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceImpl stub, and all of them share this service's fields.
		return new ServiceImpl();
	}

	private int Notification_ID_BASE = 110;

	/**
	 * Always uses ID 110, so each new message replaces the notification shown before it.
	 */
	private void showNotification(String strTitle, String strDescription) {
		baseNF = new Notification();
		baseNF.tickerText = strDescription;
		baseNF.icon = R.drawable.ic_launcher;
		baseNF.defaults |= Notification.DEFAULT_SOUND;
		baseNF.defaults |= Notification.DEFAULT_VIBRATE;
		baseNF.defaults |= Notification.DEFAULT_LIGHTS;
		baseNF.flags |= Notification.FLAG_AUTO_CANCEL;
		// A tap opens the app; the title and the text are the ones the message carries.
		pd = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
		baseNF.contentIntent = pd;
		baseNF.extras.putCharSequence(Notification.EXTRA_TITLE, strTitle);
		baseNF.extras.putCharSequence(Notification.EXTRA_TEXT, strDescription);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(Notification_ID_BASE, baseNF);
	}

	/**
	 * 实现基类服务IGlinkTcpFacade
	 */
	public class ServiceImpl extends IGlinkTcpFacade.Stub {

		@Override
		public void registerUser(String username, String password,
				RegisterListener glListener) throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			ncHttpUtl.registerUserInfo(username, password, glListener);
		}

		@Override
		public void loginUser(String username, String password,
				LoginListener glListener) throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			// Unlike registerUser, this call hands mHandler to HttpUtl, so its reply can reach the
			// service's handler.
			ncHttpUtl.loginUserInfo(username, password, glListener, mHandler);
		}

		@Override
		public void getBindDeviceList(GetBindDeviceListListener glListener)
				throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			ncHttpUtl.getBindDeviceList(httpAuthtoken, glListener);
		}

		@Override
		public void unBindDevice(String deviceId, UnBindDeviceListener glListener)
				throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			ncHttpUtl.unBindDevice(deviceId, httpAuthtoken, glListener);
		}

		@Override
		public void subDevice(String deviceId, SubDeviceListener glListener)
				throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			ncHttpUtl.setSubDevice(deviceId, httpAuthtoken, glListener);
		}

		@Override
		public void queryDeviceState(List<GDevice> deviceList,
				QueryDeviceStateListener glListener) throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			ncHttpUtl.doQueryDeviceState(GlinkTcpService.this, deviceList,
					httpAuthtoken, glListener);
		}

		@Override
		public void startTcpConnect() throws RemoteException {
			// The flag must be set first, because doConnect returns at once while it is false.
			isStartConnection = true;
			doConnect();
		}

		@Override
		public void stopTcpConnect() throws RemoteException {
			// Clearing the user empties getIMEI's output, and unregistering the receiver stops
			// network changes from reconnecting; exceptionCaught may still call doConnect, but the
			// cleared flag stops it.
			strLoginUser = "";
			isStartConnection = false;
			StopHeartSend();
			chatClient.closeChannel();
			unregisterNetReceiver();
		}

		@Override
		public boolean isServiceConnected() throws RemoteException {
			// wsC exists only after start() has run.
			if (wsC == null) {
				return false;
			}
			return wsC.isConnected();
		}

		@Override
		public void onUpdateDevice(String deviceMac, String oldDevicePwd,
				String newDevicePwd, UpdatePwdDeviceListener glListener)
				throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			ncHttpUtl.updateDevicePwd(deviceMac, oldDevicePwd, newDevicePwd, httpAuthtoken, glListener);
		}

		@Override
		public void deviceRelationBind(String deviceId, String relationId,
				boolean editType, DeviceRelationBindListener glListener) throws RemoteException {
			HttpUtl ncHttpUtl = new HttpUtl();
			ncHttpUtl.deviceRelationBind(deviceId, relationId, editType, glListener);
		}

		@Override
		public void sendMsg(GDevice gDeviceId, MessageEntity messageEntity,
				SendPipeListener glListener) throws RemoteException {
			// Every message sent through this facade gets type 333 and the current token before it
			// is sent.
			messageEntity.setMsgType(333);
			messageEntity.setAuthtoken(httpAuthtoken);
			sendHextOrTextData(gDeviceId, messageEntity, glListener);
		}

		public void closeTcp() throws RemoteException {
			chatClient.closeTcp();
		}
	}

	// 重新连接
	public void doConnect() {
		// ChatClient.start runs on a new thread with the host from NetworkUtils and port 9999; a
		// thrown failure is shown by a Toast posted to mHandler, since a Toast needs a Looper
		// thread.
		if (!isStartConnection) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					chatClient.start(NetworkUtils.getServerHost(GlinkTcpService.this), 9999, GlinkTcpService.this);
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GlinkTcpService.this, "连接失败！",
									Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}
			}

		}).start();
	}

	// 发送登录(111)或心跳(222)数据
	private void sendHextOrTextMessage(int status) {
		// Login frame: prefix, 01, two length bytes, 00 00, 01, name hex, checksum. The length is
		// the byte count of the same fields without length and checksum, plus 3 for those fields;
		// for user "abc" it is the prefix bytes plus 10.
		String strToHexAdd = BaseVolume.toHexString("gicisky");
		switch (status) {
		case 111:
			String strIMEI = getIMEI();
			String strIMEILength = Integer
					.toHexString(BaseVolume.hexStringToBytes(strToHexAdd, "01",
							"01", strIMEI, "00", "00").length + 3);
			// Pads the length to four hex digits, which is two bytes: 0x11 becomes "0011".
			if (strIMEILength.length() == 1) {
				strIMEILength = "000" + strIMEILength;
			} else if (strIMEILength.length() == 2) {
				strIMEILength = "00" + strIMEILength;
			} else if (strIMEILength.length() == 3) {
				strIMEILength = "0" + strIMEILength;
			}
			// The checksum input has FFFFFFFFFFFFFFFF where the checksum will go; the heartbeat
			// checksum below is taken over its frame with no such filler.
			String strCheckSum = BaseVolume.getCheck(BaseVolume
					.hexStringToBytes(strToHexAdd, "01", strIMEILength, "00",
							"00", "01", strIMEI, "FFFFFFFFFFFFFFFF"));
			byte[] sByteData = BaseVolume.hexStringToBytes(strToHexAdd, "01",
					strIMEILength, "00", "00", "01", strIMEI, strCheckSum);
			Log.e("登录", "登录,发送数据：" + strToHexAdd + "01" + strIMEILength
					+ "000001" + strIMEI + strCheckSum + ";长度：" + sByteData.length);
			chatClient.sendMessage(sByteData);
			break;
		case 222:
			// Heartbeat frame: the same head with command 02 and no extra 01 byte before the name.
			strIMEI = getIMEI();
			strIMEILength = Integer.toHexString(BaseVolume.hexStringToBytes(
					strToHexAdd, "02", strIMEI, "00", "00").length + 3);
			if (strIMEILength.length() == 1) {
				strIMEILength = "000" + strIMEILength;
			} else if (strIMEILength.length() == 2) {
				strIMEILength = "00" + strIMEILength;
			} else if (strIMEILength.length() == 3) {
				strIMEILength = "0" + strIMEILength;
			}
			strCheckSum = BaseVolume.getCheck(BaseVolume.hexStringToBytes(
					strToHexAdd, "02", strIMEILength, "00", "00", strIMEI));
			sByteData = BaseVolume.hexStringToBytes(strToHexAdd, "02",
					strIMEILength, "00", "00", strIMEI, strCheckSum);
			Log.e("心跳", "心跳,发送数据：" + strToHexAdd + "02" + strIMEILength + "0000"
					+ strIMEI + strCheckSum + ";长度：" + sByteData.length);
			chatClient.sendMessage(sByteData);
			break;
		default:
			break;
		}
	}

	@SuppressLint("DefaultLocale")
	private String getIMEI() {
		String strForm16 = "";
		char[] strArry;
		strArry = strLoginUser.toCharArray();
		for (int i = 0; i < strArry.length; i++) {
			strForm16 += Integer.toHexString(strArry[i]);
		}
		return strForm16;
	}

	/**
	 * Same unpadded per-char hex conversion as getIMEI, applied to any string.
	 */
	public static String strTo16(String s) {
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			str = str + Integer.toHexString(s.charAt(i));
		}
		return str;
	}

	// 向TCP发送数据
	public void sendHextOrTextData(GDevice sDeviceOld,
			MessageEntity messageEntity, SendPipeListener glListener) {
		// When SocketThreadManager has a TCP client for the MAC, businessOperate sends the raw
		// payload with the listener; otherwise it is framed as command 05 with the MAC and sent
		// through the server, and the listener is not called on that path.
		String macAdress = messageEntity.getToMacAdress();
		String strHex = (String) messageEntity.getMsgContent();
		byte[] sByteData = BaseVolume.hexStringToBytes(strHex);
		if (SocketThreadManager.sharedInstance(GlinkTcpService.this).getTCPClient(macAdress) != null) {
			businessOperate.sendCommmand(GlinkTcpService.this, macAdress, sByteData, glListener);
		} else {
			String strToHexAdd = BaseVolume.toHexString("gicisky");
			// Length rule as in login: the fields without length and checksum, plus 3; for a
			// 6-byte MAC and a 4-byte payload that is the prefix bytes plus 16.
			String strHexLength = Integer.toHexString(BaseVolume.hexStringToBytes(strToHexAdd, "05", "00", "00",
					macAdress, strHex).length + 3);
			if (strHexLength.length() == 1) {
				strHexLength = "000" + strHexLength;
			} else if (strHexLength.length() == 2) {
				strHexLength = "00" + strHexLength;
			} else if (strHexLength.length() == 3) {
				strHexLength = "0" + strHexLength;
			}
			String strHexCheckSum = BaseVolume.getCheck(BaseVolume.hexStringToBytes(strToHexAdd, "05", strHexLength,
					"00", "00", macAdress, strHex));
			sByteData = BaseVolume.hexStringToBytes(strToHexAdd, "05", strHexLength, "00", "00", macAdress, strHex,
					strHexCheckSum);
			chatClient.sendMessage(sByteData);
		}
	}

	@Override
	public void onMessageReceived(MessageEvent e) {
		ChannelBuffer buf = (ChannelBuffer)e.getMessage();  
        byte[] req = new byte[buf.readableBytes()];  
        buf.readBytes(req); 
        String message = BaseVolume.bytesToHexString(req);
        // Records the sender of this packet; the reassembly below ignores it.
        desIpAddress = e.getChannel().getRemoteAddress();
		// Bytes are appended one at a time, so one packet can finish one frame and start the next,
		// and a frame may span several packets.
		for (int i = 0; i < message.length() / 2; i++) {
			strOldData += message.substring(i * 2, (i + 1) * 2);
			// Leading bytes that cannot begin the header are dropped, so the search for the next
			// frame starts over after a dropped one.
			while (!strOldData.startsWith("67696369736b79") && !"67696369736b79".startsWith(strOldData)) {
				strOldData = strOldData.substring(2);
			}
			// Input is consumed one byte (two hex characters) at a time, and nothing is parsed
			// until the buffer starts with the frame header marker and holds more than 9 bytes.
			// Until then a header prefix stays buffered, so a header split across packets is still
			// joined.
			if (strOldData.indexOf("67696369736b79") != 0 || strOldData.length() <= 18) {
				continue;
			}
			// The buffer now holds exactly 10 bytes, so hex chars 16 to 20 are bytes 8 and 9, the
			// full frame length. A length of 10 or less cannot hold a body, so the buffer is
			// cleared; 0x0013 makes the loop wait for 38 hex chars.
			if (lengs == -2) {
				lengs = Integer.parseInt(strOldData.substring(16, 20), 16);
				if (lengs * 2 <= strOldData.length()) {
					lengs = -2;
					strOldData = "";
				}
				continue;
			} else {
				// Parsing waits until exactly lengs bytes are buffered, and any extra bytes start
				// the next frame.
				if (strOldData.length() != lengs * 2) {
					continue;
				}
				byte[] sByteData = BaseVolume
						.hexStringToBytes(strOldData.substring(strOldData.indexOf("67696369736b79")));
				// Command 4 is device data: bytes 12 to 17 give the MAC, and for a 25-byte frame
				// subBytes gets start 18 and count 6, so the final byte is left out.
				if (sByteData[7] == 4) {
					if (sByteData.length >= 19 && lengs >= 19) {
						byte[] sByteMac = new byte[6];
						sByteMac[0] = sByteData[12];
						sByteMac[1] = sByteData[13];
						sByteMac[2] = sByteData[14];
						sByteMac[3] = sByteData[15];
						sByteMac[4] = sByteData[16];
						sByteMac[5] = sByteData[17];
						String macAdress = BaseVolume.bytesToHexString(sByteMac).toUpperCase();
						byte[] realDataLocal = BaseVolume.subBytes(sByteData, 18, lengs - 18 - 1);
						respondData(realDataLocal, macAdress);
					}
				} else {
					respondData(sByteData, "MQW");
				}
				// Both parts of the state are reset after each frame, so the next byte starts a
				// new header search.
				lengs = -2;
				strOldData = "";
			}
		}
	}

	private void respondData(byte[] data, String macAddress) {
		// Mirrors connectionHandler.onHexTextMessage, so TCP and WebSocket frames are logged and
		// broadcast the same way.
		if (macAddress.equalsIgnoreCase("MQW")) {
			dataAnalysis(data);
			if (data[7] == HEART_BEAT) {
				String receiverLogData = BaseVolume.bytesToHexString(data);
				if (isHeartShow) {// 判断是否显示心跳数据
					Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
					intent.putExtra("DATA_CONTENT_RECEIVER",
							receiverLogData);
					intent.putExtra("DATA_MACADRESS_RECEIVER",
							macAddress);
					sendBroadcast(intent);
				}
			} else {
				String receiverLogData = BaseVolume.bytesToHexString(data);
				Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
				intent.putExtra("DATA_CONTENT_RECEIVER",
						receiverLogData);
				intent.putExtra("DATA_MACADRESS_RECEIVER", macAddress);
				sendBroadcast(intent);
			}
		} else {
			String receiverLogData = BaseVolume.getHexBinString(data);
			Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
			intent.putExtra("DATA_CONTENT_RECEIVER", receiverLogData);
			intent.putExtra("DATA_MACADRESS_RECEIVER", macAddress);
			sendBroadcast(intent);
		}
	}

	@Override
	public void channelConnected() {
		Log.e(TAG, "连接创建成功！");
		IS_CONNECTION = true;
		sendHextOrTextMessage(111);
	}

	/**
	 * A local listener whose asBinder returns null. A failure on a message addressed to USER_NAME
	 * is reported as a login failure; any other failure is reported as a heartbeat failure and
	 * stops the heartbeat.
	 */
	public SendPipeListener mSendPipeListener = new SendPipeListener() {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onSendLocalPipeData(MessageEntity messageEntity,
				int ERROR_CODE, String ERROR_REASON) throws RemoteException {
			if (ERROR_CODE != 0) {
				Intent intent;
				if (messageEntity.getToMacAdress().equalsIgnoreCase(USER_NAME)) {
					Log.e("连接测试", "发送登录失败！");
					intent = new Intent("BUNDLE_KEY_ONLOGIN_DATA");
					intent.putExtra("DATA_ERROR_CODE", ERROR_CODE);
					intent.putExtra("DATA_ERROR_REASON", ERROR_REASON);
				} else {
					Log.e("连接测试", "发送心跳失败！");
					intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
					intent.putExtra("DATA_CONTENT_RECEIVER",
							"发送心跳失败：" + ERROR_REASON);
					intent.putExtra("DATA_MACADRESS_RECEIVER", "12345");
					StopHeartSend();
					isHeart = false;
				}
				sendBroadcast(intent);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// One ChatClient serves the whole service life; doConnect and every send use it.
		chatClient = new ChatClient();
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		businessOperate = new BusinessOperate();
		Log.e("初始化", "GlinkTcpService_onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String actionType = "";
		if (intent != null) {
			actionType = intent.getAction();
		}
		if (actionType != null && actionType.equals("UPDATE_URL")) {
			Log.e("重新初始化", "onStartCommand");
		} else {
			Log.e("初始化", "onStartCommand");
		}
		// 监听网络情况
		if (!isNetReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(myNetReceiver, filter);
			isNetReceiverRegistered = true;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag inside unregisterNetReceiver makes this call harmless after stopTcpConnect has
		// already unregistered.
		unregisterNetReceiver();
	}

	/** Stops listening to the network, if listening; safe to repeat. */
	private void unregisterNetReceiver() {
		if (isNetReceiverRegistered) {
			unregisterReceiver(myNetReceiver);
			isNetReceiverRegistered = false;
		}
	}

	// 网络监听是否已注册
	private boolean isNetReceiverRegistered = false;

	/**
	 * Registering for CONNECTIVITY_ACTION also delivers the current sticky state at once. With no
	 * network it broadcasts code 2; with a network it calls doConnect only while IS_CONNECTION is
	 * false, and doConnect still checks isStartConnection.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info == null || !info.isAvailable()) {
					IS_CONNECTION = false;
					Intent intent2 = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
					intent2.putExtra("DATA_ERROR_CODE", 2);
					intent2.putExtra("DATA_ERROR_REASON",
							"Could not connect to WebSocket server");
					sendBroadcast(intent2);
				} else {
					if (info.getType() == ConnectivityManager.TYPE_WIFI
							|| info.getType() == ConnectivityManager.TYPE_ETHERNET) {
					} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					}
					Log.e("网络监测", "当前网络已经连接，重新建立连接");
					if (!IS_CONNECTION) {
						doConnect();
					}
				}
			}
		}
	};

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		Log.e(TAG, "连接关闭！code：-1" + "reason：" + e.toString());
		// The value before the reset decides whether this failure ends a link that was up.
		boolean wasConnected = IS_CONNECTION;
		IS_CONNECTION = false;
		StopHeartSend();
		isHeart = false;
		ctx.getChannel().close();
		// One row per link that was up, not one per refused reconnect.
		if (wasConnected) {
			addLogSQL("连接断开", "服务器");
		}
		Intent intent = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
		intent.putExtra("DATA_ERROR_CODE", -1);
		intent.putExtra("DATA_ERROR_REASON", e.toString());
		sendBroadcast(intent);
		// Reconnects at once while a network is available; with no network, the receiver's next
		// network-up broadcast triggers the reconnect.
		if (checkNetWork(this)) {
			doConnect();
		}
	}
	
	/**
	 * 判断是否有网络连接
	 */
	public static boolean checkNetWork(Context context) {
		// Returns false when there is no active network, and otherwise whether that network
		// reports itself as available.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		boolean netStatus = false;
		if (cm.getActiveNetworkInfo() != null) {
			netStatus = cm.getActiveNetworkInfo().isAvailable();
		}
		return netStatus;
	}

	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) {
		Log.e("channelDisconnected", "异常断开：：："+e.toString());
	}

	public void register(GlinkNetListener glListener) throws RemoteException {

	}
}
