/*
 * Event types passed from the reader thread to the connection's main-thread Handler as
 * Message.obj. The handler tells them apart with instanceof, and every subclass holds only final
 * fields set in its constructor, so an event is fully formed before it crosses threads.
 */
package com.example.Study.webSocket;

import com.example.Study.interFace.MessageEntity;

/**
 * WebSocketReader 交给主线程 Handler 的各种消息
 */
public class WebSocketMessage {

	/**
	 * Empty common base used only as a type; this Message is unrelated to android.os.Message.
	 */
	public static class Message {
	}

	/** 握手结果 */
	public static class ServerHandshake extends Message {
		public final boolean mSuccess;

		public ServerHandshake(boolean success) {
			mSuccess = success;
		}
	}

	/** 握手时服务器返回 300 及以上的状态 */
	public static class ServerError extends Message {
		public final int mStatusCode;
		public final String mStatusMessage;

		public ServerError(int statusCode, String statusMessage) {
			mStatusCode = statusCode;
			mStatusMessage = statusMessage;
		}
	}

	/** 连接关闭（code 1000 为正常关闭） */
	public static class Close extends Message {
		public final int mCode;
		public final String mReason;

		/**
		 * The reason defaults to null, and the connection passes it to onClose unchanged.
		 */
		public Close(int code) {
			this(code, null);
		}

		public Close(int code, String reason) {
			mCode = code;
			mReason = reason;
		}
	}

	public static class Ping extends Message {
		/**
		 * Ping and Pong keep their payloads, but the connection's handler has no branch for
		 * either, so both are ignored.
		 */
		public final byte[] mPayload;

		public Ping(byte[] payload) {
			mPayload = payload;
		}
	}

	public static class Pong extends Message {
		public final byte[] mPayload;

		public Pong(byte[] payload) {
			mPayload = payload;
		}
	}

	/** 文字消息：mEntity 的内容为文字，目标 MAC 为来源 */
	public static class TextMessage extends Message {
		public final MessageEntity mEntity;
		/** 附带的原始文字，读取器传 null */
		public final String mRaw;

		public TextMessage(MessageEntity entity, String raw) {
			mEntity = entity;
			mRaw = raw;
		}
	}

	/** 一帧数据：mEntity 的内容为 byte[]，目标 MAC 为设备 MAC 或 "MQW"（服务器帧） */
	public static class HexTextMessage extends Message {
		public final MessageEntity mEntity;
		/** 附带的原始文字，读取器传 null */
		public final String mRaw;

		public HexTextMessage(MessageEntity entity, String raw) {
			mEntity = entity;
			mRaw = raw;
		}
	}

	public static class BinaryMessage extends Message {
		public final byte[] mPayload;

		public BinaryMessage(byte[] payload) {
			mPayload = payload;
		}
	}

	/** 读取时连接断开（SocketException） */
	public static class ConnectionLost extends Message {
	}

	/** 协议错误 */
	public static class ProtocolViolation extends Message {
		public final WebSocketException mException;

		public ProtocolViolation(WebSocketException e) {
			mException = e;
		}
	}

	/** 其它异常 */
	public static class Error extends Message {
		/**
		 * Covers exceptions that no other event type covers; the connection reports it as
		 * CLOSE_INTERNAL_ERROR with the exception's text.
		 */
		public final Exception mException;

		public Error(Exception e) {
			mException = e;
		}
	}
}
