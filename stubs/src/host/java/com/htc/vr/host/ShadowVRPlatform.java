// Stand-in for the VR runtime's natives of VRPlatform that a job needs answered (Robolectric shadow): the viewport offset, the asynchronous screenshot and the virtual displays that record and stream.
package com.htc.vr.host;

import android.view.Surface;
import com.htc.vr.sdk.VRPlatform;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VRPlatform.class, isInAndroidSdk = false)
public class ShadowVRPlatform {
    /** The viewport offset the runtime renders with: x, y. */
    public static float[] viewportOffset = {0f, 0f};
    /** Screenshots asked for and not yet taken: {request id, view type}. */
    public static final List<int[]> screenshots = new ArrayList<>();
    /** The virtual displays by id; a removed display leaves its slot free for the next one. */
    public static final List<VirtualDisplay> displays = new ArrayList<>();

    public static class VirtualDisplay {
        public final Surface surface;
        public final int viewType;
        public int option;
        public int fps;

        VirtualDisplay(Surface surface, int viewType, int option, int fps) {
            this.surface = surface;
            this.viewType = viewType;
            this.option = option;
            this.fps = fps;
        }
    }

    @Implementation
    protected static void setViewportOffset(float x, float y, boolean reset) {
        viewportOffset = new float[] {x, y};
    }

    /** Queues the request; the runtime answers later through VRPlatform.onScreenshotResult. */
    @Implementation
    protected static boolean nativeTakeScreenshotAsync(int id, int viewType) {
        screenshots.add(new int[] {id, viewType});
        return true;
    }

    /** The display's id, or -1 without a surface to draw into. */
    @Implementation
    protected static int nativeVirtualDisplayAdd(Surface surface, int viewType, int option, int fps) {
        if (surface == null) {
            return -1;
        }
        int id = displays.indexOf(null);
        if (id < 0) {
            id = displays.size();
            displays.add(null);
        }
        displays.set(id, new VirtualDisplay(surface, viewType, option, fps));
        return id;
    }

    /** A negative option or a frame rate below 1 leaves that value as it is. */
    @Implementation
    protected static void nativeVirtualDisplayConfig(int id, int option, int fps) {
        VirtualDisplay display = displays.get(id);
        if (option >= 0) {
            display.option = option;
        }
        if (fps > 0) {
            display.fps = fps;
        }
    }

    @Implementation
    protected static void nativeVirtualDisplayRemove(int id) {
        displays.set(id, null);
    }

    /** The displays still live. */
    public static List<VirtualDisplay> liveDisplays() {
        List<VirtualDisplay> live = new ArrayList<>(displays);
        live.removeIf(d -> d == null);
        return live;
    }

    /** Tests call this first: Robolectric does not reset shadows given in robolectric.properties. */
    public static void reset() {
        viewportOffset = new float[] {0f, 0f};
        screenshots.clear();
        displays.clear();
    }
}
