/*
 * Mutable record of one device, passed between screens as a Serializable extra. Name, password,
 * online code and GDevice can change after creation; id, MAC and type are fixed by the
 * constructor.
 */
package com.example.Study.data;

import com.example.Study.interFace.GDevice;

import java.io.Serializable;

/**
 * 一台设备：名称、密码、MAC、类型（TYPE_DEFAULT / TYPE_DEMO），以及界面用的在线状态码、
 * 对应的 GDevice 和收发计数。通过 Intent 传递，所以可序列化。
 */
public class DeviceInfoCache implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String pwd;
	private String mac;
	private String type;
	/**
	 * Stays at 0 until setOnLine is called.
	 */
	private int onLine;
	/**
	 * This field is serialized with the rest, so it must be null or Serializable when the object
	 * goes into an Intent, or NotSerializableException is thrown.
	 */
	private GDevice gDevice;
	private int sendCount;
	private int returnCount;

	public DeviceInfoCache(String id, String name, String pwd, String mac, String type) {
		this.id = id;
		this.name = name;
		this.pwd = pwd;
		this.mac = mac;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getMac() {
		return mac;
	}

	public String getType() {
		return type;
	}

	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	public GDevice getGDevice() {
		return gDevice;
	}

	public void setGDevice(GDevice gDevice) {
		this.gDevice = gDevice;
	}

	public int getSendCount() {
		return sendCount;
	}

	public int getReturnCount() {
		return returnCount;
	}
}
