package com.example.Study.webSocket;

/**
 * 与云服务器的长连接
 */
public interface WebSocket {

	/**
	 * 连接事件，都在主线程回调
	 */
	interface ConnectionHandler {

		/** onClose 的 code：正常关闭 */
		int CLOSE_NORMAL = 1;
		/** 连不上服务器（reason 为异常文字，如 "java.net.ConnectException: ..."） */
		int CLOSE_CANNOT_CONNECT = 2;
		/** 连接断开 */
		int CLOSE_CONNECTION_LOST = 3;
		/** 协议错误 */
		int CLOSE_PROTOCOL_ERROR = 4;
		/** 内部错误 */
		int CLOSE_INTERNAL_ERROR = 5;
		/** 服务器返回错误状态 */
		int CLOSE_SERVER_ERROR = 6;

		/** 连接已建立 */
		void onOpen();

		/** 文字消息及其来源（MAC，或服务器帧的 "MQW"） */
		void onTextMessage(String payload, String macAddress);

		/** 一帧数据：设备帧为去掉帧头的数据和设备 MAC，服务器帧为整帧和 "MQW" */
		void onHexTextMessage(byte[] data, String macAddress);

		/**
		 * Gets a BinaryMessage payload unchanged. The CLOSE_ codes above are this interface's own
		 * values 1 to 6; a close code of 1000 is mapped to CLOSE_NORMAL.
		 */
		void onBinaryMessage(byte[] payload);

		/** 连接关闭或失败 */
		void onClose(int code, String reason);
	}
}
