/*
 * Shows the user's bound devices in a list and keeps that list in step with a local database, with
 * a remote device service reached through GlinkAgent, and with broadcasts from a background
 * connection. Start-up registers a broadcast receiver. An INIT_SERVER_RESULT broadcast then starts
 * register-or-login, a successful login starts the TCP connection, and the SOCKET_ON_CONNECTED
 * broadcast loads devices from the database and reconciles them with the server's bound list. Each
 * device's integer online state decides what a tap does: open the device, query its state, or
 * retry binding. Devices can also be added by QR scan, by typed MAC or by a timed LAN search, and
 * a long press offers rename, share and delete.
 */
package com.example.Study;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baozi.Zxing.camera.CaptureActivity;
import com.baozi.Zxing.camera.ShareDeviceActivity;
import com.example.Study.adapter.DeviceAdapter;
import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.http.HttpUtl;
import com.example.Study.interFace.AddDeviceServerListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.service.GlinkAgent;
import com.example.Study.service.GlinkTcpService;
import com.example.Study.view.AreaAddWindow;
import com.example.Study.view.AreaAddWindow.PeriodListener;
import com.example.Study.view.ExitAlertDialog;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;
import com.example.smartlink_android.helper.FindDeviceInfohlk2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity{
	private ListView m_lvDevice;
	private TextView m_tvSaoM;
	private LinearLayout m_llParent;
	private ImageView m_tvMenu,m_imgEdit;
	private DeviceAdapter deviceAdapter;// 设备列表数据适配器
	/**
	 * Shared by the adapter, the broadcast receiver and every listener below. initData swaps in a
	 * new list read from the database, and both initData and the bind-list callback install a
	 * fresh DeviceAdapter, so other UI changes go through updateList on this list.
	 */
	private List<DeviceInfoCache> deviceList = new ArrayList<DeviceInfoCache>();
	/**
	 * Device chosen by the last long press. Rename, share and delete all act on it, and the unbind
	 * callback deletes it from the database.
	 */
	private DeviceInfoCache selectDevice = null;
	// 搜索设备
	private FindDeviceInfohlk2 findDevice = new FindDeviceInfohlk2();
	/**
	 * popupWindowLong hosts the long-press actions and mPopupWindow the add menu. Each is created
	 * on first use and then reused.
	 */
	private PopupWindow popupWindowLong,mPopupWindow;
	
	/**
	 * Progress dialog shown during login and LAN search. It is hidden on connect, on a login or
	 * register failure, and when the search stops.
	 */
	private LoadingDialog loading = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		
		loading = new LoadingDialog(DeviceListActivity.this, R.style.LoadingDialogStyle);
		
		m_tvSaoM = (TextView) findViewById(R.id.tvDelete);
		m_tvMenu = (ImageView) findViewById(R.id.img_top_right_Add);
		m_imgEdit = (ImageView) findViewById(R.id.img_top_right_edit);

		m_lvDevice = (ListView) findViewById(R.id.lvDevice);
		m_llParent = (LinearLayout) findViewById(R.id.llParent);
		
		// The scanner's reply is handled by onActivityResult, which acts on any returned intent
		// carrying a result string, whatever the request code.
		m_tvSaoM.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceListActivity.this,CaptureActivity.class);
				startActivityForResult(intent, 100);
			}
		});

		// The adapter starts on the empty list; rows only arrive after the connection broadcast
		// triggers initData.
		deviceAdapter = new DeviceAdapter(deviceList,DeviceListActivity.this);
		m_lvDevice.setAdapter(deviceAdapter);
		
		m_tvMenu.setOnClickListener(AddListener);
		m_imgEdit.setOnClickListener(RefreshState);
		m_lvDevice.setOnItemClickListener(deviceListener);

		// Registered here and unregistered in onDestroy, so broadcasts are handled only while the
		// activity exists.
		reciverBand();
		
		m_lvDevice.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, 
					long id) {
				// The position indexes deviceList directly, so the list must match what the
				// adapter shows. Returning true consumes the press, so no item click follows it.
				selectDevice = deviceList.get(position);
				showEditDevice();
				return true;
			}
		});
		
		/**
		 * 3秒内连续点击5次，输出日志并打开【添加设备到后台】
		 */
		findViewById(R.id.tvTitleName).setOnClickListener(new OnClickListener() {
			// Sliding window holding the uptime, in milliseconds, of the last five clicks. Until
			// five clicks have happened, the oldest slot is still 0.
			long[] mHits = new long[COUNTS];
			static final int COUNTS = 5;// 点击次数
			static final long DURATION = 3 * 1000;// 规定有效时间

			@Override
			public void onClick(View v) {
				System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
				// 实现左移，然后最后一个位置更新距离开机的时间，如果最后一个时间和最开始时间小于DURATION，即连续5次点击
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();
				// True when the oldest of the last five clicks lies within 3000 ms of now.
				// Example: clicks at 10000, 10400, 10800, 11200 and 11600 ms leave mHits[0] =
				// 10000, and 10000 >= 11600 - 3000 = 8600, so the dialog opens. A sixth click at
				// 14000 compares 10400 with 11000 and fails.
				if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
					Log.e("DeviceListActivity","您已在[" + DURATION + "]ms内连续点击【" + mHits.length + "】次了！！！");
					// The flag keeps further rapid clicks from opening a second dialog while one
					// is open; both dialog callbacks clear it.
					if (!isShowAddDeviceDialog) {
						addDeviceToServerDialog();
					}
				}
			}
		});

		// The agent is initialised with this activity before getInstance is first used on the next
		// line.
		GlinkAgent.init(this);

		// 设置TCP/UDP监听器
		GlinkAgent.getInstance().addXlinkListener(BaseApplication.getInstance());
	}
	
	/**
	 * 【添加设备到后台】提示框是否显示中
	 */
	private boolean isShowAddDeviceDialog = false;

	/**
	 * Opened by the hidden five-click gesture. It sends a typed MAC to the server through HttpUtl
	 * and touches neither deviceList nor the database.
	 */
	public void addDeviceToServerDialog(){
		isShowAddDeviceDialog = true;
		AreaAddWindow window = new AreaAddWindow(DeviceListActivity.this, R.style.Dialogstyle,
				"添加设备到后台", new PeriodListener() {
					
					@Override
					public void refreshListener(String str, boolean once) {
						isShowAddDeviceDialog = false;
						// Only a 12-character entry is accepted, such as a MAC typed without
						// separators. Any other length shows a hint, and the input is dropped.
						if (str.length() != 12) {
							Toast.makeText(
									DeviceListActivity.this,
									getResources().getString(
											R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
							
							return;
						}
						// Lowercased before sending, so AABBCCDDEEFF is sent as aabbccddeeff.
						String mac = str.toLowerCase();
						new HttpUtl().addDeviceToServer(mac, new AddDeviceServerListener() {
							
							@Override
							public void onAddDevice(String devMac, int errCode, String status)
									throws RemoteException {
								Toast.makeText(DeviceListActivity.this, "添加设备：" + devMac + "，" + status, Toast.LENGTH_SHORT).show();
							}

							@Override
							public IBinder asBinder() {
								return null;
							}
						});
					}
					
					@Override
					public void cancelListener() {
						isShowAddDeviceDialog = false;
					}
				}, "", false);
		window.setCancelable(false);
		window.show();
	}
	
	/**
	 * 长按设备弹窗操作
	 */
	private View popupWindowViewLong;
	/**
	 * Inflates the full-screen long-press layout only once. The four edge views form a tap-outside
	 * area that dismisses it, and the three action views all work on selectDevice.
	 */
	private void showEditDevice(){
		if (popupWindowViewLong == null) {
			popupWindowViewLong = LayoutInflater.from(this).inflate(R.layout.popupwindo_device_long, null);
			popupWindowViewLong.findViewById(R.id.vLeft).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vRight).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vTop).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vBottom).setOnClickListener(hidePop);

			popupWindowViewLong.findViewById(R.id.tvReName).setOnClickListener(reName);
			popupWindowViewLong.findViewById(R.id.tvShare).setOnClickListener(shareDevice);
			popupWindowViewLong.findViewById(R.id.tvDelete).setOnClickListener(deleteDevice);
		}

		if (popupWindowLong == null) {
			popupWindowLong = new PopupWindow(popupWindowViewLong, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		// Focusable so the popup takes input while it is shown over the list.
		popupWindowLong.setFocusable(true);
		popupWindowLong.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}

	private OnClickListener hidePop = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(popupWindowLong != null && popupWindowLong.isShowing()){
				popupWindowLong.dismiss();
			}
		}
	};
	
	/**
	 * Renames selectDevice. The new name is saved to the database, then copied onto each list
	 * entry with the same MAC before the adapter redraws.
	 */
	private OnClickListener reName = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindowLong.dismiss();
			
			new AreaAddWindow(DeviceListActivity.this, R.style.Dialogstyle,
					getResources().getString(R.string.rename), new PeriodListener() {

						@Override
						public void refreshListener(String str, boolean once) {

							// Empty input is rejected; the dialog opens prefilled with the current
							// name.
							if (str.equals("")) {
								Toast.makeText(
										DeviceListActivity.this,
										getResources().getString(
												R.string.name_not_null), Toast.LENGTH_SHORT)
										.show();
								return;
							}
							
							// The name is set before the database update so that the saved row
							// carries it.
							selectDevice.setName(str);
							

							// 写入到数据库
							DeviceInfoDao db = new DeviceInfoDao(
									DeviceListActivity.this);
							db.updateData(selectDevice);
							db.closeDb();

							// 更新界面
							for (int i = 0; i < deviceList.size(); i++) {
								// Exact, case-sensitive MAC match. selectDevice came from
								// deviceList.get, so while the list has not been replaced it is
								// the same object, and this loop repeats the setName above.
								if (deviceList.get(i).getMac()
										.equals(selectDevice.getMac())) {
									deviceList.get(i).setName(str);
								}
							}
							deviceAdapter.updateList(deviceList);

						}

						@Override
						public void cancelListener() {

						}

					}, selectDevice.getName(), false).show();
		}
	};
	
	private OnClickListener shareDevice = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindowLong.dismiss();
			Intent intentWifi = new Intent(DeviceListActivity.this,ShareDeviceActivity.class);
			// Passed as an Intent extra, so DeviceInfoCache travels as a Serializable or
			// Parcelable value.
			intentWifi.putExtra("DEVICE", selectDevice);
			startActivity(intentWifi);
		}
	};
	
	private OnClickListener deleteDevice = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindowLong.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
			builder.setMessage(getResources().getString(R.string.delete_device));
			builder.setTitle(getResources().getString(R.string.xitong));
			builder.setPositiveButton(getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// This only asks the server to unbind. The database row and
									// the list entry are removed later in unBindDeviceListener,
									// and only when the result is 1.
									GlinkAgent.getInstance().unBindDevice(selectDevice.getMac(), unBindDeviceListener);
								}
							});

			builder.setNegativeButton(getResources().getString(R.string.quxiao), null);
			builder.show();
		}
	};
	
	
	private GlinkTcpService controlService = null;
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			controlService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			Log.e("socket通信", "服务绑定成功！");
		}
	};

	/**
	 * Subscribes mBroadcastReceiver to the connection, pipe, password, status, init and search
	 * actions. The four pipe actions are received but handled by an empty branch.
	 */
	private void reciverBand() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SOCKET_ON_CONNECTED");
		intentFilter.addAction("SOCKET_ON_COLSED");
		intentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		intentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		intentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
		intentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		intentFilter.addAction("UPDATE_PWD");
		intentFilter.addAction("DEVICE_STATUS");
		intentFilter.addAction("INIT_SERVER_RESULT");
		intentFilter.addAction("BACK_SEARCH");
	    registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/** 广播接收 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Tested on its own. The else-if chain below handles the remaining actions.
			if(action.equals("BACK_SEARCH")){
				loading.show();
				loading.updateStatusText("正在搜索...");
				handler.post(findRunnable);
				// Same timed search as the refresh button: run findRunnable now and stop after
				// 3000 ms.
				handler.sendEmptyMessageDelayed(FIND_STOP, 3000);
			}
			/** 连接服务器成功 */
			if (action.equals("SOCKET_ON_CONNECTED"))
				mHandler.sendEmptyMessage(SOCKET_ON_CONNECTED);
			/** 与服务器连接断开 */
			else if (action.equals("SOCKET_ON_COLSED")) {
				// The closed message carries the broadcast's msgStr, but mHandler acts only on the
				// what code.
				Message msg = new Message();
				msg.what = SOCKET_ON_COLSED;
				msg.obj = intent.getStringExtra("msgStr");
				mHandler.sendMessage(msg);
			}
			/** 接收TCP/UDP结果 */
			else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN") || 
					 action.equals("BROADCAST_RECVPIPE_STRING_LAN") || 
					 action.equals("BROADCAST_RECVPIPE_BYTE_WAN") || 
					 action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {
			}else if (action.equals("UPDATE_PWD")) {//修改设备密码
				// The new password goes to every list entry whose MAC matches ignoring case. The
				// list is redrawn even if nothing matched.
				String mac = intent.getStringExtra("DEVICE_MAC");
				String pwd = intent.getStringExtra("DEVICE_PWD");
				
				for(DeviceInfoCache device : deviceList){
					if(device.getMac().equalsIgnoreCase(mac)){
						device.setPwd(pwd);
					}
				}
				deviceAdapter.updateList(deviceList);
			}else if (action.equals("DEVICE_STATUS")) {//更新设备状态
				String mac = intent.getStringExtra("DEVICE_MAC");
				// A missing DEVICE_STATUS extra yields -1, the same value used to mark a pending
				// query.
				int status = intent.getIntExtra("DEVICE_STATUS", -1);
				
				for(DeviceInfoCache device : deviceList){
					if(device.getMac().equalsIgnoreCase(mac)){
						device.setOnLine(status);
					}
				}
				deviceAdapter.updateList(deviceList);
			}else if (action.equals("INIT_SERVER_RESULT")) {//服务初始化完成，登录用户
				
				// Server init is done; this starts the register-or-login chain.
				getUserID();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Picks the account. A user saved in the MySmartHome preferences logs in directly. With none
	 * saved, a name is built from the device ID, or from ANDROID_ID when that is null, and is
	 * registered first. The password is read from preferences, with a fixed default.
	 */
	private void getUserID(){
		loading.show();
		SharedPreferences read = getSharedPreferences("MySmartHome", MODE_PRIVATE);
		strUser = read.getString("SharedPreferencesUser", "");
		// 账号密码：配置 "SharedPreferencesPwd"，默认 888888
		String strPwd = read.getString("SharedPreferencesPwd", "888888");
		if(strUser.equals("")){
			tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);   
			strUser = tm.getDeviceId();           
			if(strUser == null){
				strUser = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			strUser = strUser.substring(strUser.length()-8) + "@smart0.com";
			startRegisterUser(strUser, strPwd);
		}else{
			startLogin(strUser, strPwd);
		}
	}
	private String strUser;
	/**
	 * Registration and login call each other. Success (errcode 1) or the server's
	 * user-already-exists status leads to login, and a login that reports no such user leads back
	 * here. Any other failure ends the chain with a toast and hides the loading dialog.
	 */
	private void startRegisterUser(final String strUser, final String strPwd){
		GlinkAgent.getInstance().registerUser(strUser, strPwd, new RegisterListener() {
			@Override
			public void onRegisterUser(MessageEntity entity, int errcode, String status) throws RemoteException {
				if(errcode == 1){
					startLogin(strUser, strPwd);
				}else{
					if(status.equals("用户已存在")){
						startLogin(strUser, strPwd);
					}else{
						loading.dismiss();
						Toast.makeText(DeviceListActivity.this, status, Toast.LENGTH_SHORT).show();
					}
				}
				
			}

			@Override
			public IBinder asBinder() {
				return null;
			}
		});
	}
	
	private void startLogin(final String strUserCode, final String strPwd){
		GlinkAgent.getInstance().loginUser(strUserCode, strPwd, new LoginListener() {
			@Override
			public void onLoginUser(MessageEntity entity, int errcode, String status) throws RemoteException {
				// errcode 2 is the only failure path; every other code is taken as success.
				if(errcode == 2){
					if(status.equals("用户不存在")){
						startRegisterUser(strUserCode, strPwd);
					}else{
						Log.e("", "HTTP，登录接口，访问异常：" + status);
						loading.dismiss();
						Toast.makeText(DeviceListActivity.this, "HTTP，登录接口，访问异常：" + status, Toast.LENGTH_SHORT).show();
					}
				}else{
					//保存用户id
					SharedPreferences share = getSharedPreferences("MySmartHome", MODE_PRIVATE);
					// Saving the user makes later starts skip registration; commit writes
					// synchronously.
					Editor editor = share.edit();
					editor.putString("SharedPreferencesUser", strUserCode);
					editor.commit();
					// The user is placed in a static field of GlinkTcpService before the TCP
					// connection starts.
					GlinkTcpService.strLoginUser = strUserCode;
					Toast.makeText(DeviceListActivity.this, "HTTP登录成功！", Toast.LENGTH_SHORT).show();
					// The loading dialog stays up; it is hidden when a SOCKET_ON_CONNECTED
					// broadcast reaches mHandler.
					GlinkAgent.getInstance().startTcpConnect();
				}
			}

			@Override
			public IBinder asBinder() {
				return null;
			}
		});
	}
	/**
	 * what codes for mHandler; FIND_STOP is for handler. Both handlers are built with no Looper
	 * argument during construction, so they run on the thread that creates the activity.
	 */
	protected static final int SOCKET_ON_CONNECTED = 0;
	protected static final int SOCKET_ON_COLSED = 1;
	protected static final int UPDATEUI = 98;
	private final int FIND_STOP = 111;
	
	private TelephonyManager tm;
	
	//主线程中更新UI
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** 连接服务器成功 */
			case SOCKET_ON_CONNECTED:
				// On connect: hide the loading dialog, then rebuild the list from the database and
				// start the server sync.
				loading.dismiss();
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.lianjie_ok), Toast.LENGTH_SHORT).show();
				initData();
				break;
			/** 与服务器连接断开 */
			case SOCKET_ON_COLSED:
				// On disconnect, every device at state 1, the state that opens the device on tap,
				// drops to 2, so a later tap queries it again.
				for(DeviceInfoCache device : deviceList){
					if(device.getOnLine() == 1){
						device.setOnLine(2);
					}
				}
				deviceAdapter.updateList(deviceList);
				break;
			
			// Codes -1 and 2 show a fixed error text or the JSON in msg.obj.
			case -1:
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
				
				break;
			case 2:
				JSONObject js = (JSONObject)msg.obj;
				
				Toast.makeText(DeviceListActivity.this, js.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Replaces deviceList with the database contents and marks each entry 2 so that all of them
	 * get queried. It installs a new adapter, resets the retry counter and requests the server's
	 * bound list through message 666.
	 */
	private void initData(){
		DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
		deviceList = db.queryAllDevice();
		db.closeDb();
		for(int i = 0; i < deviceList.size(); i++){
			deviceList.get(i).setOnLine(2);
		}
		deviceAdapter = new DeviceAdapter(deviceList, DeviceListActivity.this);
		m_lvDevice.setAdapter(deviceAdapter);
		
		HttpQueryDeviceCount = 0;
		handler.sendEmptyMessage(666);
	}
	
	/**
	 * Count of bound-list requests; -1 until initData resets it to 0.
	 */
	private int HttpQueryDeviceCount = -1;
	
	/**
	 * Handles three things: the LAN search stop, search hits (-123654) and the bound-list request
	 * loop (666).
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Removing callbacks cancels only the pending repost of findRunnable; a run that is
			// already under way is not interrupted.
			case FIND_STOP:
				loading.dismiss();
				handler.removeCallbacks(findRunnable);
				
				break;
			case -123654:
				Bundle bundle = (Bundle) msg.obj;
				// A hit carries the MAC under DEVIEC_MAC. It is uppercased before it is compared
				// and stored.
				String deviceMac = bundle.getString("DEVIEC_MAC").toUpperCase();//设备MAC
				
				boolean isHTTPExist = false;
				for(DeviceInfoCache device : deviceList){
					if(device.getMac().equalsIgnoreCase(deviceMac)){
						isHTTPExist = true;
					}
				}
				
				// A MAC not yet listed is saved with the default name, password and type. It is
				// shown at state 3, which a tap turns into a state query.
				if(!isHTTPExist){
					Toast.makeText(DeviceListActivity.this, "找到新设备：" + deviceMac, Toast.LENGTH_SHORT).show();
					
					DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
					DeviceInfoCache device = new DeviceInfoCache("",getResources().getString(R.string.device), "888888",deviceMac, "TYPE_DEFAULT");
					
					db.insertSingleData(device);
					db.closeDb();
					
					device.setOnLine(3);
					deviceList.add(device);
					deviceAdapter.updateList(deviceList);
				}
				break;
			case 666://从服务端获取设备列表
				// Example: initData sets 0, so the first 666 makes it 1 and sends a request. Each
				// ErrCode 2 reply schedules another 666 one second later, giving counts 2 and 3.
				// The next retry reaches 4 and shows a toast instead, so at most three requests
				// are sent.
				HttpQueryDeviceCount++;
				if(HttpQueryDeviceCount > 3){
					Toast.makeText(DeviceListActivity.this, "设备列表获取失败，请重新打开APP！", Toast.LENGTH_SHORT).show();
				}else{
					GlinkAgent.getInstance().getBindDeviceList(getBindDeviceListener);//获取设备列表
				}
				break;
			default:
				break;
			}
		}
	};
	
	Runnable findRunnable = new Runnable() {
		@Override
		public void run() {
			findDevice.startFindCommand(DeviceListActivity.this, handler);
			// Sends a search command and reposts itself every 500 ms until FIND_STOP, sent 3000 ms
			// after the start, removes it.
			handler.postDelayed(this, 500);
		}
	};
	
	/**
	 * 添加设备
	 */
	public void addDeviceDialog(){
		// Manual add from the menu. A 12-character MAC is uppercased and gets TYPE_DEMO when the
		// once flag is set, TYPE_DEFAULT otherwise. It is shown at state -1 and handed to
		// gotoSubDevice, and subDeviceListener reports the outcome.
		AreaAddWindow window = new AreaAddWindow(DeviceListActivity.this, R.style.Dialogstyle,
				getResources().getString(R.string.edit_devicemac), new PeriodListener() {
					
					@Override
					public void refreshListener(String str,boolean once) {
						if (str.length() != 12) {
							Toast.makeText(
									DeviceListActivity.this,
									getResources().getString(
											R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
							return;
						}
						
						str = str.toUpperCase();
						String type = "";
						if(once){
							type = "TYPE_DEMO";
						}else{
							type = "TYPE_DEFAULT";
						}
						
						DeviceInfoCache device = new DeviceInfoCache("",getResources().getString(R.string.device), "888888",str, type);
						device.setOnLine(-1);
						deviceList.add(device);
						deviceAdapter.updateList(deviceList);
						
						GlinkAgent.getInstance().gotoSubDevice(device.getMac(), subDeviceListener);
					}
					
					@Override
					public void cancelListener() {
						
					}
				}, "cae494a7a21e");
			window.setCancelable(false);
			window.show();
	}
	
	OnItemClickListener deviceListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			DeviceInfoCache device = deviceList.get(position);
			// What a tap does depends on the state. State 1 opens ShowDemoActivity with the
			// device, 2 or 3 query the state again, and 4 or 0 retry binding. Any other state,
			// including -1 for a request in flight, does nothing, so repeated taps send no
			// duplicates.
			if(device.getOnLine() == 1){
				Intent intent = new Intent(DeviceListActivity.this, ShowDemoActivity.class);
				intent.putExtra("device", device);
				startActivity(intent);
			}else if(device.getOnLine() == 2 || device.getOnLine() == 3){//查询设备在离线状态
				// Setting -1 before the request marks it pending. onQueryDeviceStateListener later
				// writes the real state back, or 2 if the request fails.
				device.setOnLine(-1);
				deviceAdapter.updateList(deviceList);
				//查询设备状态
				List<GDevice> gDeviceList = new ArrayList<GDevice>();
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(device.getMac());
				gDevice.setDevicePswd(device.getPwd());
				gDeviceList.add(gDevice);
				GlinkAgent.getInstance().queryDeviceState(gDeviceList, onQueryDeviceStateListener);
			}else if(device.getOnLine() == 4 || device.getOnLine() == 0){//去绑定子设备
				device.setOnLine(-1);
				deviceAdapter.updateList(deviceList);
				GlinkAgent.getInstance().gotoSubDevice(device.getMac(), subDeviceListener);
			}
		}
	};

	/**
	 * Applies the query results to each list entry whose MAC matches ignoring case, then redraws
	 * once at the end.
	 */
	QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {
		@Override
		public void onQueryDeviceState(List<GDevice> gDeviceList, int ErrCode) throws RemoteException {
			// ErrCode -2 means the whole request failed. Every pending (-1) entry goes back to 2,
			// whichever query it belongs to.
			if(ErrCode == -2){
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
				for(DeviceInfoCache device : deviceList){
					if(device.getOnLine() == -1){
						device.setOnLine(2);
					}
				}
				deviceAdapter.updateList(deviceList);
			}else{
				for(GDevice gDevice : gDeviceList){
					Log.e("DeviceListActivity", "QueryDeviceStateListener：" 
							+ gDevice.getMacAdress() + "，status：" + gDevice.getDeviceStatus());
					// Statuses 0 to 4 are stored as the online state as they are. Statuses 1, 3
					// and 4 also take the password the service returned and save it to the
					// database.
					switch (gDevice.getDeviceStatus()) {
					case 0:
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(0);
								device.setGDevice(gDevice);
							}
						}
						break;
					case 1://子设备在线
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(1);
								device.setGDevice(gDevice);
								device.setPwd(gDevice.getDevicePswd());
								DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
								db.updateData(device);
								db.closeDb();
							}
						}
						break;
					case 2://子设备不在线
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(2);
								device.setGDevice(gDevice);
							}
						}
						break;
					case 3:
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(3);
								device.setGDevice(gDevice);
								device.setPwd(gDevice.getDevicePswd());
								DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
								db.updateData(device);
								db.closeDb();
							}
						}
						break;
					case 4:
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(4);
								device.setGDevice(gDevice);
								device.setPwd(gDevice.getDevicePswd());
								DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
								db.updateData(device);
								db.closeDb();
							}
						}
						break;
					// Statuses -1 and 5 both map to state 2, clear the password and save the row.
					// Status -2 also maps to 2, with a toast, but leaves the database unchanged.
					case -1://未扫描到的设备
						DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(2);
								device.setGDevice(gDevice);
								device.setPwd("");
								db.updateData(device);
							}
						}
						db.closeDb();
						break;
					case -2://无效设备
						Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress() + getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(2);
								device.setGDevice(gDevice);
							}
						}
						break;
					case 5:
						DeviceInfoDao db5 = new DeviceInfoDao(DeviceListActivity.this);
						for(DeviceInfoCache device : deviceList){
							if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
								device.setOnLine(2);
								device.setGDevice(gDevice);
								device.setPwd("");
								db5.updateData(device);
							}
						}
						db5.closeDb();
						break;
					default:
						break;
					}
				}
				deviceAdapter.updateList(deviceList);
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};
	
	GetBindDeviceListListener getBindDeviceListener = new GetBindDeviceListListener() {

		@Override
		public void onGetBindDeviceList(List<GDevice> gBindDevice, int ErrCode) throws RemoteException {
			// ErrCode 2 retries through message 666 after one second; any other code is taken as
			// the server's current bound list.
			if(ErrCode == 2){
				handler.sendEmptyMessageDelayed(666, 1000);
			}else{
				//去除本地多余设备
				for(int i = 0; i < deviceList.size(); i++){
					// The first pass drops local entries the server no longer lists. The i-- after
					// a removal keeps the next element from being skipped. Example: with A,B,C
					// locally and A,C on the server, B goes at index 1, i drops back to 0, and the
					// loop resumes with C at index 1.
					boolean isExist = false;
					for(GDevice device : gBindDevice){
						if(deviceList.get(i).getMac().equalsIgnoreCase(device.getMacAdress())){
							isExist = true;
						}
					}
					
					if(!isExist){
						deviceList.remove(i);
						i--;
					}
				}
				
				//补充本地没有的设备
				DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
				// The second pass adds server devices missing locally. Each is saved with the
				// default name, password and TYPE_DEFAULT, at state 2.
				for(GDevice device : gBindDevice){
					boolean isExist = false;
					for(DeviceInfoCache localDevice : deviceList){
						if(localDevice.getMac().equalsIgnoreCase(device.getMacAdress())){
							isExist = true;
						}
					}
					
					if(!isExist){
						DeviceInfoCache deviceInfo = new DeviceInfoCache("",getResources().getString(R.string.device), "888888",device.getMacAdress(), "TYPE_DEFAULT");
						db.insertSingleData(deviceInfo);
						deviceInfo.setOnLine(2);
						deviceList.add(deviceInfo);
					}
				}
				db.closeDb();
				
				// A fresh adapter goes on the reconciled list. Entries from initData and the added
				// server devices start at 2; every entry still at 2 is set to -1 and queried in
				// one batch request.
				deviceAdapter = new DeviceAdapter(deviceList, DeviceListActivity.this);
				m_lvDevice.setAdapter(deviceAdapter);
				
				List<GDevice> gDeviceList = new ArrayList<GDevice>();
				for(DeviceInfoCache device : deviceList){
					if(device.getOnLine() == 2){
						device.setOnLine(-1);
						//查询设备状态
						GDevice gDevice = new GDevice();
						gDevice.setMacAdress(device.getMac());
						gDevice.setDevicePswd(device.getPwd());
						gDeviceList.add(gDevice);
					}
				}
				// Redrawn only when something was queried; otherwise the adapter set just above
				// already shows the list.
				if(gDeviceList.size() > 0){
					GlinkAgent.getInstance().queryDeviceState(gDeviceList, onQueryDeviceStateListener);
					deviceAdapter.updateList(deviceList);
				}
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}

	};
	
	SubDeviceListener subDeviceListener = new SubDeviceListener() {//绑定设备回调
		
		@Override
		public void onSubDevice(String devMac, int devSta, int eType) throws RemoteException {
			// On a successful bind (devSta 1), an existing database row for the MAC is deleted and
			// rewritten from each matching list entry. The state is then queried with the fixed
			// default password instead of the stored one.
			if(devSta == 1){//绑定设备成功
				String upMac = devMac.toUpperCase();
				DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
				boolean isExist = db.isDeviceExist(upMac);//是否已经存在
				if(isExist){//重新写入已存在的设备
					for(int i = 0; i < deviceList.size(); i++){
						if(deviceList.get(i).getMac().equalsIgnoreCase(upMac)){
							db.deleteData(deviceList.get(i));//删除数据库
							db.insertSingleData(deviceList.get(i));
						}
					}
				}
				db.closeDb();
				
				//查询设备状态
				List<GDevice> gDeviceList = new ArrayList<GDevice>();
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(upMac);
				gDevice.setDevicePswd("888888");
				gDeviceList.add(gDevice);
				GlinkAgent.getInstance().queryDeviceState(gDeviceList, onQueryDeviceStateListener);
			}else{//绑定设备失败
				for(DeviceInfoCache device : deviceList){
					if(device.getMac().equalsIgnoreCase(devMac)){
						// A failure sets state 0 when eType is 119 and 4 otherwise; either way the
						// next tap retries the bind.
						if(eType == 119){
							device.setOnLine(0);
						}else{
							device.setOnLine(4);
						}
					}
				}
				deviceAdapter.updateList(deviceList);
			}
		}
		
		@Override
		public IBinder asBinder() {
			return null;
		}

	};
	
	private UnBindDeviceListener unBindDeviceListener = new UnBindDeviceListener() {
		
		@Override
		public void onUnBindDevice(String subMac, int result) throws RemoteException {
			// Result 1 deletes selectDevice from the database and removes list entries whose MAC
			// equals subMac exactly; any other result only shows a toast.
			if(result == 1){
				DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
				db.deleteData(selectDevice);
				db.closeDb();
				
				for(int i = 0; i < deviceList.size(); i++){
					if(deviceList.get(i).getMac().equals(subMac)){
						deviceList.remove(i);
					}
				}
				deviceAdapter.updateList(deviceList);
			}else{
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public IBinder asBinder() {
			return null;
		}
	};
	
	View.OnClickListener AddListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			initPopupWindow();
			// Drops the add menu below the button, shifted 300 px to the left.
			mPopupWindow.showAsDropDown(v, -300, 0);
		}
	};
	
	/**
	 * The same timed LAN search as the BACK_SEARCH broadcast: show loading, run findRunnable now,
	 * stop after 3000 ms.
	 */
	private View.OnClickListener RefreshState = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loading.show();
			loading.updateStatusText("正在搜索...");
			handler.post(findRunnable);
			handler.sendEmptyMessageDelayed(FIND_STOP, 3000);
		}
	};

	private void initPopupWindow() {
		// Built once. A newly inflated view has not been measured, so its width and height are 0
		// here; setWindowLayoutMode below switches the window to wrap_content.
		if (mPopupWindow == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.config_popup, null);
			mPopupWindow = new PopupWindow(view, view.getWidth(),view.getHeight());

	        View.OnClickListener clickListener = new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Each menu action opens its screen or dialog and then dismisses the popup.
	            	switch (v.getId()) {
					case R.id.tvModeOne:
						startActivity(new Intent(DeviceListActivity.this, SmartLinkActivity.class));
						mPopupWindow.dismiss();
						break;
					case R.id.tvModeTwo:
						addDeviceDialog();
						mPopupWindow.dismiss();
						break;
					case R.id.tvModeThree:
						startActivity(new Intent(DeviceListActivity.this, AboutUsActivity.class));
						mPopupWindow.dismiss();
						break;
					case R.id.tvModeBind:
						startActivity(new Intent(DeviceListActivity.this, ModeBindActivity.class));
						mPopupWindow.dismiss();
						break;
					default:
						break;
					}
	            }
	        };
	        
	        view.findViewById(R.id.tvModeOne).setOnClickListener(clickListener);
	        view.findViewById(R.id.tvModeTwo).setOnClickListener(clickListener);
	        view.findViewById(R.id.tvModeThree).setOnClickListener(clickListener);
	        view.findViewById(R.id.tvModeBind).setOnClickListener(clickListener);
	        
	        mPopupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
	        		WindowManager.LayoutParams.WRAP_CONTENT);
	        mPopupWindow.setFocusable(true);
	        mPopupWindow.setOutsideTouchable(true);
	        // The background drawable, together with outside touch, lets a touch outside the menu
	        // or the Back key dismiss it.
	        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	        mPopupWindow.setTouchable(true);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back opens the exit prompt; the event then still goes on to the
		// default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)&& event.getAction() == KeyEvent.ACTION_DOWN) {
			exitAlert();
		}
		return super.dispatchKeyEvent(event);
	}

	/**退出提示框*/
	private void exitAlert(){
		ExitAlertDialog.Builder builder = new ExitAlertDialog.Builder(DeviceListActivity.this);
		builder.setMessage(getResources().getString(R.string.exit_app));
		builder.setTitle(getResources().getString(R.string.xitong));
		builder.setPositiveButton(getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								// Confirming stops the TCP connection before the activity
								// finishes.
								GlinkAgent.getInstance().stopTcpConnect();
								finish();
							}
						});

		builder.setNegativeButton(getResources().getString(R.string.quxiao), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}
	
	/**扫描成添加设备*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned intent with data counts as a scan; the text must contain HiLink or it is
		// rejected.
		if(data != null){
			String code = data.getStringExtra("result");
			if(code.indexOf("HiLink") < 0){
				Toast.makeText(this, "请扫描有效二维码", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Fields are split on &. Field 0 is the MAC and field 3, when present, is the type.
			// Example: aabbccddeeff&x&y&TYPE_A&HiLink gives MAC AABBCCDDEEFF and type TYPE_A; with
			// three fields or fewer the type stays TYPE_DEFAULT.
			String [] codes = code.split("&");
			String mac = codes[0];//设备MAC
			String type = "TYPE_DEFAULT";
			if(codes.length > 3){
				type = codes[3];//设备类型
			}
			
			String upMac = mac.toUpperCase();
			
			DeviceInfoDao db = new DeviceInfoDao(DeviceListActivity.this);
			// A MAC already in the database is rejected with a toast. Otherwise it is saved,
			// listed at state -1 and sent to be bound, and subDeviceListener reports the outcome.
			boolean isExist = db.isDeviceExist(upMac);//是否已经存在
			if(isExist){
				db.closeDb();
				Toast.makeText(this, getResources().getString(R.string.device_haved), Toast.LENGTH_SHORT).show();
				return;
			}else{
				DeviceInfoCache dc = new DeviceInfoCache("",getResources().getString(R.string.device), "888888",upMac, type);
				
				db.insertSingleData(dc);
				db.closeDb();
				dc.setOnLine(-1);
				deviceList.add(dc);
				deviceAdapter.updateList(deviceList);
				
				GlinkAgent.getInstance().gotoSubDevice(dc.getMac(), subDeviceListener);
			}
		}
	}
}
