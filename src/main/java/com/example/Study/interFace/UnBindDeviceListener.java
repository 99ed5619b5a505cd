/*
 * Sends an unbind result, a string id plus an int, from a Proxy to a Stub implementation over
 * Binder. The Proxy writes the interface token, the string and the int. Stub.onTransact checks the
 * token, reads them back in that order and calls onUnBindDevice. asInterface picks the local Stub
 * when the binder lives in the same process and a Proxy otherwise.
 */
package com.example.Study.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UnBindDeviceListener extends IInterface {

    void onUnBindDevice(String deviceId, int status) throws RemoteException;

    abstract class Stub extends Binder implements UnBindDeviceListener {
        private static final String DESCRIPTOR = "com.example.Study.interFace.UnBindDeviceListener";
        static final int TRANSACTION_onUnBindDevice = 1;

        public Stub() {
            // Binding this object to DESCRIPTOR is what lets asInterface return it directly to
            // in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static UnBindDeviceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Null input gives null; a binder with a matching local interface gives that object;
            // any other binder gets a new Proxy.
            return (iInterface == null || !(iInterface instanceof UnBindDeviceListener)) ? new Proxy(obj) : (UnBindDeviceListener) iInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onUnBindDevice) {
                // Codes other than the callback and INTERFACE_TRANSACTION are passed to Binder's
                // own handling.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // A token mismatch throws SecurityException before deviceId is read.
            data.enforceInterface(DESCRIPTOR);

            // readString returns null when the sender wrote a null deviceId, so the implementation
            // must accept a null id.
            String _arg0 = data.readString();
            int _arg1 = data.readInt();
            onUnBindDevice(_arg0, _arg1);
            // Tells the Proxy's readException that no remote exception needs rethrowing.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements UnBindDeviceListener {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUnBindDevice(String deviceId, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeInt(code);
                    // Flags 0 make the caller block until the remote onUnBindDevice has returned.
                    mRemote.transact(Stub.TRANSACTION_onUnBindDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so pooled parcels are released even on failure.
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
