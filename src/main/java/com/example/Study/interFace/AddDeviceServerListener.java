/*
 * Callback through which the service reports the outcome of adding a device, keyed by its MAC,
 * with an error code and a status text.
 */
package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 添加设备到后台的结果回调，errCode 0 为已添加。
 */
public interface AddDeviceServerListener extends IInterface {

    void onAddDevice(String devMac, int errCode, String status) throws RemoteException;
}
