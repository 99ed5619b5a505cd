/*
 * Keeps one TCP link to the server. connect() opens the channel on a short-lived thread; on
 * success it stores the channel, posts an open event and starts a WebSocketReader, which posts
 * what it reads to a MasterHandler on the main looper. Each attempt carries a generation number,
 * and reconnect() raises it, so isCurrent() drops events from an older channel or connector thread
 * before they reach the ConnectionHandler. A close or error event shuts the channel and reader
 * before onClose runs, and isConnected() then stays false until the next connect.
 */
package com.example.Study.webSocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.Study.NetworkUtils;
import com.example.Study.interFace.MessageEntity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * TCP 长连接：创建时即在后台线程连接云服务器（NetworkUtils.getServerHost）的 9999 端口，
 * 由 WebSocketReader 读取，读取器交来的消息在主线程转给 ConnectionHandler。
 */
public class WebSocketConnection {
	private static final String TAG = "WebSocketConnection";
	private static final int SERVER_PORT = 9999;
	/**
	 * The connect timeout is in milliseconds (10 s); an attempt that fails or times out is
	 * reported as CLOSE_CANNOT_CONNECT.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private final Context mContext;
	private final WebSocket.ConnectionHandler mHandler;
	private final WebSocketOptions mOptions = new WebSocketOptions();

	private SocketChannel mChannel;
	private WebSocketReader mReader;
	/** 每次连接加一；旧连接（及其读取器）交来的消息按此丢弃 */
	private int mGeneration = 0;

	public WebSocketConnection(Context context, WebSocket.ConnectionHandler handler) {
		mContext = context;
		mHandler = handler;
		connect();
	}

	/** 是否已连上服务器 */
	public synchronized boolean isConnected() {
		// This is true only after the connector thread has stored a connected channel; it is false
		// while an attempt is still running and after closeChannel().
		return mChannel != null && mChannel.isConnected();
	}

	/** 关闭当前连接（不回调 onClose）后重新连接 */
	public synchronized void reconnect() {
		Log.d(TAG, "reconnect");
		// The old reader and channel are closed before connect() raises the generation; the old
		// handler then fails isCurrent(), so that close never reaches onClose.
		closeChannel();
		connect();
	}

	private synchronized boolean isCurrent(int generation) {
		return generation == mGeneration;
	}

	private synchronized void connect() {
		// The number is raised under the lock so each attempt gets its own value; for example, the
		// first connect() uses 1 and a later reconnect() uses 2.
		final int generation = ++mGeneration;
		final String host = NetworkUtils.getServerHost(mContext);
		// The handler is bound to this attempt's generation, and its messages run on the main
		// looper whichever thread posts them.
		final Handler master = new MasterHandler(generation);

		new Thread("WebSocketConnector") {
			@Override
			public void run() {
				SocketChannel channel = null;
				try {
					channel = SocketChannel.open();
					channel.socket().connect(new InetSocketAddress(host, SERVER_PORT), CONNECT_TIMEOUT);
				} catch (final IOException e) {
					Log.d(TAG, "connect failed: " + e);
					closeQuietly(channel);
					// The failure is posted to the main thread so onClose runs there like every
					// other event; it is skipped when a newer attempt has replaced this one.
					master.post(new Runnable() {
						@Override
						public void run() {
							if (isCurrent(generation)) {
								mHandler.onClose(WebSocket.ConnectionHandler.CLOSE_CANNOT_CONNECT, e.toString());
							}
						}
					});
					return;
				}
				// The generation check and the store of mChannel run under the same lock that
				// reconnect() takes, so a channel is never stored after a newer attempt has begun.
				synchronized (WebSocketConnection.this) {
					if (!isCurrent(generation)) {
						// reconnect() was called while this attempt was running
						closeQuietly(channel);
						return;
					}
					mChannel = channel;
					// the reader starts in the open state and never posts a handshake, so the
					// open is posted here, ahead of any data it reads
					master.sendMessage(master.obtainMessage(0, new WebSocketMessage.ServerHandshake(true)));
					mReader = new WebSocketReader(master, channel, mOptions, "WebSocketReader");
					mReader.start();
				}
			}
		}.start();
	}

	private synchronized void closeChannel() {
		if (mReader != null) {
			mReader.quit();
			mReader = null;
		}
		closeQuietly(mChannel);
		mChannel = null;
	}

	private static void closeQuietly(SocketChannel channel) {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 主线程上的 Handler，只处理自己那次连接的消息
	 */
	private class MasterHandler extends Handler {
		private final int generation;

		MasterHandler(int generation) {
			super(Looper.getMainLooper());
			this.generation = generation;
		}

		@Override
		public void handleMessage(Message msg) {
			if (!isCurrent(generation)) {
				return;
			}
			Object obj = msg.obj;
			if (obj instanceof WebSocketMessage.ServerHandshake) {
				if (((WebSocketMessage.ServerHandshake) obj).mSuccess) {
					mHandler.onOpen();
				}
				// a failed handshake is preceded by ServerError, which reports it
			} else if (obj instanceof WebSocketMessage.TextMessage) {
				MessageEntity entity = ((WebSocketMessage.TextMessage) obj).mEntity;
				mHandler.onTextMessage((String) entity.getMsgContent(), entity.getToMacAdress());
			} else if (obj instanceof WebSocketMessage.HexTextMessage) {
				MessageEntity entity = ((WebSocketMessage.HexTextMessage) obj).mEntity;
				mHandler.onHexTextMessage((byte[]) entity.getMsgContent(), entity.getToMacAdress());
			} else if (obj instanceof WebSocketMessage.BinaryMessage) {
				mHandler.onBinaryMessage(((WebSocketMessage.BinaryMessage) obj).mPayload);
			} else if (obj instanceof WebSocketMessage.Close) {
				WebSocketMessage.Close close = (WebSocketMessage.Close) obj;
				// Only a Close with code 1000 counts as normal; any other code is reported as a
				// lost connection.
				int code = close.mCode == 1000 ? WebSocket.ConnectionHandler.CLOSE_NORMAL
						: WebSocket.ConnectionHandler.CLOSE_CONNECTION_LOST;
				closed(code, close.mReason);
			} else if (obj instanceof WebSocketMessage.ConnectionLost) {
				closed(WebSocket.ConnectionHandler.CLOSE_CONNECTION_LOST, "WebSockets connection lost");
			} else if (obj instanceof WebSocketMessage.ProtocolViolation) {
				closed(WebSocket.ConnectionHandler.CLOSE_PROTOCOL_ERROR,
						"WebSockets protocol violation: " + ((WebSocketMessage.ProtocolViolation) obj).mException);
			} else if (obj instanceof WebSocketMessage.Error) {
				closed(WebSocket.ConnectionHandler.CLOSE_INTERNAL_ERROR,
						String.valueOf(((WebSocketMessage.Error) obj).mException));
			} else if (obj instanceof WebSocketMessage.ServerError) {
				WebSocketMessage.ServerError error = (WebSocketMessage.ServerError) obj;
				closed(WebSocket.ConnectionHandler.CLOSE_SERVER_ERROR,
						"WebSockets server error " + error.mStatusCode + " (" + error.mStatusMessage + ")");
			}
			// Ping / Pong: nothing to do
		}

		private void closed(int code, String reason) {
			closeChannel();
			mHandler.onClose(code, reason);
		}
	}
}
