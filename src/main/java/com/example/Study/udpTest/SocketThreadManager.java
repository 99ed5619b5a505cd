/*
 * Lazily created singleton that holds LAN TCP sockets in a map keyed by upper-cased MAC, with
 * creation and lookup both synchronized.
 */
package com.example.Study.udpTest;

import android.content.Context;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 局域网内与模块的TCP连接，按MAC保存。应用目前不建立这种连接，所以发送都经服务器。
 */
public class SocketThreadManager {
	private static SocketThreadManager instance = null;
	private Map<String, Socket> tcpClients = new HashMap<String, Socket>();

	private SocketThreadManager() {
	}

	public static synchronized SocketThreadManager sharedInstance(Context context) {
		if (instance == null) {
			instance = new SocketThreadManager();
		}
		return instance;
	}

	/** 该MAC的局域网连接，没有时为 null */
	public synchronized Socket getTCPClient(String mac) {
		// Upper-casing makes the lookup case-insensitive, so "aa:bb" and "AA:BB" hit the same key;
		// a null mac throws NullPointerException.
		return tcpClients.get(mac.toUpperCase());
	}
}
