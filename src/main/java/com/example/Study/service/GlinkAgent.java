/*
 * Process-wide singleton that starts GlinkTcpService, binds to it and relays traffic between the
 * UI and the service. init creates the agent for the application context, registers a receiver for
 * four service broadcast actions, and starts and binds the service. Once bound, every registered
 * GlinkNetListener gets onInitServer. Each forwarding method returns silently with a log line
 * while the facade is unbound, and prints RemoteExceptions instead of propagating them.
 * stopTcpConnect marks the agent stopped, so the next init in the same application restarts the
 * service rather than building a second agent.
 */
package com.example.Study.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.List;

/**
 * 界面与 GlinkTcpService 之间的代理：启动并绑定服务，把界面的调用交给服务，
 * 把服务的广播转给各个 GlinkNetListener。
 */
public class GlinkAgent {
	private static final String TAG = "GlinkAgent";
	/**
	 * Static, so it lives as long as the process; init compares its context to decide whether it
	 * can be reused.
	 */
	private static GlinkAgent instance = null;

	private Context context;
	private IGlinkTcpFacade facade = null;
	private List<GlinkNetListener> listeners = new ArrayList<GlinkNetListener>();
	/** The link was stopped by stopTcpConnect (the app's exit). */
	private boolean stopped = false;

	private GlinkAgent(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		// The application context is kept so the agent holds no Activity, and so the identity
		// check below gives the same answer from every activity.
		Context appContext = context.getApplicationContext();
		// Started once per application; a new application (a fresh process) gets a new agent.
		if (instance != null && instance.context == appContext) {
			// Same application again: after stopTcpConnect the service is restarted and listeners
			// are re-notified; otherwise repeated init calls do nothing.
			if (instance.stopped) {
				instance.restart();
			}
			return;
		}
		instance = new GlinkAgent(appContext);
		instance.start();
	}

	public static GlinkAgent getInstance() {
		return instance;
	}

	private void start() {
		IntentFilter filter = new IntentFilter();
		// These literals must match the actions the service broadcasts, and onReceive compares
		// against the same strings.
		filter.addAction("BUNDLE_KEY_ONOPEN_DATA");
		filter.addAction("BUNDLE_KEY_ONCLOSED_DATA");
		filter.addAction("BUNDLE_KEY_ONLOGIN_DATA");
		filter.addAction("BUNDLE_KEY_RECEIVER_DATA_WAN");
		// RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts from this
		// app; older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(serviceReceiver, filter);
		}
		Intent intent = new Intent(context, GlinkTcpService.class);
		// Starting as well as binding keeps the service alive when the binding ends, since a
		// started service is not destroyed by unbinding.
		context.startService(intent);
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Opened again after an exit: the service is started again, so that it registers its network
	 * receiver again, and, once bound, the listeners sign in again.
	 */
	private void restart() {
		stopped = false;
		context.startService(new Intent(context, GlinkTcpService.class));
		// With a live binding, listeners are told at once; otherwise onServiceConnected tells them
		// when the binding is set up.
		if (facade != null) {
			initServer();
		}
	}

	private void initServer() {
		for (GlinkNetListener listener : listeners) {
			listener.onInitServer();
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// asInterface returns null for a binder from another process; that is logged below,
			// and every call stays refused by isBound.
			facade = IGlinkTcpFacade.Stub.asInterface(binder);
			if (facade == null) {
				Log.e(TAG, "服务绑定失败！");
				return;
			}
			Log.e(TAG, "服务绑定成功！");
			initServer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing facade makes isBound refuse every call until onServiceConnected runs again.
			facade = null;
		}
	};

	/** 服务的广播转给监听器 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is tested inside the loop, so each listener receives the event in list
			// order; a missing extra arrives as -1 for the code or null for a string.
			String action = intent.getAction();
			for (GlinkNetListener listener : listeners) {
				if (action.equals("BUNDLE_KEY_ONOPEN_DATA")) {
					listener.onOpen();
				} else if (action.equals("BUNDLE_KEY_ONCLOSED_DATA")) {
					listener.onClose(intent.getIntExtra("DATA_ERROR_CODE", -1),
							intent.getStringExtra("DATA_ERROR_REASON"));
				} else if (action.equals("BUNDLE_KEY_ONLOGIN_DATA")) {
					listener.onLogin(intent.getIntExtra("DATA_ERROR_CODE", -1),
							intent.getStringExtra("DATA_ERROR_REASON"));
				} else if (action.equals("BUNDLE_KEY_RECEIVER_DATA_WAN")) {
					listener.onTextMessageByWan(intent.getStringExtra("DATA_CONTENT_RECEIVER"),
							intent.getStringExtra("DATA_MACADRESS_RECEIVER"));
				}
			}
		}
	};

	public void addXlinkListener(GlinkNetListener listener) {
		// contains uses equals, so registering the same listener twice keeps a single entry and it
		// is notified once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** 服务尚未绑定时调用无法执行 */
	private boolean isBound() {
		// facade is set only in onServiceConnected, so a call made before the bind completes is
		// dropped and its listener never hears back.
		if (facade == null) {
			Log.e(TAG, "服务未绑定！");
			return false;
		}
		return true;
	}

	public void registerUser(String username, String password, RegisterListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.registerUser(username, password, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void loginUser(String username, String password, LoginListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.loginUser(username, password, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void startTcpConnect() {
		if (!isBound()) {
			return;
		}
		try {
			facade.startTcpConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stopTcpConnect() {
		if (!isBound()) {
			return;
		}
		try {
			facade.stopTcpConnect();
			// Set only after the service call returns normally, so after a RemoteException init
			// still treats the agent as running.
			stopped = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void getBindDeviceList(GetBindDeviceListListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.getBindDeviceList(listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void unBindDevice(String mac, UnBindDeviceListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.unBindDevice(mac, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void gotoSubDevice(String mac, SubDeviceListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.subDevice(mac, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.queryDeviceState(deviceList, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendPipeData(GDevice device, MessageEntity messageEntity, SendPipeListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.sendMsg(device, messageEntity, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mac1, mac2 and bind are passed on as deviceId, relationId and editType respectively.
	 */
	public void deviceRelationBind(String mac1, String mac2, boolean bind, DeviceRelationBindListener listener) {
		if (!isBound()) {
			return;
		}
		try {
			facade.deviceRelationBind(mac1, mac2, bind, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
