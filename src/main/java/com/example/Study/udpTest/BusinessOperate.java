/*
 * Writes bytes to a device over a LAN socket looked up by MAC on a new background thread, then
 * reports the outcome on the main thread through SendPipeListener.
 */
package com.example.Study.udpTest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.SendPipeListener;

import java.io.IOException;
import java.net.Socket;

/**
 * 经局域网连接向模块发送数据。
 */
public class BusinessOperate {

	/** 写到该MAC的局域网连接，结果（0 成功）在主线程告诉监听器 */
	public void sendCommmand(final Context context, final String mac, final byte[] bytes,
			final SendPipeListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				String reason = "";
				// A missing socket is turned into an IOException, so it takes the same failure
				// path as a failed write.
				Socket socket = SocketThreadManager.sharedInstance(context).getTCPClient(mac);
				try {
					if (socket == null) {
						throw new IOException("无局域网连接：" + mac);
					}
					socket.getOutputStream().write(bytes);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					// Any failure gives code -1 with the exception text as reason; success leaves
					// 0 and an empty reason.
					code = -1;
					reason = e.toString();
				}
				// Copied to finals because the posted Runnable can capture only effectively final
				// locals.
				final int resultCode = code;
				final String resultReason = reason;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						try {
							// The listener gets a new MessageEntity wrapping the sent bytes and
							// MAC, not an object from the caller.
							listener.onSendLocalPipeData(new MessageEntity(bytes, "", mac), resultCode, resultReason);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
}
