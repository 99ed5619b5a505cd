/*
 * Declares the account, device-management, messaging and TCP-link operations that GlinkAgent
 * forwards to the service; each operation with a listener argument hands its result back through
 * that listener. Stub is an in-process Binder base: its constructor registers the object under
 * DESCRIPTOR, so that queryLocalInterface on the same binder returns it. asInterface accepts only
 * that local path and returns the stub itself, with no marshalling. The service subclasses Stub,
 * and GlinkAgent casts the binder it receives with asInterface.
 */
package com.example.Study.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * GlinkTcpService 对外的服务接口（onBind 返回其 Stub 实现）。
 * 服务与界面在同一进程，所以只有本地路径：asInterface 直接返回服务的 Stub。
 */
public interface IGlinkTcpFacade extends IInterface {

    void registerUser(String username, String password, RegisterListener glListener) throws RemoteException;

    void loginUser(String username, String password, LoginListener glListener) throws RemoteException;

    void getBindDeviceList(GetBindDeviceListListener glListener) throws RemoteException;

    void unBindDevice(String deviceId, UnBindDeviceListener glListener) throws RemoteException;

    void subDevice(String deviceId, SubDeviceListener glListener) throws RemoteException;

    void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener glListener) throws RemoteException;

    void startTcpConnect() throws RemoteException;

    void stopTcpConnect() throws RemoteException;

    boolean isServiceConnected() throws RemoteException;

    void onUpdateDevice(String deviceMac, String oldDevicePwd, String newDevicePwd,
            UpdatePwdDeviceListener glListener) throws RemoteException;

    void deviceRelationBind(String deviceId, String relationId, boolean editType,
            DeviceRelationBindListener glListener) throws RemoteException;

    void sendMsg(GDevice gDeviceId, MessageEntity messageEntity, SendPipeListener glListener) throws RemoteException;

    abstract class Stub extends Binder implements IGlinkTcpFacade {
        /**
         * queryLocalInterface matches only the exact string given to attachInterface, and both
         * read this constant.
         */
        private static final String DESCRIPTOR = "com.example.Study.interFace.IGlinkTcpFacade";

        public Stub() {
            // Without this registration, queryLocalInterface would return null and asInterface
            // would give null even within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's binder from the same process. A binder of another process is not served
         * (there is no Proxy), so it gives null, as null does.
         */
        public static IGlinkTcpFacade asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is also false for a null result, so a binder with no local interface
            // falls through to null.
            if (iInterface instanceof IGlinkTcpFacade) {
                return (IGlinkTcpFacade) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
