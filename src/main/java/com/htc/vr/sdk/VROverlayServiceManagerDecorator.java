/*
 * Connects a VR activity to a remote overlay service manager, so the service can create, draw,
 * place, show and hide overlays in the activity's native render context. onCreate binds to the
 * service through a rebindable connection. triggerClientReady registers a Binder callback stub,
 * and each overlay request the service sends through it goes to a VRPlatform native call keyed by
 * mContextId. Lifecycle callbacks record the activity status: drawing is refused once destroyed,
 * and surface requests are served only while render-ready. The OverlaySurfaces set is built in
 * triggerClientReady and dropped in onVRActivityPause, both under the decorator's monitor, which
 * the surface calls also take. Button, ray, mode and pass-through events go the other way, to the
 * service whenever it is connected.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.vr.R;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi;
import com.htc.vr.sdk.overlay.ImageSlider;
import com.htc.vr.sdk.overlay.OverlaySurfaces;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.CustomizeHandler;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decorator that connects the VR activity to the overlay service manager.
 */
public class VROverlayServiceManagerDecorator extends VRServiceConnectorDecorator {
    private static final String TAG = "VROverlaySMD";

    /**
     * Callback stub the service receives from registerCallback. Most methods pass mContextId to a
     * VRPlatform native call and turn the native int result into a VROverlayError with
     * intToEnumType. State is read from the enclosing decorator, so answers follow its current
     * lifecycle status.
     */
    private IVROverlayActivityCallback mOverlayActivityCallback = new IVROverlayActivityCallback.Stub() {

        // Running total of bitmap sizes being drawn. Both draw methods pair plusSize with
        // recycleAndMinusBitmap on every path after a non-null bitmap. isOverUsage turns a draw
        // into OnLowMemory and also makes isLowMemory answer true.
        private BitmapUsage mBmpUsage = new BitmapUsage(0.25f);

        @Override
        public boolean isActivityDestroyed() throws RemoteException {
            // isDestroyed answers false while no owner is set, so before onCreate the service sees
            // a live activity.
            boolean res = VROverlayServiceManagerDecorator.this.isDestroyed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityDestroyed " + res);
            return res;
        }

        @Override
        public boolean isActivityResumed() throws RemoteException {
            boolean res = VROverlayServiceManagerDecorator.this.isResumed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityResumed " + res);
            return res;
        }

        @Override
        public int genOverlay(int alphaFactor) throws RemoteException {
            // The id comes straight from the native layer and is returned without any check; the
            // same id is what the other overlay calls expect.
            int id = VRPlatform.nativeCreateOverlay(mContextId, alphaFactor);
            Log.d(TAG, "IVROverlayActivityCallback genOverlay() id = " + id);
            return id;
        }

        @Override
        public int regenOverlay(int id, int alphaFactor) throws RemoteException {
            VROverlayServiceManagerDecorator.this.printActivityStatus("regenOverlay()");
            int res = VRPlatform.nativeRecreateOverlay(mContextId, id, alphaFactor);
            Log.d(TAG, "regenOverlay() id = " + res);

            // A result of -1 while the status still reads render-ready is only logged; the native
            // value is returned unchanged in every case.
            if (res == -1 && isRenderReady()) {
                Log.d(TAG, "In this case, unity already suspend but VRActivity has not yet been notified");
            }
            return res;
        }

        @Override
        public VROverlayError delOverlay(int id) throws RemoteException {
            printActivityStatus("delOverlay()");
            int res = VRPlatform.nativeDestroyOverlay(mContextId, id);

            return VROverlayError.intToEnumType(res);
        }

        @Override
        public int getNextSerialNumber(int id) throws RemoteException {
            // Serial numbers from here are the ones asyncDrawBitmapToVRActivity waits on or
            // removes.
            return VRPlatform.nativeGetNextSerialNumber(mContextId, id);
        }

        @Override
        public int getTaskCountInQueueVRActivity() throws RemoteException {
            return VRPlatform.nativeGetTotalCountInQueue(mContextId);
        }

        @Override
        public VROverlayError asyncDrawBitmapToVRActivity(int id, Bitmap bitmap, int serialNumber) throws RemoteException {
            // A null bitmap returns before plusSize, so the usage total is left untouched and no
            // serial number is removed.
            if (bitmap == null) {
                return VROverlayError.OverlayUnavailable;
            }

            int res = VROverlayError.None.getValue();
            // The bitmap is counted before isOverUsage is asked, so the new bitmap itself can push
            // usage over the limit and be refused.
            int hash = mBmpUsage.plusSize(bitmap);
            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                // Each refused or failed path removes the serial number from the native queue, so
                // nothing stays pending for a bitmap that was never set.
                VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                res = VROverlayError.OverlayUnavailable.getValue();

            } else if (mBmpUsage.isOverUsage()){
                VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                res = VROverlayError.OnLowMemory.getValue();
            } else {
                try {
                    // Only this branch hands the bitmap to native; any exception from it becomes
                    // OverlayUnavailable after the serial number is removed.
                    res = VRPlatform.nativeWaitSetOverlay(mContextId, id, bitmap, serialNumber);
                } catch (Exception e) {
                    Log.d(TAG, "asyncDrawBitmapToVRActivity(id="+id+", serialNumber="+serialNumber+") e = " + e);
                    VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                    res = VROverlayError.OverlayUnavailable.getValue();
                }
            }
            // Runs on every path after plusSize, using the hash it returned, so the size counted
            // above is subtracted again whatever the outcome.
            mBmpUsage.recycleAndMinusBitmap(hash, bitmap);

            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError drawBitmapToVRActivity(int id, Bitmap bitmap) throws RemoteException {
            if (bitmap == null) {
                return VROverlayError.OverlayUnavailable;
            }
            int res = VROverlayError.None.getValue();
            // Same counting and refusal order as the async draw, but with no serial number to
            // remove on failure.
            int hash = mBmpUsage.plusSize(bitmap);
            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                res = VROverlayError.OverlayUnavailable.getValue();

            } else if (mBmpUsage.isOverUsage()) {
                res = VROverlayError.OnLowMemory.getValue();

            } else {
                try {
                    res = VRPlatform.nativeSetOverlay(mContextId, id, bitmap);
                } catch (Exception e) {
                    Log.d(TAG, "drawBitmapToVRActivity(id=" + id + ") e = " + e);
                    res = VROverlayError.OverlayUnavailable.getValue();
                }
            }
            mBmpUsage.recycleAndMinusBitmap(hash, bitmap);

            return VROverlayError.intToEnumType(res);
        }

        // The dashboard methods in this stub make no native call; they answer OverlayUnavailable,
        // false or 0 whatever the input.
        @Override
        @Deprecated
        public VROverlayError asyncDrawBitmapToDashboard(Bitmap dashboard, int serialNumber) throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        @Deprecated
        public VROverlayError drawBitmapToDashboard(Bitmap dashboard) throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        @Deprecated
        public VROverlayError setDashboardPose(double[] pose) throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        public VROverlayError setBlendOverlayColor(int id, float red, float green, float blue) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayColor(mContextId, id, red, green, blue));
        }

        @Override
        public float[] getBlendOverlayColor(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayColor(mContextId, id);
        }

        @Override
        public VROverlayError setBlendOverlayAlpha(int id, float factor) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayAlpha(mContextId, id, factor));
        }

        @Override
        public float getBlendOverlayAlpha(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayAlpha(mContextId, id);
        }

        @Override
        public VROverlayError setOverlayPose(int id, double[] pose) throws RemoteException {
            // The three pose setters differ only in the native transform they set: plain pose,
            // absolute transform, or relative to a tracked device.
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayPose(mContextId, id, pose));
        }

        @Override
        public VROverlayError setOverlayAbsolutePosition(int id, double[] pose) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayTransformAbsolute(mContextId, id, pose));
        }

        @Override
        public VROverlayError setOverlayFixedPosition(int id, double[] pose) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayTransformTrackedDeviceRelative(mContextId, id, pose));
        }

        @Override
        public float[] getOverlayFixedPosition(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayTransformTrackedDeviceRelative(mContextId, id);
        }

        @Override
        public int getOverlayTransformType(int id) throws RemoteException {
            // The native transform type is returned as a raw int, not mapped to an enum.
            return VRPlatform.nativeGetOverlayTransformType(mContextId, id);
        }


        @Override
        public VROverlayError showOverlay(int id) throws RemoteException {
            // The current lifecycle status is logged before showing, as in regenOverlay,
            // delOverlay and hideOverlay.
            printActivityStatus("showOverlay()");

            int res = VRPlatform.nativeShowOverlay(mContextId, id);
            Log.d(TAG, "showOverlay() id = " + id + " res = " + res);

            return VROverlayError.intToEnumType(res);
        }

        @Override
        @Deprecated
        public VROverlayError showDashboard() throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        public VROverlayError hideOverlay(int id) throws RemoteException {
            printActivityStatus("hideOverlay()");

            int res = VRPlatform.nativeHideOverlay(mContextId, id);
            Log.d(TAG, "hideOverlay() id = " + id + " res = " + res);

            return VROverlayError.intToEnumType(res);
        }

        @Override
        public boolean isOverlayShow(int id) throws RemoteException {
            return VRPlatform.nativeIsOverlayShow(mContextId, id);
        }

        @Override
        public VROverlayError setSystemOverlayDuration(int duration) {
            Log.d(TAG, "IVROverlayActivityCallback setSystemOverlayDuration() duration = " + duration);
            // Unlike most calls here, the native setter takes no context id, and the method
            // declares no RemoteException.
            return VROverlayError.intToEnumType(VRPlatform.nativeSetSystemOverlayDuration(duration));
        }

        @Override
        @Deprecated
        public VROverlayError hideDashboard() throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        public VROverlayError setOverlayFocus(boolean focus) throws RemoteException {
            Log.d(TAG, "IVROverlayActivityCallback setOverlayFocus(), focus = " + focus);
            // Focus is set for the whole context; no overlay id is passed.
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayFocus(mContextId, focus));
        }

        @Override
        public VROverlayError setShadowAlpha(float factor) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShadowAlpha(mContextId, factor));
        }

        @Override
        public VROverlayError setOverlaySize(int id, float sizeMeter) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlaySize(mContextId, id, sizeMeter));
        }

        @Override
        public VROverlayError setOverlayWidth(int id, float sizeMeter) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayWidth(mContextId, id, sizeMeter));
        }

        @Override
        public VROverlayError setOverlayHeight(int id, float sizeMeter) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayHeight(mContextId, id, sizeMeter));
        }

        @Override
        @Deprecated
        public boolean isNativeDashboardCreated() throws RemoteException {
            return false;
        }

        @Override
        @Deprecated
        public boolean isDashboardShown() throws RemoteException {
            return false;
        }

        @Override
        public boolean isLowMemory() throws RemoteException {
            // Bitmap usage over its limit answers true before the heap is checked.
            if (mBmpUsage.isOverUsage()) {
                return true;
            }
            // Used heap is total minus free. Example: total 200 MB, free 40 MB gives 160 MB used;
            // with max 192 MB, 160*100/192 is 83 after integer division, which is over 80, so
            // true. Integer division truncates, so 80.9 percent counts as 80 and is not over.
            long total = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long max = Runtime.getRuntime().maxMemory();
            long percentage = total * 100 / max;
            int used = (int)Math.ceil(percentage);
            boolean isOver = used > 80;
            Log.d(TAG, "isLowMemory() " + isOver);
            return isOver;
        }

        @Override
        public VROverlayError triggerRecenter() throws RemoteException {
            // Recenter resets the zero pose through a native call that takes no context id.
            return VROverlayError.intToEnumType(VRPlatform.nativeResetZeroPose());
        }

        @Override
        public void setGazePercentage(int percentage) throws RemoteException {
            // Errors while drawing the gaze are logged and swallowed, so the remote call never
            // fails because of them. The gaze surface is drawn under the decorator's lock, like
            // the other surface calls.
            try {
                synchronized (VROverlayServiceManagerDecorator.this) {
                    drawGaze(percentage);
                }
            } catch (Exception e) {
                Log.d(TAG, "setGazePercentage() e = " + e);
            }
        }

        @Override
        public VROverlayError setShowShadow(int id, boolean show) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShowShadow(mContextId, id, show));
        }

        @Override
        public VROverlayError setShowGaze(int id, boolean show) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShowGaze(mContextId, id, show));
        }

        @Override
        public int getInteractionMode() throws RemoteException {
            Log.d(TAG, "getInteractionMode");
            // Returns the last mode stored by onInteractionModeChange, or 1 before any change
            // arrives.
            return mInteractionMode;
        }

        @Override
        public int getGazeTriggerType() throws RemoteException {
            Log.d(TAG, "getGazeTriggerType");
            // Returns the last type stored by onGazeTriggerChange, or 1 before any change arrives.
            return mGazeTriggerType;
        }

        // The surface calls lock the decorator, as triggerClientReady and onVRActivityPause do
        // where they replace mOverlaySurfaces, so a pause cannot quit or drop the surfaces
        // between a call's check and its use.
        // Returns null until the activity reaches ONRENDERREADY, and a surface is created on first
        // request for an id.
        @Override
        public Surface[] getOverlaySurface(int id) throws RemoteException {
            synchronized (VROverlayServiceManagerDecorator.this) {
                if (mOverlaySurfaces == null || !isRenderReady()) {
                    return null;
                }

                Log.d(TAG, "getOverlaySurface mOverlaySurfaces.containsId(" + id + ") = " + mOverlaySurfaces.containsId(id));
                if (!mOverlaySurfaces.containsId(id)) {
                    mOverlaySurfaces.add(id);
                }
                // A surface that is no longer valid is replaced by removing and re-adding the same
                // id, so the caller always gets a fresh surface array rather than a stale one.
                if (!mOverlaySurfaces.isSurfaceValid(id)) {
                    Log.d(TAG, "getOverlaySurface surface is invalid, re-generate surface.");
                    mOverlaySurfaces.remove(id);
                    mOverlaySurfaces.add(id);
                }

                return mOverlaySurfaces.containsId(id) ? mOverlaySurfaces.getSurface(id) : null;
            }
        }

        @Override
        public void setOverlaySurfaceSize(int id, int width, int height)
                throws RemoteException {
            synchronized (VROverlayServiceManagerDecorator.this) {
                // Before render-ready, or after a pause dropped the surfaces, the size request is
                // ignored without any error.
                if (mOverlaySurfaces == null || !isRenderReady()) return;

                mOverlaySurfaces.setSurfaceSize(id, width, height);
            }
        }

        @Override
        public void removeOverlaySurface(int id) throws RemoteException {
            synchronized (VROverlayServiceManagerDecorator.this) {
                // An unknown id is ignored, so removing twice is harmless.
                if (mOverlaySurfaces == null || !isRenderReady()
                        || !mOverlaySurfaces.containsId(id)) return;

                mOverlaySurfaces.remove(id);
            }
        }

        @Override
        public synchronized int getClientVersion() throws RemoteException {
            return BuildConfig.VERSION_CODE;
        }

        @Override
        public void setFadeOutEnable(int mode) {
            // Fade-out is set through a static native setter with no context id.
            VRPlatform.setFadeOutEnableStatic(mode);
        }

        @Override
        public int getFadeOutDuration() throws RemoteException {
            return VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY);
        }

        @Override
        public Bundle getParameter(Bundle bundle) throws RemoteException {
            // A null bundle yields null, while an unknown action yields an empty bundle with no
            // "result" key.
            if (bundle == null) {
                return null;
            }

            Bundle res = new Bundle();
            // A missing "action" key reads as 0, which matches no case and returns the empty
            // bundle.
            int action = bundle.getInt("action");
            Log.d(TAG, "getParameter() bundle = " + bundle);
            switch (action) {
                // clipping plane boundary
                case 1000:
                    float[] data = VRPlatform.nativeGetClippingPlaneBoundary(mContextId);
                    Log.d(TAG, "getParameter() data = " + Arrays.toString(data));
                    res.putFloatArray("result", data);
                    break;
            }
            Log.d(TAG, "getParameter() result = " + res);
            return res;
        }

        @Override
        public VROverlayError setParameter(Bundle bundle) throws RemoteException {
            if (bundle == null) {
                return VROverlayError.InvalidParameter;
            }

            // A missing "action" key reads as 0 and is handled as the flags action, but a missing
            // "id" key reads as -1 and is refused.
            int action = bundle.getInt("action");
            int id = bundle.getInt("id", -1);
            if (id == -1) {
                Log.d(TAG, "setParameter() invalid action = " + action);
                return VROverlayError.InvalidParameter;
            }

            switch (action) {
                case 0: {
                    int flags = bundle.getInt("data");
                    Log.d(TAG, "setParameter() action = " + action + " flags = " + flags);
                    return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayFlags(mContextId, id, flags));
                }

                case 1: {
                    // Crop bounds are passed to native as given; only a missing array is refused.
                    float[] rectBounds = bundle.getFloatArray("data");
                    if (rectBounds == null) {
                        return VROverlayError.InvalidParameter;
                    }
                    Log.d(TAG, "setParameter() action = " + action + " data = " + Arrays.toString(rectBounds));
                    return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayCrop(mContextId, id, rectBounds));
                }


                case 2: {
                    float[] poses = bundle.getFloatArray("data");
                    if (poses == null) {
                        return VROverlayError.InvalidParameter;
                    }
                    // A missing "data2" key reads as 0 for the pose time.
                    long timeNs = bundle.getLong("data2");
                    // The pose is stored under the decorator's lock. If the surfaces are gone or
                    // the id has no surface, control leaves through break and the call returns
                    // RequestFailed.
                    synchronized (VROverlayServiceManagerDecorator.this) {
                        if (mOverlaySurfaces != null && mOverlaySurfaces.containsId(id) && poses != null) {
                            mOverlaySurfaces.setSurfacePose(id, poses, timeNs);
                            return VROverlayError.None;
                        }
                    }
                    break;
                }

                case 3: {
                    // Actions 3 to 5 set pass-through state in native: service status for the id,
                    // controller visibility, and ray begin shift; actions 4 and 5 still need a
                    // valid "id" to pass the check above.
                    int status = bundle.getInt("data");
                    Log.d(TAG, "setParameter() action = " + action + " status = " + status);
                    return VROverlayError.intToEnumType(VRPlatform.nativeSetPassThroughOverlayServiceStatus(mContextId, id, status));
                }

                case 4: {
                    boolean show = bundle.getBoolean("data");
                    Log.d(TAG, "setParameter() action = " + action + " show = " + show);
                    return VROverlayError.intToEnumType(VRPlatform.nativeSetShowPassThroughController(mContextId, show));
                }

                case 5: {
                    float shiftM = bundle.getFloat("data");
                    Log.d(TAG, "setParameter() action = " + action + " shift = " + shiftM);
                    return VROverlayError.intToEnumType(VRPlatform.nativeSetPassThroughRayBeginShift(mContextId, shiftM));
                }

                default:
                    break;
            }

            // Reached for any action outside 0 to 5 and for a pose that found no surface.
            return VROverlayError.RequestFailed;
        }


        @Override
        @Deprecated
        public int getNextDashboardSerialNumber() throws RemoteException {
            return 0;
        }
    };

    /**
     * Keeps the config connector, which onVROverlayResume reads; with the no-argument constructor
     * it stays null and that method only logs.
     */
    public VROverlayServiceManagerDecorator(final VRConfigServiceConnector configConnector) {
        mConfigConnector = configConnector;
    }

    /**
     * Lifecycle status: onVRActivityResume sets ONRESUME, triggerClientReady sets ONRENDERREADY,
     * onVRActivityPause sets ONPAUSE and onDestroy sets ONDESTROY. ONRENDERREADY gates every
     * surface call, and ONDESTROY makes the bitmap draws return OverlayUnavailable.
     */
    private enum ActivityStatus {
        ACTIVITY_ONRESUME,
        ACTIVITY_ONRENDERREADY,
        ACTIVITY_ONPAUSE,
        ACTIVITY_ONDESTROY,
        ACTIVITY_UNKNOWN,
    }

    private IVROverlayServiceManager mOverlayServiceManager = null;
    private VRConfigServiceConnector mConfigConnector = null;

    private LayoutInflater mInflater;
    private ViewGroup mGazeRoot = null;
    private ProgressBar mGaze = null;
    private ImageSlider mImageSlider = null;
    /**
     * Frame period of the loading slider, split into milliseconds and nanoseconds: 13 ms plus
     * 333333 ns is about 13.33 ms, one frame at 75 Hz; 16 ms plus 666666 ns is about 16.67 ms, one
     * frame at 60 Hz.
     */
    private int mImageSliderIndexMax75Hz = 100;
    private int mImageSlideMs75Hz = 13;
    private int mImageSlideNs75Hz = 333333;

    private int mImageSliderIndexMax60Hz = 80;
    private int mImageSlideMs60Hz = 16;
    private int mImageSlideNs60Hz = 666666;

    /**
     * Start at the 75 Hz period and stay there until setImageSliderFps finds a display to choose
     * from.
     */
    private int mImageSlideMs = mImageSlideMs75Hz;
    private int mImageSlideNs = mImageSlideNs75Hz;

    private int mInteractionMode = 1;
    private int mGazeTriggerType = 1;
    protected static List<Bitmap> mGazeAnimation = new ArrayList<Bitmap>();
    private CustomizeHandler mMainThreadHandler = new CustomizeHandler();
    /**
     * Identity hash of the owner, set in onCreate and zeroed in onDestroy; every native call
     * passes it to select this activity's context.
     */
    private int mContextId = 0;
    /**
     * Fixed id under which the gaze progress view gets its surface in mOverlaySurfaces.
     */
    private final int mGazeOverlayId = 2;
    /**
     * Surfaces returned for the gaze id; drawGaze draws only into index 0.
     */
    private Surface mGazeSurfaces[] = null;
    /**
     * Replaced only while holding the decorator's monitor: built in triggerClientReady, quit and
     * set to null in onVRActivityPause.
     */
    private OverlaySurfaces mOverlaySurfaces;
    /**
     * Fetched again from the service on each pass-through status change.
     */
    private IVRPassThroughOverlayApi mVRPassThroughOverlayApi = null;
    private ActivityStatus mActivityStatus = ActivityStatus.ACTIVITY_UNKNOWN;

    /**
     * Constructor
     */
    public VROverlayServiceManagerDecorator() {
        super();
    }

    /**
     * Logs only when an owner is set.
     */
    private void printActivityStatus(String log) {
        if (mOwner != null) {
            Log.d(TAG, log + " Activity Statue = " + mActivityStatus);
        }
    }

    /**
     * Query owner status
     * @return true for destroyed
     */
    public boolean isDestroyed() {
        // All three status queries answer false while no owner is set.
        if (mOwner != null) {
            return (mActivityStatus == ActivityStatus.ACTIVITY_ONDESTROY);
        } else {
            return false;
        }
    }

    /**
     * Query owner status
     * @return true for on resume event
     */
    public boolean isResumed() {
        if (mOwner != null) {
            return (mActivityStatus == ActivityStatus.ACTIVITY_ONRESUME);
        } else {
            return false;
        }
    }

    /**
     * Query render status
     * @return true for can do render
     */
    public boolean isRenderReady() {
        if (mOwner != null) {
            return (mActivityStatus == ActivityStatus.ACTIVITY_ONRENDERREADY);
        } else {
            return false;
        }
    }

    private ServiceRebindableConnection mRebindConn = null;
    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        super.onCreate(owner, savedInstanceState);

        /*
         * General
         */
        mOwner = owner;
        // The same activity object always gives the same identity hash, so the id stays fixed for
        // this activity until onDestroy.
        mContextId = System.identityHashCode(mOwner);

        /*
         * Service Binding API
         */
        mRebindConn = new ServiceRebindableConnection("OverlayServiceManagerConnection") {
            @Override
            public void onServiceDisconnected(ComponentName currName) {
                // The service reference is cleared on disconnect. Every forwarding method checks
                // mOverlayServiceManager, so they do nothing until the service reconnects; the
                // callback is kept to be registered with the reconnected service.
                mOverlayServiceManager = null;
                Log.d(TAG, "onServiceDisconnected() disconnected mOverlayActivityCallback");
            }

            @Override
            public void onServiceConnected(ComponentName currName, IBinder iBinder) {
                // Only the service reference is stored here; the callback is registered later, in
                // triggerClientReady.
                mOverlayServiceManager = IVROverlayServiceManager.Stub.asInterface(iBinder);
                Log.d(TAG, "onServiceConnected() connected mOverlayServiceManager = " + mOverlayServiceManager);
            }

            @Override
            protected Intent getBindServiceIntent() {
                // Targets the service package and class constants by explicit class name.
                Intent intent = new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
                return intent;
            }

            @Override
            protected Context getContext() {
                return mOwner;
            }
        };
        mConnection = mRebindConn.getConnection();
        // Binding is asynchronous on Android, so mOverlayServiceManager can still be null when
        // later callbacks run; each forwarding method checks it.
        mRebindConn.bindService();
        /*
         * View API
         */
        mInflater = (LayoutInflater) mOwner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Picks the slider frame period from the refresh rate of the display in use. Example: a 72 Hz
     * display is over 70 and gets the 75 Hz period, while 60 Hz gets the 60 Hz period. If no
     * display is found, the period keeps its current value.
     */
    private void setImageSliderFps(boolean hasExternal) {
        Log.d(TAG, "setImageSliderFps() hasExternalDisplay = " + hasExternal);
        Display targetDisplay = null;
        if (hasExternal) {
            DisplayManager displayManager = (DisplayManager)mOwner.getSystemService(Context.DISPLAY_SERVICE);
            // With an external display, the first public presentation display in the list is used.
            for (Display d : displayManager.getDisplays()) {
                Log.d(TAG, "setImageSliderFps() d.getRefreshRate() = " + d.getRefreshRate());
                Log.d(TAG, "setImageSliderFps() isPublicPresentation() = " + isPublicPresentation(d.getFlags()));
                if (isPublicPresentation(d.getFlags())) {
                    targetDisplay = d;
                    Log.d(TAG, "setImageSliderFps() use external display");
                    break;
                }
            }
        } else {
            WindowManager windowManager = (WindowManager)mOwner.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                targetDisplay = windowManager.getDefaultDisplay();
            }
        }

        if (targetDisplay != null) {
            if (targetDisplay.getRefreshRate() > 70) {
                mImageSlideMs = mImageSlideMs75Hz;
                mImageSlideNs = mImageSlideNs75Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 75hz");
            } else {
                mImageSlideMs = mImageSlideMs60Hz;
                mImageSlideNs = mImageSlideNs60Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 60hz");
            }
        } else {
            Log.d(TAG, "setImageSliderFps() Use default rate: 60hz");
        }
    }

    /**
     * Reads the "overlayMSAA" meta-data value, 0 when the key is absent. When the app declares no
     * meta-data at all, metaData is null; the resulting exception is caught and the native setting
     * is never made. triggerClientReady ignores the boolean result.
     */
    private boolean setOverlayMSAAFromManifest() {
        if (mOwner != null) {
           try {
               ApplicationInfo info = mOwner.getPackageManager().getApplicationInfo(mOwner.getPackageName(), PackageManager.GET_META_DATA);
               int overlayMSAA = info.metaData.getInt("overlayMSAA", 0);
               Log.d(TAG, "setOverlayMSAAFromManifest() overlayMSAA = " + overlayMSAA);
               VRPlatform.nativeSetOverlayMSAA(mContextId, overlayMSAA);
               return true;

           } catch (Exception e) {
               Log.w(TAG, "setOverlayMSAAFromManifest() Cannot find overlayMSAA e = " + e);
               return false;
           }
        } else {
            return false;
        }
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        // The frame period is chosen first, because the slider built below copies it once at
        // creation.
        setImageSliderFps(hasExternalDisplay);

        Log.d(TAG, "onVrEnvironmentVerifyCompleted() load from oem_service");
        // With no loading frames, mImageSlider stays null and onHMDLostTracking has nothing to
        // start or stop.
        if (mLoadingAnimation.size() > 0) {
            mImageSlider = new ImageSlider(mOwner, mLoadingAnimation);
            mImageSlider.setSlideMs(mImageSlideMs);
            mImageSlider.setSlideNs(mImageSlideNs);
            mImageSlider.setOnDrawListener(new ImageSlider.OnDrawListener() {
                @Override
                public void onDraw(Bitmap bitmap) {
                    // Each slider frame goes to the native loading bitmap; null frames are
                    // skipped.
                    if (bitmap != null) {
                        VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
                    }
                }
            });
            mImageSlider.setOnErrorListener(new ImageSlider.OnErrorListener() {
                @Override
                public boolean onError() {
                    // The error listener answers true whenever the status is anything other than
                    // ONRENDERREADY.
                    return (mActivityStatus != ActivityStatus.ACTIVITY_ONRENDERREADY);
                }
            });

        } else {
            Log.d(TAG, "onVrEnvironmentVerifyCompleted() mLoadingAnimation.size() = 0");
        }
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVROverlayResume()");
        super.onVRActivityResume();
        // The status is set after the superclass has handled the resume.
        mActivityStatus = ActivityStatus.ACTIVITY_ONRESUME;
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVROverlayPause()");
        // The status leaves ONRENDERREADY before the surfaces are dropped. A surface call that
        // gets the lock after this sees the status and returns early instead of touching the quit
        // surfaces.
        mActivityStatus = ActivityStatus.ACTIVITY_ONPAUSE;

        super.onVRActivityPause();
        synchronized (this) {
            // The gaze id is removed before quit, while the set still exists, and the gaze surface
            // reference is cleared with it.
            releaseGaze();
            if (mOverlaySurfaces != null) {
                mOverlaySurfaces.quit();
            }
            mOverlaySurfaces = null;
        }

        if (mImageSlider != null) {
            mImageSlider.stop();
        }

        // The service hears of the pause last, after local surfaces and the slider are stopped.
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayPause();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayPause() e = " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Set first, so draw requests still arriving return OverlayUnavailable while teardown
        // runs.
        mActivityStatus = ActivityStatus.ACTIVITY_ONDESTROY;

        super.onDestroy();
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayDestroy();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayDestroy() e = " + e);
            }
        }
        // mRebindConn is created in onCreate, so onDestroy needs onCreate to have run. The context
        // id is zeroed after the service is told and unbound.
        mRebindConn.unbindService();
        mContextId = 0;
    }

    @Override
    public void onButtonEvent(int eventType, int inputId) {
        // The event type is mapped first. Only pairs whose type and input id both exist in their
        // enums are forwarded; any other pair is dropped without a log.
        eventType = VREventType.getNewEventType(eventType);
        if (mOverlayServiceManager != null) {
            try {
                if (VREventType.contains(eventType) && VRInputId.contains(inputId)) {
                    VREventType type = VREventType.intToEnum(eventType);
                    VRInputId id = VRInputId.intToEnum(inputId);
                    Log.d(TAG, "onButtonEvent() eventType = " + type + "inputId = " + id);
                    mOverlayServiceManager.onButtonEvent(type, id);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }
        }
    }

    @Override
    public void onButtonEvent(int eventType, int inputId, int displayId) {
        // The typed event, when it maps, is sent before the raw one; both are skipped while the
        // service is disconnected.
        int newEventType = VREventType.getNewEventType(eventType);
        if (mOverlayServiceManager != null) {
            try {
                if (VREventType.contains(newEventType) && VRInputId.contains(inputId)) {
                    VREventType type = VREventType.intToEnum(newEventType);
                    VRInputId id = VRInputId.intToEnum(inputId);
                    Log.d(TAG, "onButtonEvent() eventType = " + type + " inputId = " + id);
                    mOverlayServiceManager.onButtonDeviceEvent(type, id, displayId);
                }
                // the raw event is forwarded with the original event type
                Log.d(TAG, "onButtonEvent() type = " + eventType + " id = " + inputId);
                mOverlayServiceManager.onReceiveEvent(eventType, inputId, displayId );
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }
        }
    }

    @Override
    public void onRayEvent(int eventType, float x, float y, int deviceId ) {
        if (mOverlayServiceManager != null) {
            try {
                // Ray events are forwarded unchanged, with no range check.
                mOverlayServiceManager.onRayEvent(eventType, x, y, deviceId );
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    @Override
    public void onInteractionModeChange(int mode) {
        Log.d(TAG, "onInteractionModeChange(), mode = " + mode);
        // The mode is stored even when the service is disconnected, so getInteractionMode still
        // reports it.
        mInteractionMode = mode;
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onInteractionModeChange(mode);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    @Override
    public void onGazeTriggerChange(int type) {
        Log.d(TAG, "onGazeTriggerChange(), mode = " + type);
        // The type is stored even when the service is disconnected, so getGazeTriggerType still
        // reports it.
        mGazeTriggerType = type;
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onGazeTriggerTypeChange(type);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    public void notifyControlMode(int type)
    {

    }

    @Override
    public boolean onPassThroughStatusChanged(int status, boolean enter) {
        Log.d(TAG, "onPassThroughStatusChanged() status = " + status +" sync = "+ enter);
        boolean res = false;
        try {
            if (mOverlayServiceManager != null) {
                mVRPassThroughOverlayApi = mOverlayServiceManager.getPassThroughCallback();
                Log.d(TAG, "onPassThroughStatusChanged() mVRPassThroughOverlayApi = " + mVRPassThroughOverlayApi);
                if (mVRPassThroughOverlayApi != null) {
                    switch (status) {
                        case 0:
                            mVRPassThroughOverlayApi.hide(enter);
                            res = true;
                            break;
                        case 1:
                            mVRPassThroughOverlayApi.show(enter);
                            res = true;
                            break;
                        case 2:
                            mVRPassThroughOverlayApi.start(enter);
                            res = true;
                            break;
                        case 3:
                            mVRPassThroughOverlayApi.stop(enter);
                            res = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.d(TAG, "onPassThroughStatusChanged() cannot find mVRPassThroughOverlayApi, the PassThrough overlay service is not installed");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onPassThroughStatusChanged() e = " + e);
        }
        Log.d(TAG, "onPassThroughStatusChanged() res = " + res);
        return res;
    }

    @Override
    public void onOverlayShow(int id) {
        if (mOverlayServiceManager == null) {
            return;
        }

        Log.d(TAG, "onOverlayEvent() Activity_onResume");
        try {
            // Forwarded only while the service is connected; remote failures are logged and
            // dropped.
            mOverlayServiceManager.onOverlayShow(id);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayShow() e = " + e);
        }
    }

    @Override
    public void onOverlayDismiss(int id) {
        if (mOverlayServiceManager == null) {
            return;
        }

        Log.d(TAG, "onOverlayEvent() Activity_onPause");
        try {
            mOverlayServiceManager.onOverlayDismiss(id);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = " + e);
        }
    }

    @Override
    public void onDefaultTriggerIdChanged(int triggerButtonId) {
        Log.d(TAG, "onDefaultTriggerIdChanged() id = " + triggerButtonId);
        if (mOverlayServiceManager == null) {
            return;
        }

        try {
            if (VRInputId.contains(triggerButtonId)) {
                VRInputId id = VRInputId.intToEnum(triggerButtonId);
                Log.d(TAG, "onDefaultTriggerIdChanged() inputId = " + id);
                mOverlayServiceManager.onDefaultTriggerIdChanged(id);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = " + e);
        }
    }

    /**
     * Pushes the first loading frame to native once, so a frame is present before the slider
     * starts; a null frame or an empty list is only logged.
     */
    private void initLoading() {
        Log.d(TAG, "initLoading()");

        if (mLoadingAnimation.size() > 0) {
            Bitmap bitmap = mLoadingAnimation.get(0);
            if (bitmap != null) {
                VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
            } else {
                Log.d(TAG, "initLoading() bitmap is null");
            }
        } else {
            Log.d(TAG, "initLoading() mLoadingAnimation.size() = 0");
        }
        Log.d(TAG, "initLoading() End");
    }

    /**
     * Runs on every drawGaze call, so the view is inflated again each time. The surface is added
     * only when the gaze id is absent, sized to the view's natural size measured with unspecified
     * specs. With no surface set, mGazeSurfaces keeps its last value, which releaseGaze sets to
     * null.
     */
    private void initGaze() {
        mGazeRoot = (LinearLayout) mInflater.inflate(R.layout.gaze_layout, null);
        mGaze = (ProgressBar) mGazeRoot.findViewById(R.id.progressBar1);
        mGaze.setScaleX(1);
        mGaze.setScaleY(1);
        mGaze.setProgress(0);
        if (mOverlaySurfaces != null && !mOverlaySurfaces.containsId(mGazeOverlayId)) {
            mGazeRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mOverlaySurfaces.add(mGazeOverlayId);
            mGazeSurfaces = mOverlaySurfaces.getSurface(mGazeOverlayId);
            mOverlaySurfaces.setSurfaceSize(mGazeOverlayId, mGazeRoot.getMeasuredWidth(), mGazeRoot.getMeasuredHeight());
        }
    }

    /**
     * Called under the decorator's lock from onVRActivityPause.
     */
    private void releaseGaze() {
        Log.d(TAG, "releaseGaze()");
        if (mOverlaySurfaces != null) {
            mOverlaySurfaces.remove(mGazeOverlayId);
        }
        mGazeSurfaces = null;
    }

    /**
     * Needs a surface set with a gaze surface; otherwise it only logs. The result of
     * drawViewOnSurface is not checked.
     */
    private void drawGaze(int percentage) {
        initGaze();
        if (mGaze != null && mGazeRoot != null && mGazeSurfaces != null && mGazeSurfaces[0] != null) {
            mGaze.setProgress(percentage);

            drawViewOnSurface(mGazeSurfaces[0], mGazeRoot);
        } else {
            Log.d(TAG, "drawGaze() failed");
        }
    }

    @Override
    public synchronized void onVROverlayResume() {

        Log.d(TAG, "onVROverlayResume() Begin");

        if (mOwner == null) {
            Log.d(TAG, "onVROverlayResume() mOwner = null !?");
            return;
        }
        Log.d(TAG, "onVROverlayResume() ActivityStatus = " + mActivityStatus);

        if (mOverlayServiceManager != null) {
            try {
                Log.d(TAG, "onVROverlayResume() registerCallback()");

                if (mConfigConnector != null) {
                    if (mConfigConnector.getOverlayAttribute() == null) {
                        Log.d(TAG, "onVROverlayResume() attribute = null !?");
                    }
                } else {
                    Log.d(TAG, "onVROverlayResume() mConfigConnector = null !?");
                }

                Log.d(TAG, "onVROverlayResume() onVROverlayResume()");
                mOverlayServiceManager.onVROverlayResume();

                Log.d(TAG, "onVROverlayResume() triggerClientReady()");
                mOverlayServiceManager.triggerClientReady();

            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayResume() e = " + e);
            }
        }
        Log.d(TAG, "triggerClientReady() End");
    }

    @Override
    public synchronized void triggerClientReady() {

        Log.d(TAG, "triggerClientReady() Begin");

        if (mOwner == null) {
            Log.d(TAG, "triggerClientReady() mOwner = null !?");
            return;
        }

        registerCallback();
        setOverlayMSAAFromManifest();

        try {
            // If the constructor throws IllegalArgumentException, mOverlaySurfaces keeps its
            // previous value, which is null after a pause, and drawGaze then only logs.
            mOverlaySurfaces = new OverlaySurfaces(mContextId, VRPlatform.nativeGetRenderConfig(mContextId));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "triggerClientReady() egl context is null !?");
        }

        initLoading();
        drawGaze(0);

        mActivityStatus = ActivityStatus.ACTIVITY_ONRENDERREADY;
        Log.d(TAG, "triggerClientReady() End");
    }

    @Override
    public synchronized void onHMDLostTracking(boolean loss) {
        Log.d(TAG, "onHMDLostTracking() tracking = " + loss);
        if (mOwner == null) {
            Log.d(TAG, "onHMDLostTracking() mOwner = null !?");
            return;
        }

        // Losing tracking starts the loading slider; regaining it stops the slider.
        if (loss) {
            Log.d(TAG, "onHMDLostTracking() switch to loading");
            if (mImageSlider != null) {
                mImageSlider.start();
            }
        } else {
            Log.d(TAG, "onHMDLostTracking() switch to gaze");
            if (mImageSlider != null) {
                mImageSlider.stop();
            }
        }
    }

    /**
     * Renders the view at its natural size into a new ARGB_8888 bitmap. It forces the view visible
     * and lays it out, which changes the caller's view.
     */
    Bitmap getViewBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Null is returned when either dimension is zero or less, as a bitmap cannot be empty.
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    private VROverlayError drawViewOnSurface(Surface surface, View view) {
        if (view == null) {
            return VROverlayError.InvalidView;
        }

        if (surface == null) {
            return VROverlayError.InvalidView;
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The view is rejected only when both measured dimensions are zero or less.
        if (view.getMeasuredWidth() <= 0 && view.getMeasuredHeight() <= 0) {
            return VROverlayError.InvalidView;
        }

        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        Canvas canvas;
        try {
            // lockCanvas(null) locks the whole surface; failures here and at unlock return
            // InvalidView instead of throwing.
            canvas = surface.lockCanvas(null);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() lockCanvas e = " + e);
            return VROverlayError.InvalidView;
        }

        // Layout at the measured size comes before draw, so child views are placed before they are
        // painted.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);

        try {
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() unlockCanvasAndPost e = " + e);
            return VROverlayError.InvalidView;
        }

        return VROverlayError.None;
    }

    /**
     * Register the overlay callback with the overlay service manager
     */
    private void registerCallback() {
        // The version name goes with the callback; while disconnected nothing is sent, and nothing
        // is sent until triggerClientReady runs again.
        if (mOverlayServiceManager != null) {
            try {
                Log.d(TAG, "registerCallback()");
                mOverlayServiceManager.registerCallbackVersion(BuildConfig.VERSION_NAME, mOverlayActivityCallback);
            } catch (RemoteException e) {
                Log.d(TAG, "registerCallback() e = " + e);
            }
        }
    }

    // a public presentation display has the presentation flag set and the private flag cleared
    private boolean isPublicPresentation(int flags) {
        // Example: flags with PRESENTATION and PRIVATE both set keep both bits after the mask,
        // which is not equal to PRESENTATION alone, so the result is false.
        return (flags & (Display.FLAG_PRIVATE | Display.FLAG_PRESENTATION)) == Display.FLAG_PRESENTATION;
    }
}
