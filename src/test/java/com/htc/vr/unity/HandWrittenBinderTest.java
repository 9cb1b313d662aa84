/*
 * Checks that the hand-written binder interfaces marshal each call both ways. remote() wraps a
 * Stub so that asInterface returns an object other than the Stub, as assertNotSame confirms. Each
 * call therefore goes through the Proxy writing a Parcel and the Stub reading it under the same
 * transaction code. The media projection test also sends the reply back through the callback's
 * Proxy, so both interfaces are checked in one round trip.
 */
package com.htc.vr.unity;

import static com.htc.vr.core.BindersKt.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.htc.vr.core.BindersKt.remote;

import android.os.RemoteException;

import com.htc.packageinstallerforvr.permission.IMediaProjectionPermission;
import com.htc.packageinstallerforvr.permission.IMediaProjectionPermissionCallback;
import com.htc.vr.ime.manager.IIMEManagerAPi1;
import com.htc.vr.ime.manager.IIMEManagerCallbackApi1;
import com.htc.vr.ime.manager.IMEServiceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J44: each hand-written interface's Proxy writes what its Stub reads, under the same codes. */
@RunWith(RobolectricTestRunner.class)
public class HandWrittenBinderTest {

    @Test
    public void imeManagerSetAndGetCurrentServiceThroughProxy() throws Exception {
        IIMEManagerAPi1.Stub stub = new IIMEManagerAPi1.Stub() {
            // The stored item is shared by the setter and getter, so a round trip shows
            // IMEServiceItem parcelled out and back with both names intact.
            private IMEServiceItem current;

            @Override public IMEServiceItem[] getAllIMEService() { return new IMEServiceItem[] {current}; }
            @Override public boolean setCurrentIMEService(IMEServiceItem item) { current = item; return item != null; }
            @Override public IMEServiceItem getCurrentIMEService() { return current; }
            // These callback methods do nothing, and no test here calls them.
            @Override public void addCallback(IIMEManagerCallbackApi1 api) { }
            @Override public void delCallback(IIMEManagerCallbackApi1 api) { }
        };
        IIMEManagerAPi1 proxy = IIMEManagerAPi1.Stub.asInterface(remote(stub));
        assertNotSame(stub, proxy);

        // The reply is true only because the item reached the Stub non-null, so it also checks
        // that the boolean result is read back.
        assertTrue(proxy.setCurrentIMEService(new IMEServiceItem("com.example.ime", "com.example.ime.Keyboard")));
        IMEServiceItem current = proxy.getCurrentIMEService();
        assertEquals("com.example.ime", current.packageName);
        assertEquals("com.example.ime.Keyboard", current.serviceName);
    }

    @Test
    public void mediaProjectionRequestAnsweredThroughCallbackProxy() throws Exception {
        // The array lets the anonymous callback record its arguments; slot 2 holds the boolean as
        // 1 or 0.
        final int[] answer = new int[3];
        IMediaProjectionPermissionCallback.Stub callback = new IMediaProjectionPermissionCallback.Stub() {
            @Override
            public void onRequestMediaProjectionPermissionResult(int iStatus, int iCreateTime, boolean bWaitForAdd) {
                answer[0] = iStatus;
                answer[1] = iCreateTime;
                answer[2] = bWaitForAdd ? 1 : 0;
            }
        };
        final String[] askedBy = new String[1];
        IMediaProjectionPermission.Stub service = new IMediaProjectionPermission.Stub() {
            @Override
            public void requestMediaProjectionPermission(String sAppName, int iDuration,
                    IMediaProjectionPermissionCallback cb) throws RemoteException {
                askedBy[0] = sAppName;
                // Wrapping the received binder again makes the answer cross the callback's Proxy
                // and Stub too, not call the local object directly.
                IMediaProjectionPermissionCallback.Stub.asInterface(remote(cb.asBinder()))
                        .onRequestMediaProjectionPermissionResult(1, iDuration, true);
            }
        };
        IMediaProjectionPermission proxy = IMediaProjectionPermission.Stub.asInterface(remote(service));
        assertNotSame(service, proxy);

        // Trace: "recorder" and 30 reach the service, which answers (1, 30, true), so answer
        // becomes {1, 30, 1}.
        proxy.requestMediaProjectionPermission("recorder", 30, callback);

        assertEquals("recorder", askedBy[0]);
        assertEquals(1, answer[0]);
        assertEquals(30, answer[1]);
        assertEquals(1, answer[2]);
    }
}
