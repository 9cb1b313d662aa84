// Stand-in for the VR runtime's natives VRClientCameraManager.onCameraFrameAvailable/onAndroidCameraState (Robolectric shadow): the runtime keeps the camera frames and the camera readiness it is handed.
package com.htc.vr.host;

import com.htc.vr.sdk.VRClientCameraManager;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VRClientCameraManager.class)
public class ShadowVRClientCameraManager {
    /** One camera frame as the runtime receives it. */
    public record Frame(byte[] bytes, int width, int height, long time) {
    }

    public static final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    public static final List<Boolean> states = new CopyOnWriteArrayList<>();

    /** Tests start with a runtime that holds nothing (Robolectric resets only its own shadows). */
    public static void reset() {
        frames.clear();
        states.clear();
    }

    @Implementation
    protected void onCameraFrameAvailable(byte[] bytes, int width, int height, long time) {
        frames.add(new Frame(bytes, width, height, time));
    }

    @Implementation
    protected void onAndroidCameraState(boolean isCameraReady) {
        states.add(isCameraReady);
    }
}
