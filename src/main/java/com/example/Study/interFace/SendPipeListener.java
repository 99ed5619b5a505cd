/*
 * Delivers a single callback holding a MessageEntity that may be null, an int status and a string
 * across processes over Binder. On the sending side, Proxy flattens the arguments into a Parcel
 * behind an interface token, using a 1/0 flag so that a null entity survives the trip.
 * Stub.onTransact checks the token, rebuilds the arguments in the same order and hands them to the
 * subclass's onSendLocalPipeData. asInterface decides per binder whether callers talk to a local
 * Stub directly or go through a Proxy.
 */
package com.example.Study.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SendPipeListener extends IInterface {

    void onSendLocalPipeData(MessageEntity message, int status, String msg) throws RemoteException;

    abstract class Stub extends Binder implements SendPipeListener {
        private static final String DESCRIPTOR = "com.example.Study.interFace.SendPipeListener";
        static final int TRANSACTION_onSendLocalPipeData = 1;

        public Stub() {
            // Without this registration asInterface would never find the local object and would
            // wrap even same-process binders in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static SendPipeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Returns null for a null binder, the local object when one is registered under
            // DESCRIPTOR, and a new Proxy otherwise.
            return (iInterface == null || !(iInterface instanceof SendPipeListener)) ? new Proxy(obj) : (SendPipeListener) iInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onSendLocalPipeData) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                // Answering the descriptor query lets a remote side confirm which interface this
                // binder implements.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Rejects a transaction whose leading token differs from DESCRIPTOR before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);

            MessageEntity _arg0 = null;

            // Example: a Proxy call with a null message writes 0, so _arg0 stays null and the next
            // read is the status int.
            if (data.readInt() != 0) {
                _arg0 = MessageEntity.CREATOR.createFromParcel(data);
            }

            int _arg1 = data.readInt();
            String _arg2 = data.readString();
            onSendLocalPipeData(_arg0, _arg1, _arg2);
            // Writes the no-error header that the Proxy's readException expects to find in reply.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements SendPipeListener {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSendLocalPipeData(MessageEntity message, int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Null-check flag: writing 1 before the entity and 0 in its place keeps Stub's
                    // reads aligned with these writes.
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(code);
                    data.writeString(msg);
                    // Blocks until the remote side returns because flags are 0; a dead remote
                    // process surfaces as a RemoteException here.
                    mRemote.transact(Stub.TRANSACTION_onSendLocalPipeData, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally keeps pooled parcels from leaking when the transaction
                    // fails.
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
