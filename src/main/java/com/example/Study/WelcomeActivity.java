/*
 * Shows the app name and version, then after 1.5 seconds opens DeviceListActivity and closes
 * itself.
 */
package com.example.Study;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

public class WelcomeActivity extends BaseActivity {
	
   /**
    * Any message this handler gets opens the device list, so the single delayed message 1 is what
    * triggers the move.
    */
   Handler handler=new Handler(){

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		startActivity(new Intent(WelcomeActivity.this, DeviceListActivity.class));
		finish();
		
	}
	   
   };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		TextView m_tvVersion=(TextView) findViewById(R.id.tvVersion);
		String version=NetworkUtils.getVersion(this);
		m_tvVersion.setText(getString(R.string.app_name)+"\n\n Android版 V"+version);
		new Thread(){
			public void run() {
				// The thread only schedules the message; the 1500 ms wait happens in the main
				// looper's queue.
				handler.sendEmptyMessageDelayed(1, 1500);
				
			}
		}.start();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping a pending message 1 stops a splash that was left early from still opening the
		// device list.
		handler.removeMessages(1);
	}

}
