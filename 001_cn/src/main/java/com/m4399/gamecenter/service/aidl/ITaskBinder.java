/*
 * Defines a Binder interface to a remote task service: a caller can ask whether a task is running,
 * stop it, register or unregister an ISdkTaskCallback, and request a UdId. Stub, on the service
 * side, turns each incoming transaction code back into a method call; Proxy, on the client side,
 * packs each call into a Parcel under the same code. Callbacks travel as strong binders and are
 * rebuilt with ISdkTaskCallback.Stub.asInterface, so the service can call into the client.
 * getGameBoxUdId has no return value; the only method here that carries a UdId is
 * ISdkTaskCallback.onGetUdId.
 */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings("ALL")
public interface ITaskBinder extends IInterface {
    static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";

    abstract class Stub extends Binder implements ITaskBinder {
        /**
         * Codes 1 to 5 are the wire contract. Proxy and Stub must map each method to the same
         * number, and reordering them would run the wrong method. Because 1 is
         * FIRST_CALL_TRANSACTION, every code here falls in the range where the token is enforced.
         */
        static final int TRANSACTION_isTaskRunning = 1;
        static final int TRANSACTION_stopRunningTask = 2;
        static final int TRANSACTION_registerCallback = 3;
        static final int TRANSACTION_unregisterCallback = 4;
        static final int TRANSACTION_getGameBoxUdId = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaskBinder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub back and calls it directly; a caller in another
            // process gets a Proxy that marshals each call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITaskBinder))) {
                return ((ITaskBinder) iin);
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
                // System codes such as INTERFACE_TRANSACTION carry no token, so only user call
                // codes are checked.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isTaskRunning: {
                    boolean _result = isTaskRunning();
                    reply.writeNoException();
                    // A boolean crosses the wire as an int, 1 for true and 0 for false. The Proxy
                    // decodes it with a non-zero test.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopRunningTask: {
                    stopRunningTask();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    ISdkTaskCallback _arg0;
                    // Reads the binder that the client wrote with writeStrongInterface. A null
                    // binder yields a null callback, and a same-process caller gets its own object
                    // back rather than a Proxy.
                    _arg0 = ISdkTaskCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    ISdkTaskCallback _arg0;
                    // For a caller in another process, each call builds a fresh Proxy. A match
                    // against a registered callback therefore holds only when asBinder() is
                    // compared, not the wrapper objects.
                    _arg0 = ISdkTaskCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGameBoxUdId: {
                    // Nothing follows the success header, so the client gets no UdId from this
                    // call itself.
                    getGameBoxUdId();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITaskBinder {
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
            public boolean isTaskRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Blocking two-way call; the result is readable once transact returns.
                    mRemote.transact(Stub.TRANSACTION_isTaskRunning, _data, _reply, 0);
                    _reply.readException();
                    // Reads in the order the Stub wrote: the exception header first, then the int.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopRunningTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopRunningTask, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ISdkTaskCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends callback.asBinder(), or null for a null callback, which the Stub reads
                    // back as a null callback.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ISdkTaskCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Must send the same binder that was registered, since the service side only
                    // sees a rebuilt wrapper.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getGameBoxUdId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGameBoxUdId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Fallback that needs no service: isTaskRunning reports false and every other method returns
     * without effect.
     */
    class Default implements ITaskBinder {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isTaskRunning() throws RemoteException {
            return false;
        }

        @Override
        public void stopRunningTask() throws RemoteException {
        }

        @Override
        public void registerCallback(ISdkTaskCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterCallback(ISdkTaskCallback callback) throws RemoteException {
        }

        @Override
        public void getGameBoxUdId() throws RemoteException {
        }
    }

    boolean isTaskRunning() throws RemoteException;

    void stopRunningTask() throws RemoteException;

    void registerCallback(ISdkTaskCallback callback) throws RemoteException;

    void unregisterCallback(ISdkTaskCallback callback) throws RemoteException;

    void getGameBoxUdId() throws RemoteException;
}
