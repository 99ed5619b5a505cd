/*
 * One auto-reply rule as read from or written to CmdListenerInfo; of all its fields only
 * listenerState has a setter.
 */
package com.example.Study.data;

/**
 * 一条指令监听：收到 listenerData 时自动发送 sendData；
 * 状态为 "LISTENER_STATE_OPEN" 或 "LISTENER_STATE_CLOSE"
 */
public class CmdListenerInfoCache {
	/**
	 * The table's ListenerID; CmdListenerActivity builds new rules with 0 here before inserting
	 * them.
	 */
	private int id;
	private String listenerState;
	private String name;
	private String listenerData;
	private String sendData;

	public CmdListenerInfoCache(int id, String listenerState, String name, String listenerData, String sendData) {
		this.id = id;
		this.listenerState = listenerState;
		this.name = name;
		this.listenerData = listenerData;
		this.sendData = sendData;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getListenerData() {
		return listenerData;
	}

	public String getSendData() {
		return sendData;
	}

	public String getListenerState() {
		return listenerState;
	}

	public void setListenerState(String listenerState) {
		this.listenerState = listenerState;
	}
}
