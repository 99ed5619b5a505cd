/*
 * A ByteArrayOutputStream that only adds a constructor with a caller-chosen initial capacity.
 */
package com.example.Study;

import java.io.ByteArrayOutputStream;

/**
 * WebSocketReader 收集消息数据的缓冲区（write / reset 来自 ByteArrayOutputStream）
 */
public class NoCopyByteArrayOutputStream extends ByteArrayOutputStream {

	public NoCopyByteArrayOutputStream(int size) {
		super(size);
	}
}
