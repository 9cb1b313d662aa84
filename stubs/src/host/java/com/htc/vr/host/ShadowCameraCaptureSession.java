// Stand-in for the device camera's capture (Robolectric shadow): Robolectric's capture session produces no images, so a repeating request delivers a frame to each of its target surfaces.
package com.htc.vr.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCameraCaptureSession extends ShadowCameraCaptureSessionImpl {
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        // Only one frame per target, at the call; on Android a repeating request keeps delivering
        // frames until it is stopped.
        for (Surface surface : request.getTargets()) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
        return super.setRepeatingRequest(request, callback, handler);
    }
}
