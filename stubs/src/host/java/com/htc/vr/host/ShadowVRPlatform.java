// Stand-in for the VR runtime's overlay and config natives of VRPlatform (Robolectric shadow): keeps the overlays an activity creates with what is set and drawn on them, orders draw serial numbers, records the config pushed to it; keeps the viewport offset, the asynchronous screenshots asked for and the virtual displays that record and stream.
package com.htc.vr.host;

import android.graphics.Bitmap;
import android.view.Surface;
import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.overlay.VRPassThroughParameter;
import com.htc.vr.sdk.util.NumberDispenser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VRPlatform.class)
public class ShadowVRPlatform {
    /** Overlays by id, each with what was set on it; "bitmap" is the last drawn bitmap's WxH. */
    public static final Map<Integer, Map<String, Object>> overlays = new ConcurrentHashMap<>();
    /** The config the runtime was handed, by what it configures. */
    public static final Map<String, Object> config = new ConcurrentHashMap<>();
    /** The loading frames drawn, as WxH. */
    public static final List<String> loadingFrames = new CopyOnWriteArrayList<>();
    /** The clipping plane boundary the runtime answers with, as the host gives it. */
    public static volatile float[] clippingPlaneBoundary;
    private static final Map<Integer, NumberDispenser> serials = new ConcurrentHashMap<>();
    private static int lastId = 0;
    /** The viewport offset the runtime renders with: x, y. */
    public static float[] viewportOffset = {0f, 0f};
    /** Screenshots asked for and not yet taken: {request id, view type}. */
    public static final List<int[]> screenshots = new CopyOnWriteArrayList<>();
    /** The virtual displays by id; a removed display leaves its slot free for the next one. */
    private static final List<VirtualDisplay> displays = new ArrayList<>();

    /** Forgets every overlay and value: a runtime started afresh. */
    public static synchronized void reset() {
        overlays.clear();
        config.clear();
        loadingFrames.clear();
        serials.clear();
        clippingPlaneBoundary = null;
        lastId = 0;
        viewportOffset = new float[] {0f, 0f};
        screenshots.clear();
        displays.clear();
    }

    private static final int NONE = VROverlayError.None.getValue();
    private static final int UNAVAILABLE = VROverlayError.OverlayUnavailable.getValue();

    private static int set(int id, String key, Object value) {
        Map<String, Object> overlay = overlays.get(id);
        if (overlay == null) {
            return UNAVAILABLE;
        }
        overlay.put(key, value);
        return NONE;
    }

    private static Object get(int id, String key) {
        Map<String, Object> overlay = overlays.get(id);
        return overlay == null ? null : overlay.get(key);
    }

    private static String size(Bitmap bitmap) {
        return bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Implementation
    protected static synchronized int nativeCreateOverlay(int contextId, int alphaFactor) {
        int id = ++lastId;
        overlays.put(id, new ConcurrentHashMap<String, Object>());
        serials.put(id, new NumberDispenser());
        return id;
    }

    @Implementation
    protected static int nativeDestroyOverlay(int contextId, int id) {
        serials.remove(id);
        return overlays.remove(id) == null ? UNAVAILABLE : NONE;
    }

    @Implementation
    protected static int nativeSetOverlay(int contextId, int id, Bitmap bitmap) {
        return set(id, "bitmap", size(bitmap));
    }

    /** Draws once the serial number's turn has come; an expired number is refused. */
    @Implementation
    protected static int nativeWaitSetOverlay(int contextId, int id, Bitmap bitmap, int serialNumber) {
        NumberDispenser dispenser = serials.get(id);
        if (dispenser == null) {
            return UNAVAILABLE;
        }
        if (dispenser.waitForSerialNumber(serialNumber)) {
            return VROverlayError.RequestFailed.getValue();
        }
        return set(id, "bitmap", size(bitmap));
    }

    @Implementation
    protected static int nativeGetNextSerialNumber(int contextId, int id) {
        NumberDispenser dispenser = serials.get(id);
        return dispenser == null ? NumberDispenser.InvalidNumber : dispenser.getNextSerialNumber();
    }

    @Implementation
    protected static void nativeRemoveOverlaySerialNumber(int contextId, int id, int serialNumber) {
        NumberDispenser dispenser = serials.get(id);
        if (dispenser != null) {
            dispenser.removeTaskNumber(serialNumber);
        }
    }

    @Implementation
    protected static int nativeGetTotalCountInQueue(int contextId) {
        int count = 0;
        for (NumberDispenser dispenser : serials.values()) {
            count += dispenser.getCountInQueue();
        }
        return count;
    }

    @Implementation
    protected static int nativeSetOverlayPose(int contextId, int id, double[] pose) {
        return set(id, "pose", pose.clone());
    }

    @Implementation
    protected static int nativeSetOverlaySize(int contextId, int id, float size) {
        return set(id, "size", size);
    }

    @Implementation
    protected static int nativeSetOverlayAlpha(int contextId, int id, float alpha) {
        return set(id, "alpha", alpha);
    }

    @Implementation
    protected static float nativeGetOverlayAlpha(int contextId, int id) {
        Object alpha = get(id, "alpha");
        return alpha == null ? 1f : (Float) alpha;
    }

    @Implementation
    protected static int nativeSetOverlayColor(int contextId, int id, float red, float green, float blue) {
        return set(id, "color", new float[] {red, green, blue});
    }

    @Implementation
    protected static float[] nativeGetOverlayColor(int contextId, int id) {
        return (float[]) get(id, "color");
    }

    @Implementation
    protected static int nativeSetShowShadow(int contextId, int id, boolean show) {
        return set(id, "shadow", show);
    }

    @Implementation
    protected static int nativeSetShowGaze(int contextId, int id, boolean show) {
        return set(id, "gaze", show);
    }

    @Implementation
    protected static int nativeSetOverlayFlags(int contextId, int id, int flags) {
        return set(id, "flags", flags);
    }

    @Implementation
    protected static int nativeSetOverlayFocus(int contextId, boolean focus) {
        config.put("focus", focus);
        return NONE;
    }

    @Implementation
    protected static float[] nativeGetClippingPlaneBoundary(int contextId) {
        return clippingPlaneBoundary;
    }

    @Implementation
    protected static int nativeLoadingBitmap(int contextId, Bitmap bitmap) {
        loadingFrames.add(size(bitmap));
        return NONE;
    }

    @Implementation
    protected static void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attribute) {
        config.put("beam", attribute);
    }

    @Implementation
    protected static void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attribute) {
        config.put("overlay", attribute);
    }

    @Implementation
    protected static void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute config) {
        ShadowVRPlatform.config.put("performance", config);
    }

    @Implementation
    protected static void nativeSetPassThroughAttribute(VRPassThroughParameter parameter) {
        config.put("passThrough", parameter);
    }

    @Implementation
    protected static int nativeSetBeamPolicy(int type, boolean singleBeam) {
        config.put("singleBeam", singleBeam);
        return NONE;
    }

    @Implementation
    protected static void nativeCustomizeChaperone(int contextId, Bitmap top, Bitmap side, float distance, float alphaTop, float alphaSide) {
        config.put("virtualWall", size(top) + " " + size(side) + " " + distance + " " + alphaTop + " " + alphaSide);
    }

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
}
