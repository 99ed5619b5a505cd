/*
 * Takes speech through a cloud dictation recognizer and shows the recognized text. When a
 * session's last result arrives, it broadcasts that text as hex in a "SEND_DATA" intent. The
 * recognizer sends partial results to mRecognizerListener, which collects them in mResultBuffer.
 * The buffer is cleared only when a new session starts from the recognize button.
 */
package com.example.Study;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.gicisky.HLKStudy.R;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音发送：听写识别出的文字显示出来，并以十六进制经控制台（ControlDeviceActivity 的 "SEND_DATA" 广播）发给设备
 */
public class AsrDemo extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AsrDemo";

	// 语音听写对象
	private SpeechRecognizer mIat;
	// 识别出的文字
	private TextView m_tvResult;
	// 一次会话中多次返回的结果累加在这里
	private StringBuffer mResultBuffer = new StringBuffer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yuyintest);

		m_tvResult = (TextView) findViewById(R.id.isr_text);
		findViewById(R.id.isr_recognize).setOnClickListener(this);
		findViewById(R.id.isr_stop).setOnClickListener(this);
		findViewById(R.id.isr_cancel).setOnClickListener(this);
		findViewById(R.id.tvDelete).setOnClickListener(this);

		mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
		// createRecognizer can return null; mIat then stays null and every button except back only
		// shows a tip.
		if (mIat == null) {
			showTip("语音组件创建失败");
			return;
		}
		mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
	}

	@Override
	public void onClick(View v) {
		// Checked before the null test so that back still works without a recognizer.
		if (v.getId() == R.id.tvDelete) {
			finish();
			return;
		}
		if (mIat == null) {
			showTip("语音组件创建失败");
			return;
		}
		switch (v.getId()) {
		case R.id.isr_recognize:// 开始听写
			m_tvResult.setText("");
			// Clears text from the previous session before new results are appended.
			mResultBuffer.setLength(0);
			// Results arrive at mRecognizerListener; any code other than SUCCESS means no session
			// started.
			int ret = mIat.startListening(mRecognizerListener);
			if (ret != ErrorCode.SUCCESS) {
				showTip("听写失败，错误码：" + ret);
			} else {
				showTip("请开始说话…");
			}
			break;
		case R.id.isr_stop:// 停止听写
			mIat.stopListening();
			break;
		case R.id.isr_cancel:// 取消听写
			mIat.cancel();
			showTip("已取消");
			break;
		default:
			break;
		}
	}

	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			if (code != ErrorCode.SUCCESS) {
				showTip("初始化失败，错误码：" + code);
			}
		}
	};

	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			Log.e(TAG, "开始说话");
		}

		@Override
		public void onEndOfSpeech() {
			Log.e(TAG, "结束说话");
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Each callback adds its words to the buffer, so the view shows the sentence as it
			// grows.
			mResultBuffer.append(parseIatResult(results.getResultString()));
			m_tvResult.setText(mResultBuffer.toString());
			if (isLast) {
				// Only the final result triggers a send, and it sends the whole buffer: pieces
				// "打开" and "灯" go out as one message, "打开灯".
				sendText(mResultBuffer.toString());
			}
		}

		@Override
		public void onError(SpeechError error) {
			showTip(error.getPlainDescription(true));
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * 识别出的文字转成十六进制，交给控制台发送
	 */
	private void sendText(String text) {
		// Nothing is broadcast for an empty result.
		if (text.equals("")) {
			return;
		}
		Intent intent = new Intent("SEND_DATA");
		// Limits delivery to receivers inside this app's own package.
		intent.setPackage(getPackageName());
		// Each char becomes hex through toHexString; for example "ab" is sent as "6162".
		intent.putExtra("SEND_DATA_MSG", BaseVolume.toHexString(text));
		sendBroadcast(intent);
	}

	/**
	 * 听写结果（json）：ws 中每个词取第一个候选 cw 的 w，连起来即为文字
	 */
	private String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			// For {"ws":[{"cw":[{"w":"打开"}]},{"cw":[{"w":"灯"}]}]} the loop yields "打开灯".
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			// A malformed result returns the words read before the error, which may be "".
			e.printStackTrace();
		}
		return ret.toString();
	}

	private void showTip(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIat != null) {
			// Stops a session that is still running when the activity goes away.
			mIat.cancel();
		}
	}
}
