// Stand-in for the EGL context the VR runtime has current on the thread it calls the app from (Robolectric shadow of EGL14, over Robolectric's own): one is current unless the host says the runtime has none (noContext).
package com.htc.vr.host;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGL14.class)
public class ShadowEGL14 extends org.robolectric.shadows.ShadowEGL14 {
    /** Set by a host whose runtime calls without a current EGL context. */
    public static boolean noContext;

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        return noContext ? EGL14.EGL_NO_CONTEXT : org.robolectric.shadows.ShadowEGL14.eglGetCurrentContext();
    }
}
