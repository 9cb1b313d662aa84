// Stand-in for the dup in Android's libcore.io.Linux.fcntlInt (Robolectric shadow): under Robolectric that native returns 0, so ParcelFileDescriptor.fromFd (SharedMemory.toBundle) carried no fd.
package com.htc.vr.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinux extends org.robolectric.shadows.ShadowLinux {
    /**
     * F_DUPFD and F_DUPFD_CLOEXEC return a new fd of the same file, opened again through
     * /proc/self/fd (Java has no dup); the JVM's cleaner is taken off it, as it belongs to the caller.
     */
    @Implementation
    protected int fcntlInt(FileDescriptor fd, int cmd, int arg) throws ErrnoException {
        // Any other command does nothing and returns 0, unlike fcntl.
        if (cmd != OsConstants.F_DUPFD && cmd != OsConstants.F_DUPFD_CLOEXEC) return 0;
        try {
            // Unlike a dup, the copy has its own file offset and needs write access to open.
            FileDescriptor copy = new RandomAccessFile("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"), "rw").getFD();
            ReflectionHelpers.callInstanceMethod(copy, "unregisterCleanup");
            return ReflectionHelpers.<Integer>getField(copy, "fd");
        } catch (IOException e) {
            throw new ErrnoException("fcntl", OsConstants.EBADF);
        }
    }
}
