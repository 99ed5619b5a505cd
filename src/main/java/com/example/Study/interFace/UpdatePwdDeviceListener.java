/*
 * Passes a three-field result, a string, an int code and a string message, from a Proxy to a Stub
 * implementation over Binder. The Proxy writes the interface token followed by the fields, and
 * Stub.onTransact verifies the token, reads the fields back in the same order and invokes
 * onUpdatePwdDevice. asInterface picks between the local Stub and a Proxy for each binder it is
 * given.
 */
package com.example.Study.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UpdatePwdDeviceListener extends IInterface {

    void onUpdatePwdDevice(String deviceId, int code, String msg) throws RemoteException;

    abstract class Stub extends Binder implements UpdatePwdDeviceListener {
        private static final String DESCRIPTOR = "com.example.Study.interFace.UpdatePwdDeviceListener";
        static final int TRANSACTION_onUpdatePwdDevice = 1;

        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface hand back this object, so
            // same-process calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static UpdatePwdDeviceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A null binder returns null; a remote or unrelated local binder is wrapped in a
            // Proxy.
            return (iInterface == null || !(iInterface instanceof UpdatePwdDeviceListener)) ? new Proxy(obj) : (UpdatePwdDeviceListener) iInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onUpdatePwdDevice) {
                if (code != INTERFACE_TRANSACTION) {
                    // Unknown codes go to Binder; INTERFACE_TRANSACTION gets the descriptor string
                    // as its reply.
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Throws SecurityException if the sender's interface token does not match DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);

            // Read order string, int, string must match the Proxy's writes; both strings may come
            // back null.
            String _arg0 = data.readString();
            int _arg1 = data.readInt();
            String _arg2 = data.readString();
            onUpdatePwdDevice(_arg0, _arg1, _arg2);
            // Writes the no-error marker that readException on the Proxy side consumes.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements UpdatePwdDeviceListener {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUpdatePwdDevice(String deviceId, int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceId);
                    data.writeInt(code);
                    data.writeString(msg);
                    // Flags 0 make this a blocking transaction that waits for the remote handler.
                    mRemote.transact(Stub.TRANSACTION_onUpdatePwdDevice, data, reply, 0);
                    reply.readException();
                } finally {
                    // Releasing both parcels in finally returns them to the pool when transact or
                    // readException throws.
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
