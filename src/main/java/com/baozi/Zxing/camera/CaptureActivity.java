/*
 * Scans a QR code from the camera preview and returns its text to the caller through setResult.
 * The camera is opened in onResume and released in onPause. The SurfaceHolder callbacks record
 * whether a preview surface exists, so whichever of the two arrives second attaches the display.
 * Each preview frame goes to previewCallback, which decodes the luminance plane with one reused
 * QRCodeReader. The first frame that decodes ends the activity.
 */
package com.baozi.Zxing.camera;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.example.gicisky.HLKStudy.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 二维码扫描：打开摄像头预览，从预览帧中解析二维码，
 * 解析成功后把内容放在 "result" 里返回给调用者
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CaptureActivity";

	private Camera camera = null;
	private SurfaceHolder surfaceHolder = null;// 预览界面已创建时不为空
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mo_scanner_main);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.mo_scanner_preview_view);
		surfaceView.getHolder().addCallback(this);

		findViewById(R.id.tvBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeCamera();
	}

	/** 打开摄像头，开始预览并接收预览帧 */
	private void openCamera() {
		// onResume can run more than once; a camera that is already held is kept as it is.
		if (camera != null) {
			return;
		}
		try {
			// Camera.open() throws a RuntimeException when the camera is busy or unavailable, and
			// returns null when the device has no back-facing camera; both cases end at the null
			// check below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "打开摄像头失败：" + e);
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			return;
		}

		// 能连续对焦就连续对焦
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		camera.setDisplayOrientation(90);// 竖屏
		camera.setPreviewCallback(previewCallback);
		// If surfaceCreated has not run yet, the preview starts without a display and
		// surfaceCreated attaches it later.
		if (surfaceHolder != null) {
			setPreviewDisplay(surfaceHolder);
		}
		camera.startPreview();
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Log.e(TAG, "设置预览界面失败：" + e);
		}
	}

	/** 停止预览并释放摄像头 */
	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches previewCallback after
			// the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** 每一帧预览数据(NV21)都尝试解析二维码，解析不出来就等下一帧 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// Tests the field rather than cam, so frames that arrive after closeCamera has set it
			// to null are dropped.
			if (camera == null || data == null) {
				return;
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Only the first width*height bytes, the Y plane of NV21, are read; for example
			// 640x480 needs 307200 of the 460800 bytes in a full frame.
			if (data.length < size.width * size.height) {
				return;
			}
			// The crop is the whole frame and reverse is false, so the image is decoded exactly as
			// delivered.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false);
			Result result;
			try {
				result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// This frame has no code or a damaged one, so return and wait for the next frame.
				return;
			} finally {
				// Runs on success and on failure, so the shared reader starts clean for the next
				// frame.
				reader.reset();
			}

			String text = result.getText();
			Log.e(TAG, "扫描结果：" + text);
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			// Releasing before finish stops further callbacks; the closeCamera calls in onPause
			// and onDestroy then find camera null and do nothing.
			closeCamera();
			finish();
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept so that openCamera can attach it when the camera opens after the surface already
		// exists.
		surfaceHolder = holder;
		if (camera != null) {
			setPreviewDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// From here on openCamera starts the preview without attaching a display.
		surfaceHolder = null;
	}
}
