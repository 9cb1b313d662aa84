// Stand-in for Android's libcore.io.IoUtils.acquireRawFd (Robolectric shadow): on the JVM java.io.FileDescriptor lacks Android's owner-id members, so ParcelFileDescriptor.detachFd could not take its fd.
package com.htc.vr.host;

import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.IoUtils", isInAndroidSdk = false)
public class ShadowIoUtils extends org.robolectric.shadows.ShadowIoUtils {
    /** Takes the raw fd out of the descriptor and leaves the descriptor invalid, as Android does. */
    @Implementation
    protected static int acquireRawFd(FileDescriptor fd) {
        int raw = ReflectionHelpers.<Integer>getField(fd, "fd");
        ReflectionHelpers.setField(fd, "fd", -1);
        return raw;
    }
}
