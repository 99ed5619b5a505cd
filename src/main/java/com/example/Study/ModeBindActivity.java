/*
 * Sends a bind or unbind request for two module MACs entered by the user through
 * GlinkAgent.deviceRelationBind, and reports the outcome in a toast. Both inputs must be exactly
 * 12 characters after trimming and are upper-cased before sending. A result code of 1 counts as
 * success.
 */
package com.example.Study;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.service.GlinkAgent;
import com.example.gicisky.HLKStudy.R;

/**
 * 模块绑定：两个模块MAC，绑定或解绑
 */
public class ModeBindActivity extends BaseActivity implements View.OnClickListener {
	private EditText m_edMacOne, m_edMacTwo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modebind);

		m_edMacOne = (EditText) findViewById(R.id.edMacOne);
		m_edMacTwo = (EditText) findViewById(R.id.edMacTwo);

		findViewById(R.id.tvDelete).setOnClickListener(this);
		findViewById(R.id.btnBindModel).setOnClickListener(this);
		findViewById(R.id.btnUnBindModel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDelete:
			finish();
			break;
		case R.id.btnBindModel:// 绑定
			relationBind(true);
			break;
		case R.id.btnUnBindModel:// 解绑
			relationBind(false);
			break;
		default:
			break;
		}
	}

	private void relationBind(boolean bind) {
		String macOne = m_edMacOne.getText().toString().trim();
		String macTwo = m_edMacTwo.getText().toString().trim();
		// Only the length is checked: "a1b2c3d4e5f6" passes and is sent as "A1B2C3D4E5F6", while a
		// form with colons is 17 characters long and is refused.
		if (macOne.length() != 12 || macTwo.length() != 12) {
			Toast.makeText(this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
			return;
		}
		GlinkAgent.getInstance().deviceRelationBind(macOne.toUpperCase(), macTwo.toUpperCase(), bind,
				deviceRelationBindListener);
	}

	private DeviceRelationBindListener deviceRelationBindListener = new DeviceRelationBindListener() {

		@Override
		public void onDeviceRelationBind(String deviceId, String relationId, int result) throws RemoteException {
			// Any code other than 1 shows the failure text.
			if (result == 1) {
				Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.bangding_ok), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.bangding_error), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};
}
