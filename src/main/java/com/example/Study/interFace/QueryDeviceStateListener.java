package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * 设备状态查询回调，ErrCode -2 为请求失败；每个设备的状态：1 在线，2 离线，4 未订阅，5 密码错误，0 未知设备。
 */
public interface QueryDeviceStateListener extends IInterface {

    void onQueryDeviceState(List<GDevice> list, int ErrCode) throws RemoteException;
}
