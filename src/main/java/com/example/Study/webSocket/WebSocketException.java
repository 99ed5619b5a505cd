/*
 * Checked exception for protocol errors; it reaches the main thread inside ProtocolViolation.
 */
package com.example.Study.webSocket;

/**
 * 连接协议错误
 */
public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
