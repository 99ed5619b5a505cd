/*
 * Shows an about screen where a close control finishes the activity, one button opens a web page
 * in whatever app handles VIEW intents, and another starts a phone call. Text views show the app
 * name with its version, the user name stored in the "MySmartHome" preferences, and a fixed
 * password label.
 */
package com.example.Study;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * 关于我们的界面
 */
public class AboutUsActivity extends BaseActivity {

	/**
	 * These three views are looked up once in onCreate and are only written there.
	 */
	private TextView m_tvVersion;
	private TextView m_tvUser;
	private TextView m_tvPwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);

		findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutUsActivity.this.finish();
			}
		});

		//点击跳转到官网
		findViewById(R.id.btnCallGicisky).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor-site.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		//点击拨打客服电话
		findViewById(R.id.btnCallPhone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialPhoneNumber("15500000000");
			}
		});

		m_tvVersion = (TextView) findViewById(R.id.tvVersion);
		m_tvUser = (TextView) findViewById(R.id.tvUser);
		m_tvPwd = (TextView) findViewById(R.id.tvPwd);

		String str = NetworkUtils.getVersion(AboutUsActivity.this);
		// The label is the app name, two spaces, then "V" followed by the version string from
		// NetworkUtils.
		m_tvVersion.setText(getString(R.string.app_name) + "  V" + str);

		SharedPreferences mySharedPreferences= getSharedPreferences("MySmartHome", Activity.MODE_PRIVATE);
		// The empty default means the user line shows only its label when nothing has been stored
		// under "SharedPreferencesUser".
		String user = mySharedPreferences.getString("SharedPreferencesUser", "");

		m_tvUser.setText("用户：" + user);
		m_tvPwd.setText("密码：" + "888888");
	}

	//拨打电话
	private void dialPhoneNumber(String phoneNumber) {
		// ACTION_CALL places the call directly instead of opening the dialer, and the intent is
		// started only if some activity resolves it, so on a device with none the tap does
		// nothing.
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}
}
