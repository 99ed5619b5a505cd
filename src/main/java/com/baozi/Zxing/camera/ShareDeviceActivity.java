/*
 * Shows a device's name and MAC with a QR code whose text joins the MAC, the fixed word HiLink,
 * the name and the type with '&'. The device comes from the "DEVICE" extra. createQRCode turns
 * that text into a black-and-white bitmap; if encoding fails, the image view keeps its layout
 * content.
 */
package com.baozi.Zxing.camera;

import java.util.Hashtable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 分享设备：显示设备名称、MAC 和设备二维码，
 * 二维码内容为 MAC&HiLink&名称&类型，由设备列表的扫描添加读取
 */
public class ShareDeviceActivity extends Activity {
	/**
	 * Requested side in pixels; QRCodeWriter can return a larger matrix when the code needs more
	 * room, and the bitmap takes the matrix size.
	 */
	private static final int QR_SIZE = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_share);

		DeviceInfoCache device = (DeviceInfoCache) getIntent().getSerializableExtra("DEVICE");

		((TextView) findViewById(R.id.tvDeviceName)).setText(device.getName());
		((TextView) findViewById(R.id.tvDeviceMac)).setText(device.getMac());

		// 名称里的 & 会打乱字段顺序，去掉
		String code = device.getMac() + "&HiLink&" + device.getName().replace("&", "") + "&" + device.getType();
		Bitmap bitmap = createQRCode(code);
		if (bitmap != null) {
			((ImageView) findViewById(R.id.imgShare)).setImageBitmap(bitmap);
		}

		findViewById(R.id.tvBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 生成二维码图片 */
	private Bitmap createQRCode(String text) {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");// 设备名称可能是中文
		// Uses a quiet zone of one module instead of the library default of four, leaving more of
		// the image for the code itself.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
		} catch (WriterException e) {
			Log.e("ShareDeviceActivity", "生成二维码失败：" + e);
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row: with width 500, module (x=3, y=2) lands at 2*500+3
				// = 1003.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
