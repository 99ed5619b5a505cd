/*
 * Sends the phone's current Wi-Fi name and a typed password to nearby modules through
 * SmartLinkExportObject and reports how it went. A UdpServer thread is also started at creation,
 * and both objects are given the same handler, which shows the end or success result on the main
 * thread. Configure shows the loading dialog and locks itself. Stop, the back key, the delete view
 * and dismissing the dialog each close the exporter's connection and reset the buttons. On success
 * a one-time dialog appears, and confirming it finishes the screen and sends a BACK_SEARCH
 * broadcast.
 */
package com.example.Study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.view.AreaAddWindowHint;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;
import com.example.smartlink_android.helper.SmartLinkExportObject;
import com.example.smartlink_android.helper.UdpServer;

/**
 * Airkiss一键配置
 * 
 */
public class SmartLinkActivity extends Activity {
	private TextView m_tvSSID;
	private EditText m_edPwd;
	private Button m_btnConfig, m_btnStop;

	private UdpServer udpServer = null;
	private SmartLinkExportObject smartLinkExportObject = null;
	private String SSID, PWD;

	private LoadingDialog dialog;// 加载数据动画
	private boolean isDialogShow = false;

	/** 处理配置结果 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 配置结束
			case -654123:
				dialog.dismiss();
				m_btnConfig.setEnabled(true);
				m_btnStop.setEnabled(false);
				Toast.makeText(SmartLinkActivity.this, "配置结束！", Toast.LENGTH_SHORT).show();

				break;
			// 配置成功
			case 666888:
				Toast.makeText(SmartLinkActivity.this, "配置成功！！", Toast.LENGTH_SHORT).show();
				smartLinkExportObject.closeConnection();
				// Several success messages may arrive in one run; isDialogShow lets only the first
				// open the result dialog, and Configure, Stop, back or dismissing the loading
				// dialog clear it again.
				if (!isDialogShow) {
					isDialogShow = true;

					// 返回对话框
					returnDialog();
				}

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airkiss);
		dialog = new LoadingDialog(this, R.style.Dialog, new LoadingDialog.dialogdismissListener() {

			@Override
			public void onDismiss() {
				isDialogShow = false;
				m_btnConfig.setEnabled(true);
				m_btnStop.setEnabled(false);
				smartLinkExportObject.closeConnection();
			}
		});

		smartLinkExportObject = new SmartLinkExportObject(this);
		udpServer = new UdpServer(handler);
		// UdpServer keeps running on its own thread from creation until onDestroy asks it to stop.
		new Thread(udpServer).start();
		m_tvSSID = (TextView) findViewById(R.id.tvSSID);
		m_edPwd = (EditText) findViewById(R.id.edPwd);
		m_btnConfig = (Button) findViewById(R.id.tvConfig);
		m_btnStop = (Button) findViewById(R.id.tvStop);

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		String ssid = wifiInfo.getSSID();
		// getAndroidSDKVersion parses the Build.VERSION.SDK string, and above level 13 the double
		// quotes around the name are removed, so "Home" with quotes becomes Home; if parsing fails
		// the level is 0 and the quotes stay.
		if (getAndroidSDKVersion() > 13) {
			ssid = ssid.replaceAll("\"", "");
		}
		m_tvSSID.setText(ssid);

		m_btnConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
				dialog.updateStatusText("正在配置，请稍后...");

				// The SSID is read back from the label rather than from WifiInfo, so the
				// quote-stripped text shown is what gets sent.
				SSID = m_tvSSID.getText().toString();
				PWD = m_edPwd.getText().toString();

				m_btnConfig.setEnabled(false);
				m_btnStop.setEnabled(true);

				// Cleared at the start of each run so a success in this run can still open the
				// result dialog.
				isDialogShow = false;
				smartLinkExportObject.connectWithSSID(SSID, PWD, handler);

			}
		});

		m_btnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isDialogShow = false;
				m_btnConfig.setEnabled(true);
				m_btnStop.setEnabled(false);
				Toast.makeText(SmartLinkActivity.this, "Stop！", Toast.LENGTH_SHORT).show();

				smartLinkExportObject.closeConnection();

			}
		});

		findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				smartLinkExportObject.closeConnection();
				finish();

			}
		});
	}

	/**
	 * 配置成功提示对话框
	 * 
	 */
	private void returnDialog() {
		new AreaAddWindowHint(SmartLinkActivity.this, R.style.Dialogstyle, "系统提示", new AreaAddWindowHint.PeriodListener() {

			@Override
			public void refreshListener(String text) {
				// Closes this screen, then broadcasts the BACK_SEARCH action for any registered
				// receiver.
				finish();
				Intent it = new Intent();
				it.setAction("BACK_SEARCH");
				sendBroadcast(it);

			}
		}, "模块配置成功！").show();
	}

	/**
	 * 按下返回键时停止配置
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back resets the state; the event still goes to super, so normal
		// back handling carries on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			isDialogShow = false;
			m_btnConfig.setEnabled(true);
			m_btnStop.setEnabled(false);
			smartLinkExportObject.closeConnection();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The wait loop spins until getLifeMsg returns false after setUdpLife(false), so it runs
		// on a new thread to keep the main thread free during teardown.
		new Thread(new Runnable() {
			public void run() {
				if (udpServer != null) {
					udpServer.setUdpLife(false);

					while (udpServer.getLifeMsg()) {

					}
					Looper.getMainLooper();

				}
			};
		}).start();

	}

	/**
	 * Returns the SDK level parsed from the string field Build.VERSION.SDK, for example "19" gives
	 * 19, or 0 when the text is not a number.
	 */
	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {

		}
		return version;
	}

}
