/*
 * Serializable value holder for one cloud device's MAC, password and numeric status, as carried in
 * device-list and state-query callbacks and passed as the target of sendMsg.
 */
package com.example.Study.interFace;

import java.io.Serializable;

/**
 * 云端设备：MAC、设备密码、状态（1 在线，2 离线，4 未订阅，5 密码错误，0 未知设备）。
 */
public class GDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    private String macAdress;
    private String devicePswd;
    /**
     * An int field starts at zero, so a new GDevice reads as status 0 until setDeviceStatus is
     * called.
     */
    private int deviceStatus;

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public String getDevicePswd() {
        return devicePswd;
    }

    public void setDevicePswd(String devicePswd) {
        this.devicePswd = devicePswd;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
