/*
 * Parcels a string and two ints in that order under a single transaction code. Unlike the
 * entity-based listeners, there is no presence flag, because writeString and readString carry null
 * themselves. The Proxy's writes and Stub.onTransact's reads must stay in step field by field.
 */
package com.example.Study.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Subscribe result callback over Binder with the device MAC, its status and an error type; Stub
 * receives, Proxy sends.
 */
public interface SubDeviceListener extends IInterface {

    void onSubDevice(String deviceMac, int status, int errorType) throws RemoteException;

    abstract class Stub extends Binder implements SubDeviceListener {
        private static final String DESCRIPTOR = "com.example.Study.interFace.SubDeviceListener";
        static final int TRANSACTION_onSubDevice = 1;

        public Stub() {
            // Makes queryLocalInterface return this object, which lets asInterface skip the Proxy
            // for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static SubDeviceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Local hit returns the Stub cast to this interface; a miss or a foreign local type
            // wraps the binder in a Proxy.
            return (iInterface == null || !(iInterface instanceof SubDeviceListener)) ? new Proxy(obj) : (SubDeviceListener) iInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onSubDevice) {
                // Only INTERFACE_TRANSACTION is answered here besides the callback; other codes
                // fall through to Binder.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Checks the token from writeInterfaceToken and throws SecurityException when it names
            // another interface.
            data.enforceInterface(DESCRIPTOR);

            // The read order string, int, int mirrors the Proxy's writes; swapping them would hand
            // the status to errorType.
            String _arg0 = data.readString();
            int _arg1 = data.readInt();
            int _arg2 = data.readInt();
            onSubDevice(_arg0, _arg1, _arg2);
            // Lets the Proxy's readException return normally instead of rethrowing a remote
            // exception.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements SubDeviceListener {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSubDevice(String deviceMac, int status, int errorType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceMac);
                    data.writeInt(status);
                    data.writeInt(errorType);
                    // Synchronous call because flags are 0: the caller waits until the remote
                    // onSubDevice finishes.
                    mRemote.transact(Stub.TRANSACTION_onSubDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    // Returns both parcels to the pool whether or not the transaction threw.
                    reply.recycle();
                    data.recycle();
                }
            }

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
