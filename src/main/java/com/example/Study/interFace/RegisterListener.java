/*
 * Carries one callback with an optional MessageEntity, an int and a string across a Binder
 * boundary. Stub is the receiving side. asInterface gives callers either the local Stub or a
 * Proxy. The Proxy writes the interface token, a presence flag, the entity, the int and the string
 * into a Parcel, and onTransact reads them back in that exact order before calling the
 * implementation. Sender and receiver must keep the same field order and transaction code, or the
 * receiver misreads every field that follows.
 */
package com.example.Study.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RegisterListener extends IInterface {

    void onRegisterUser(MessageEntity userData, int status, String msg) throws RemoteException;

    abstract class Stub extends Binder implements RegisterListener {
        private static final String DESCRIPTOR = "com.example.Study.interFace.RegisterListener";
        static final int TRANSACTION_onRegisterUser = 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a
            // caller in the same process gets the object itself and no parceling happens.
            attachInterface(this, DESCRIPTOR);
        }

        public static RegisterListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields null from queryLocalInterface and gets wrapped
            // in a Proxy; a local object of an unrelated type also falls back to a Proxy.
            return (iInterface == null || !(iInterface instanceof RegisterListener)) ? new Proxy(obj) : (RegisterListener) iInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onRegisterUser) {
                // INTERFACE_TRANSACTION asks for the descriptor; any other unknown code goes to
                // Binder's default handling.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Throws SecurityException when the token the Proxy wrote with writeInterfaceToken
            // names a different interface.
            data.enforceInterface(DESCRIPTOR);

            MessageEntity _arg0 = null;

            // Flag 0 means the sender passed null and no entity bytes follow; any other value
            // means the entity's fields come next.
            if (data.readInt() != 0) {
                _arg0 = MessageEntity.CREATOR.createFromParcel(data);
            }

            int _arg1 = data.readInt();
            String _arg2 = data.readString();
            onRegisterUser(_arg0, _arg1, _arg2);
            // Pairs with readException in the Proxy and tells it the call finished without an
            // error.
            reply.writeNoException();

            return true;
        }

        private static class Proxy implements RegisterListener {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onRegisterUser(MessageEntity message, int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(code);
                    data.writeString(msg);
                    // Flags 0 makes the call blocking: it returns only after the remote onTransact
                    // has run and filled reply.
                    mRemote.transact(Stub.TRANSACTION_onRegisterUser, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool, so they go back even when transact or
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
