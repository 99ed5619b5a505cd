/*
 * Holder for one row of CommandInfo, filled by the row mapper in CommandInfoDao. It has no
 * setters, so a changed command needs a new instance.
 */
package com.example.Study.data;

/**
 * 一条控制指令：名称、设备 MAC、十六进制数据；id 为表中的 CommandID（内置指令为 -1）
 */
public class CommandInfoCache {
	private int id;
	private String name;
	private String mac;
	private String data;

	public CommandInfoCache(int id, String name, String mac, String data) {
		this.id = id;
		this.name = name;
		this.mac = mac;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	public String getData() {
		return data;
	}
}
