/*
 * Device menu screen: it shows "name(MAC)" for the device in the "device" extra and opens the
 * light or command screen. It passes the same object on under the same key.
 */
package com.example.Study;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;

/**
 * 设备界面：显示设备名称和MAC，进入灯光控制或指令控制（同一个设备）
 */
public class ShowDemoActivity extends BaseActivity implements View.OnClickListener {
	private DeviceInfoCache newDevice;
	private TextView m_tvName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showdemo);

		newDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");

		m_tvName = (TextView) findViewById(R.id.tvName);
		// A device named "Lamp" with MAC "A1B2C3D4E5F6" is shown as "Lamp(A1B2C3D4E5F6)".
		m_tvName.setText(newDevice.getName() + "(" + newDevice.getMac() + ")");

		findViewById(R.id.tvDelete).setOnClickListener(this);
		findViewById(R.id.tvLight).setOnClickListener(this);
		findViewById(R.id.btn_cmd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDelete:
			finish();
			break;
		case R.id.tvLight:// 灯光控制
			startActivity(new Intent(ShowDemoActivity.this, ControlLightActivity.class)
					.putExtra("device", newDevice));
			break;
		case R.id.btn_cmd:// 指令控制
			startActivity(new Intent(ShowDemoActivity.this, ControlDeviceActivity.class)
					.putExtra("device", newDevice));
			break;
		default:
			break;
		}
	}
}
