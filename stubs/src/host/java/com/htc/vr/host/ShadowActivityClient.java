// Stand-in for Android's VR mode manager behind Activity.setVrModeEnabled (Robolectric shadow of ActivityClient.setVrMode): VR mode is granted only to a VR listener the user enabled in the VR helper settings.
package com.htc.vr.host;

import android.content.ComponentName;
import android.os.IBinder;
import android.provider.Settings;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class ShadowActivityClient {
    /** The listener VR mode is on with; null while it is off. */
    public static ComponentName vrMode;

    /**
     * 0 when done; -1 when enabling for a component that is not among the enabled VR listeners
     * (Settings.Secure "enabled_vr_listeners", flattened names separated by ':').
     */
    @Implementation
    protected int setVrMode(IBinder token, boolean enabled, ComponentName component) {
        if (enabled) {
            String listeners = Settings.Secure.getString(
                    RuntimeEnvironment.getApplication().getContentResolver(), "enabled_vr_listeners");
            if (listeners == null || !Arrays.asList(listeners.split(":")).contains(component.flattenToString())) {
                return -1;
            }
        }
        // The token is ignored, so one VR mode holds for every activity, unlike Android, which
        // ties it to the activity the token names.
        vrMode = enabled ? component : null;
        return 0;
    }

    /** Tests call this first: Robolectric does not reset shadows given in robolectric.properties. */
    public static void reset() {
        vrMode = null;
    }
}
