/*
 * Plain bean for one camera; every field starts null and is set through its setter without any
 * check on the value.
 */
package com.example.Study.data;

/**
 * 摄像头：名称、摄像头 ID、密码、连接状态文字
 */
public class Video {
	private String name;
	private String camId;
	private String password;
	private String status;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCamId() {
		return camId;
	}

	public void setCamId(String camId) {
		this.camId = camId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
