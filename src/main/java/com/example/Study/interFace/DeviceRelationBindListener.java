/*
 * Callback that reports whether linking or unlinking two devices succeeded, echoing back both
 * identifiers with an integer result.
 */
package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * 设备关联（绑定/解除）结果回调，result 1 为成功。
 */
public interface DeviceRelationBindListener extends IInterface {

    void onDeviceRelationBind(String deviceId, String relationId, int result) throws RemoteException;
}
