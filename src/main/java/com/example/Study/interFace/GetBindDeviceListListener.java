/*
 * Callback that delivers the bound devices as a list of GDevice, together with an error code that
 * says whether the request failed.
 */
package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * 已绑定设备列表回调，ErrCode 2 为失败。
 */
public interface GetBindDeviceListListener extends IInterface {

    void onGetBindDeviceList(List<GDevice> list, int ErrCode) throws RemoteException;
}
