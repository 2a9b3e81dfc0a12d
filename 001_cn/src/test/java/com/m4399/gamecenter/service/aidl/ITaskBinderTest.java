/*
 * Drives the ITaskBinder and ISdkTaskCallback AIDL stubs across a simulated process boundary.
 * Every call is written into a Parcel, sent through transact and read back by the generated
 * Stub.onTransact. The service keeps a callback list and a running flag. The test registers a
 * callback, asks for the id, unregisters, asks again and stops the task, then checks that only the
 * first request reached the game side.
 */
package com.m4399.gamecenter.service.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ITaskBinderTest {
    /** A binder from "another process": it has no local interface and hands each transaction to the stub. */
    private static IBinder remote(final Binder stub) {
        // This wrapper never calls attachInterface, so its queryLocalInterface returns null and
        // asInterface has to build a Proxy instead of returning the stub itself.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsAndTheUdIdCallbackCrossTheBinder() throws Exception {
        final List<ISdkTaskCallback> callbacks = new ArrayList<ISdkTaskCallback>();
        final boolean[] running = {true};
        ITaskBinder.Stub service = new ITaskBinder.Stub() {
            public boolean isTaskRunning() { return running[0]; }
            public void stopRunningTask() { running[0] = false; }
            public void registerCallback(ISdkTaskCallback callback) { callbacks.add(callback); }
            public void unregisterCallback(ISdkTaskCallback callback) {
                for (int i = callbacks.size() - 1; i >= 0; i--) {
                    // A callback that arrives through the proxy is a new wrapper object on each
                    // call, so it is matched by its binder rather than by identity. The loop runs
                    // backwards so a removal does not shift the entries still to be visited.
                    if (callbacks.get(i).asBinder() == callback.asBinder()) callbacks.remove(i);
                }
            }
            public void getGameBoxUdId() throws RemoteException {
                // Each registered callback gets "udid-" followed by the current list size, so the
                // single registration yields "udid-1".
                for (ISdkTaskCallback callback : callbacks) callback.onGetUdId("udid-" + callbacks.size());
            }
        };
        final List<String> udIds = new ArrayList<String>();
        ISdkTaskCallback.Stub gameSide = new ISdkTaskCallback.Stub() {
            public void onGetUdId(String udId) { udIds.add(udId); }
        };

        ITaskBinder box = ITaskBinder.Stub.asInterface(remote(service));
        assertNotSame(service, box);
        ISdkTaskCallback callback = ISdkTaskCallback.Stub.asInterface(remote(gameSide));
        assertTrue(box.isTaskRunning());
        box.registerCallback(callback);
        box.getGameBoxUdId();
        assertEquals("[udid-1]", udIds.toString());
        box.unregisterCallback(callback);
        // After unregistering, this request reaches no callback, which the unchanged udIds list
        // below confirms.
        box.getGameBoxUdId();
        box.stopRunningTask();
        assertFalse(box.isTaskRunning());
        assertEquals("[udid-1]", udIds.toString());
        assertTrue(callbacks.isEmpty());
    }
}
