/*
 * Static helpers for the time prefix of log lines, hex text to and from bytes, a one-byte additive
 * checksum and array slicing. No fields are shared, so the methods keep no state between calls.
 */
package com.example.Study;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 公共工具：时间文字、十六进制转换、校验和
 */
public class BaseVolume {

	/**
	 * 当前时间，如 "14:05:09 "，显示在每行收发记录前面（末尾带一个空格）
	 */
	public static String getTime() {
		// A new formatter is made on every call, so no SimpleDateFormat instance is shared between
		// callers.
		return new SimpleDateFormat("HH:mm:ss ", Locale.getDefault()).format(new Date());
	}

	/**
	 * 字节转小写十六进制，无分隔符，如 {0x67, 0x0A} 得 "670a"；null 得 ""
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder();
		if (src == null) {
			return "";
		}
		for (byte b : src) {
			// The & 0xFF makes a negative byte positive, so -1 prints as ff rather than ffffffff.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 字节转大写十六进制，字节之间一个空格，如 {0xCC, 0x01} 得 "CC 01"；null 得 ""
	 */
	public static String getHexBinString(byte[] src) {
		StringBuilder sb = new StringBuilder();
		if (src == null) {
			return "";
		}
		for (int i = 0; i < src.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", src[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 每个字符写成两位小写十六进制，如 "gicisky" 得 "67696369736b79"
	 */
	public static String toHexString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// %02x only pads to at least two digits, so a char above 0xFF such as 0x4E2D gives
			// four digits, 4e2d.
			sb.append(String.format("%02x", (int) s.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * 把各段十六进制文字连在一起后按两位一字节转换（大小写均可，null 段跳过）。
	 * 连接后的文字按开头起两两切分，若总长为奇数，最后剩下的一位不成字节，被丢弃。
	 *
	 * @throws IllegalArgumentException 含非十六进制字符时
	 */
	public static byte[] hexStringToBytes(String... hexStrings) {
		StringBuilder sb = new StringBuilder();
		for (String s : hexStrings) {
			if (s != null) {
				sb.append(s);
			}
		}
		String hex = sb.toString();
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Character.digit returns -1 for a char that is not a hex digit, and the check below
			// rejects it.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("不是十六进制数据：" + hex);
			}
			// For "cC", high is 12 and low is 12, giving 0xCC, which is stored as the byte -52.
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}

	/**
	 * 校验和：所有字节相加后取低 8 位，写成两位小写十六进制，如 {0xFF, 0x02} 得 "01"
	 */
	public static String getCheck(byte[] data) {
		int sum = 0;
		for (byte b : data) {
			// The int sum wraps only on very large arrays, and wrapping still leaves the low 8
			// bits right because 2^32 is a multiple of 256.
			sum += b & 0xFF;
		}
		return String.format("%02x", sum & 0xFF);
	}

	/**
	 * 从 begin 起取 count 个字节
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		// begin + count must lie within src, or arraycopy throws IndexOutOfBoundsException; a
		// negative count already fails when the array is created.
		System.arraycopy(src, begin, bs, 0, count);
		return bs;
	}
}
