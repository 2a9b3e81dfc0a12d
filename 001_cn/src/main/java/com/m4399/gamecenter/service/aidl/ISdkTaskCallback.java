/*
 * Defines a one-method Binder callback, onGetUdId(String), through which another process can pass
 * a string back to this one. Stub is the receiving side: onTransact checks the interface token,
 * reads the string and calls onGetUdId. Proxy is the sending side: it writes the token and the
 * string into a Parcel and transacts under the same code. asInterface chooses between a local
 * object and a Proxy, and Default does nothing.
 */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings("ALL")
public interface ISdkTaskCallback extends IInterface {
    static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";

    abstract class Stub extends Binder implements ISdkTaskCallback {
        /**
         * Proxy and Stub must agree on this code, because it is the only thing that routes the
         * call to onGetUdId. Its value 1 equals FIRST_CALL_TRANSACTION, so the token check applies
         * to it.
         */
        static final int TRANSACTION_onGetUdId = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISdkTaskCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder hands back the Stub itself, and calls go direct with
            // no Parcel work. Otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISdkTaskCallback))) {
                return ((ISdkTaskCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Only user call codes carry an interface token. System codes such as
                // INTERFACE_TRANSACTION arrive without one, so checking them would fail.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGetUdId: {
                    String _arg0;
                    _arg0 = data.readString();
                    onGetUdId(_arg0);
                    // Writes the success header that the Proxy's readException consumes before it
                    // goes on.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISdkTaskCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }


            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onGetUdId(String udId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udId);
                    // Flags 0 makes this a blocking two-way call, so it returns only after the
                    // remote onGetUdId has run.
                    mRemote.transact(Stub.TRANSACTION_onGetUdId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a shared pool. They are given back in finally even
                    // when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    class Default implements ISdkTaskCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onGetUdId(String udId) throws RemoteException {
        }
    }

    void onGetUdId(String udId) throws RemoteException;
}
