/*
 * Both limits are fixed at 128 KiB (131072 bytes) because the class has no setters.
 */
package com.example.Study.webSocket;

/**
 * 连接参数：单次读取的帧缓冲与消息缓冲的大小（字节）
 */
public class WebSocketOptions {
	private int mMaxFramePayloadSize = 128 * 1024;
	private int mMaxMessagePayloadSize = 128 * 1024;

	public int getMaxFramePayloadSize() {
		return mMaxFramePayloadSize;
	}

	public int getMaxMessagePayloadSize() {
		return mMaxMessagePayloadSize;
	}
}
