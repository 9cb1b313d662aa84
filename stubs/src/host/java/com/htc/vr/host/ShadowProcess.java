// Stand-in for the end of the app's process at android.os.Process.killProcess (Robolectric shadow): Robolectric only records the kill and goes on, where on a device nothing after it runs.
package com.htc.vr.host;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Process.class)
public class ShadowProcess extends org.robolectric.shadows.ShadowProcess {
    /** Thrown where the app's own process is killed; like the process's end, no catch of the app's stops it. */
    public static class Killed extends Error {
        Killed() {
            super("process killed");
        }
    }

    /** Recorded as Robolectric does (wasKilled); killing the app's own process ends the call there. */
    @Implementation
    protected static void killProcess(int pid) {
        org.robolectric.shadows.ShadowProcess.killProcess(pid);
        // Another pid is only recorded, where Android would send it SIGKILL.
        if (pid == Process.myPid()) {
            throw new Killed();
        }
    }
}
