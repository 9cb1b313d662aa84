/*
 * Runs a Unity player inside the VR activity and holds back every Unity lifecycle, focus, input
 * and memory call until the VR runtime reports that its environment check is done. A focus change
 * that comes before then is remembered and replayed on Unity's first resume. Display added and
 * removed events, together with the mirror screen setting that arrives through a callback, decide
 * whether the activity finishes now, finishes later when the setting arrives, or restarts itself
 * in onPause. Three OEM config strings are cached from bundles and from native lookups, and a
 * registered OEMConfigCallback is told when they change.
 */
package com.htc.vr.unity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.htc.vr.ime.client.IMEManager;
import com.htc.vr.permission.client.GrantedResult;
import com.htc.vr.permission.client.PermissionCallback;
import com.htc.vr.permission.client.PermissionManager;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivity;
import com.htc.vr.sdk.VRMiracastConnector;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class WVRUnityVRActivity extends VRActivity {

    private static final String TAG = "WVRUnityActivity";
    protected UnityPlayer mUnityPlayer;
    private final static Uri SYSTEM_LOG_URI = Uri.parse("content://vr_data/general/log");

    /**
     * Latest focus value from onWindowFocusChanged; focusUnityPlayer reads it, and that may happen
     * later from the first resume.
     */
    private boolean mHasWindowFocus = false;
    // set when focus changes before the runtime has started
    private boolean mNeedSetUnityWindowFocus = false;
    /**
     * Tells the first resume apart from later ones, so a pending focus change is replayed at most
     * once through resumeUnityPlayer.
     */
    private boolean mUnityPlayerEverResumed = false;
    /**
     * Set in onVrEnvironmentVerifyCompleted and never cleared; while false, lifecycle, input and
     * memory forwarding to Unity is skipped.
     */
    private boolean mRuntimeStarted = false;
    /**
     * Cleared at the start of onPause and set at the end of onResume; the display listener uses it
     * to choose between deferring a finish to onPause and acting at once.
     */
    private boolean mIsResumed = false;
    /**
     * Each new instance overwrites this in the constructor, so getInstance returns the most
     * recently constructed activity.
     */
    private static WVRUnityVRActivity mInstance = null;
    private PermissionManager mPM = null;
    private ResourceWrapper mRW = null;
    private IMEManager mIME = null;
    private ContentProvider mContentProvider = null;
    private DisplayManager mDisplayManager = null;
    private DisplayManager.DisplayListener mDisplayListener = null;
    private PermissionCallback mPermissionCallback = null;
    /**
     * Set true by either surfaceChanged handler when the surface is wider than it is tall; nothing
     * here resets it.
     */
    private static boolean mSurfaceChanged = false;
    /**
     * Becomes true once onGetMirrorScreenSettingFinish has delivered mMirrorScreenSetting, which
     * is null until then.
     */
    private boolean mIsMiracastSettingReady = false;
    /**
     * Set by the display listener when a finish must wait for the mirror setting; nothing here
     * clears it.
     */
    private boolean mHasPostponeFinish = false;
    /**
     * Set when a display is added or removed while resumed; onPause consumes it.
     */
    private boolean mPauseFinish = false;
    private VRMiracastConnector.MirrorScreenSetting mMirrorScreenSetting = null;
    /**
     * Stores the mirror setting and carries out any finish the display listener postponed, but
     * only when workaround1 is 1.
     */
    public VRMiracastConnector.Callback mMiracastConnectorCallback = new VRMiracastConnector.Callback() {
        @Override
        public void onGetMirrorScreenSettingFinish(VRMiracastConnector.MirrorScreenSetting setting) {
            Log.i(TAG, "onGetMirrorScreenSettingFinish " + mHasPostponeFinish + " " + setting.workaround1);
            mIsMiracastSettingReady = true;
            mMirrorScreenSetting = setting;

            // Example: a display is removed while paused before the setting arrives, so
            // mHasPostponeFinish is set; the setting then arrives with workaround1 == 1 and the
            // activity finishes here.
            if (mHasPostponeFinish && setting.workaround1 == 1) {
                Log.i(TAG, "has postpone finish");
                finishOnUiThread();
            }
        }
    };

    static {
        // Loads the native wvrunity library when the class is first loaded, before any instance
        // exists.
        System.loadLibrary("wvrunity");
    }

    /**
     * Forwards focus to Unity. If a focus change was skipped before the runtime started, only a
     * gained focus is replayed and the pending flag is cleared; otherwise the current focus state
     * is sent as is.
     */
    private void focusUnityPlayer() {
        if (mNeedSetUnityWindowFocus) {
            mNeedSetUnityWindowFocus = false;
            Log.d(TAG, "Do skipped onWindowFocusChanged()");

            if (mHasWindowFocus) {
                Log.d(TAG, "Call UnityPlayer windowFocusChanged 1 +++");
                mUnityPlayer.windowFocusChanged(true);
                Log.d(TAG, "Call UnityPlayer windowFocusChanged ---");
            } else {
                Log.d(TAG, "No focus.  Skipped.");
            }
        } else {
            Log.d(TAG, "Call UnityPlayer windowFocusChanged " + (mHasWindowFocus ? 1 : 0) + " +++");
            mUnityPlayer.windowFocusChanged(mHasWindowFocus);
            Log.d(TAG, "Call UnityPlayer windowFocusChanged ---");
        }

        // When focus arrives while the activity is not resumed, a pause is posted so Unity does
        // not stay running between onPause and the next onResume.
        if (!mIsResumed && mHasWindowFocus) {
            pauseUnityPlayer();
        }
    }

    /**
     * Posts the resume to the UI thread. onResume calls it, and so does
     * onVrEnvironmentVerifyCompleted when onResume has already run and skipped it.
     */
    private void resumeUnityPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Call UnityPlayer Resume +++");

                // On the first resume only, a focus change that came before runtime start is
                // delivered ahead of resume().
                if (mUnityPlayerEverResumed) {
                    Log.d(TAG, "UnityPlayer first resume = false");
                } else {
                    Log.d(TAG, "UnityPlayer first resume = true");
                    // It's not necessary to do this at subsequent resumes
                    if (mNeedSetUnityWindowFocus) {
                        focusUnityPlayer();
                    }
                }
                mUnityPlayer.resume();
                mUnityPlayerEverResumed = true;
                Log.d(TAG, "Call UnityPlayer Resume ---");
            }
        });
    }

    /**
     * Posts pause() to the UI thread; called from onPause, surfaceDestroyed and focusUnityPlayer.
     */
    private void pauseUnityPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Call UnityPlayer Pause +++");
                mUnityPlayer.pause();
                Log.d(TAG, "Call UnityPlayer Pause ---");
            }
        });
    }

    /**
     * If DISPLAY_SERVICE yields null, no listener is created, and unregisterDisplayListener then
     * does nothing.
     */
    private void registerDisplayListener() {
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        if (mDisplayManager == null) {
            return;
        }

        mDisplayListener = new DisplayManager.DisplayListener() {

            @Override
            public final void onDisplayAdded(int displayId) {
                Log.i(TAG, "onDisplayAdded() " + displayId + " resume " + mIsResumed + " setting " + mIsMiracastSettingReady);

                // While resumed, the display change is only recorded, and onPause acts on it. When
                // not resumed, it acts now if the mirror setting has arrived with the workaround on,
                // and otherwise leaves it to the setting's next arrival.
                if (mIsResumed) {
                    // The restart is handled in onPause, which checks that the mirror setting has
                    // arrived and that workaround1 is 1.
                    mPauseFinish = true;
                } else {
                    if (mIsMiracastSettingReady) {
                        if (mMirrorScreenSetting.workaround1 == 1) {
                            finishOnUiThread();
                        } else {
                            mHasPostponeFinish = true;
                        }
                    } else {
                        mHasPostponeFinish = true;
                    }
                }
            }

            @Override
            public final void onDisplayRemoved(int displayId) {
                Log.i(TAG, "onDisplayRemoved() " + displayId + " resume " + mIsResumed + " setting " + mIsMiracastSettingReady);
                // Same handling as onDisplayAdded: defer to onPause while resumed, otherwise
                // finish now or postpone until the mirror setting arrives with workaround1 == 1.
                if (mIsResumed) {
                    mPauseFinish = true;
                } else {
                    if (mIsMiracastSettingReady) {
                        if (mMirrorScreenSetting.workaround1 == 1) {
                            finishOnUiThread();
                        } else {
                            mHasPostponeFinish = true;
                        }
                    } else {
                        mHasPostponeFinish = true;
                    }
                }
            }

            @Override
            public final void onDisplayChanged(int displayId) {
                Log.i(TAG, "onDisplayChanged() " + displayId + " resume " + mIsResumed);
            }
        };

        // A null handler makes the callbacks run on the calling thread's looper, here the one that
        // runs onCreate.
        mDisplayManager.registerDisplayListener(mDisplayListener, null);
    }

    /**
     * Guards against a listener that was never created; it can be reached from both onPause and
     * onDestroy.
     */
    private void unregisterDisplayListener() {
        if (mDisplayManager == null || mDisplayListener == null) {
            return;
        }

        mDisplayManager.unregisterDisplayListener(mDisplayListener);
    }

    /**
     * Depth-first search over the view tree that returns the first SurfaceView in child order, or
     * null if there is none. For example, a FrameLayout holding a ViewGroup that holds a
     * SurfaceView returns that nested SurfaceView.
     */
    private final SurfaceView findSurfaceView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);

            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            } else if (child instanceof ViewGroup) {
                final SurfaceView sv = findSurfaceView((ViewGroup) child);

                if (sv != null) {
                    return sv;
                }
            }
        }

        return null;
    }

    /**
     * Sets the Unity custom context surface type on the base class before onCreate runs, and takes
     * the shared permission, IME, resource and content-provider singletons.
     */
    public WVRUnityVRActivity() {
        Log.d(TAG, "Construct ");

        super.setCustomContextSurfaceType(RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE);

        mInstance = this;
        mPM = PermissionManager.getInstance();
        mIME = IMEManager.getInstance();
        mRW = ResourceWrapper.getInstance();
        mContentProvider = ContentProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Must come before super.onCreate, because window features have to be requested before any
        // content is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);

        // Both branches present the Unity view and send surface states to Unity's "[WaveVR]"
        // object. Only the SVR branch hooks the surface, and only the other branch resyncs the
        // native window on surfaceChanged.
        if (IsSVRPlatform()) {
            setPresentView(mUnityPlayer);

            // Relies on the UnityPlayer view tree already holding a SurfaceView, since the result
            // is used directly.
            SurfaceView surfaceView = findSurfaceView(mUnityPlayer);
            hookUnitySurface(surfaceView);
            Log.i(TAG, surfaceView.toString());

            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public final void surfaceCreated(SurfaceHolder holder) {
                    Log.i(TAG, "surfaceCreated " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", "CREATED");
                }

                @Override
                public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    String state = "CHANGED_WRONG";
                    // Wider than tall counts as the expected shape. For example, 2880x1600 gives
                    // CHANGED_RIGHT, while 1600x2880 or a square gives CHANGED_WRONG.
                    if (width > height) {
                        state = "CHANGED_RIGHT";
                        mSurfaceChanged = true;
                    }
                    Log.i(TAG, "surfaceChanged " + holder.getSurfaceFrame().flattenToString() + " state:" + state);
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                }

                @Override
                public final void surfaceDestroyed(SurfaceHolder holder) {
                    Log.i(TAG, "surfaceDestroyed " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", "DESTROYED");
                    // A lost surface also pauses Unity, independent of the activity lifecycle.
                    pauseUnityPlayer();
                }
            });

        } else {
            setPresentView(mUnityPlayer);

            SurfaceView surfaceView = findSurfaceView(mUnityPlayer);
            Log.i("WVRUnityVRActivity", surfaceView.toString());

            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public final void surfaceCreated(SurfaceHolder holder) {
                    Log.i("WVRUnityVRActivity", "surfaceCreated " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", "CREATED");
                }

                @Override
                public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    String state = "CHANGED_WRONG";
                    if (width > height) {
                        state = "CHANGED_RIGHT";
                        mSurfaceChanged = true;
                    }
                    Log.i(TAG, "surfaceChanged " + holder.getSurfaceFrame().flattenToString() + " state:" + state);
                    // The native window is resynced before Unity hears about the new surface
                    // state.
                    RenderBase.nativeResyncWindow();
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", state);
                }

                @Override
                public final void surfaceDestroyed(SurfaceHolder holder) {
                    Log.i("WVRUnityVRActivity", "surfaceDestroyed " + holder.getSurfaceFrame().flattenToString());
                    UnityPlayer.UnitySendMessage("[WaveVR]", "signalSurfaceState", "DESTROYED");
                    pauseUnityPlayer();
                }
            });
        }

        // Lets the UnityPlayer view take input focus.
        mUnityPlayer.requestFocus();

        // The mirror callback is registered before the display listener starts reacting, though
        // the setting may still arrive later.
        registerMirrorScreenSettingCallback(mMiracastConnectorCallback);
        registerDisplayListener();

        // Gives the permission, resource, IME and content-provider helpers this activity and the
        // app package name.
        mPM.setActivity(this);
        mPM.setPackageName(getApplicationContext().getPackageName());
        mRW.setContext(this);
        mRW.setPackageName(getApplicationContext().getPackageName());
        mIME.setContext(this);
        mIME.onCreate();
        mContentProvider.setContext(this);
    }

    /**
     * Implemented by whoever calls setOEMChangedCB; its onConfigChanged runs when cached OEM
     * config strings change.
     */
    public interface OEMConfigCallback {
        public void onConfigChanged();
    }

    @Override
    public void onVrEnvironmentVerifyCompleted( boolean success ) {
        super.onVrEnvironmentVerifyCompleted( success );
        // Set whatever value success has, which unlocks all Unity forwarding from here on.
        mRuntimeStarted = true;
        Log.d(TAG, "Start VR Runtime");

        if (mIsResumed) {
            resumeUnityPlayer();
        }
        // Only fills the cache; any change it finds is delivered to Unity on the next onResume.
        updateOEMConfig();
    }

    /**
     * Pending notice that cached config differs from what the callback last saw; only
     * onOEMConfigChanged clears it, and only after a successful delivery.
     */
    private boolean configChanged = false;
    private OEMConfigCallback mCB = null;
    /**
     * Config key to string cache, filled by onConfigChanged and updateOEMConfig and read by
     * getJsonRawData.
     */
    HashMap<String, String> configStrMap = new HashMap<String, String>();
    private String[] KeyArray = {"controller_property", "battery_indicator", "controller_singleBeam"};

    /**
     * Compares the three keys in the bundle with the cache. Keys missing from the bundle keep
     * their cached values. For example, a cached "a" for controller_property and a bundle value
     * "b" replace the entry and notify Unity.
     */
    @Override
    public void onConfigChanged(Bundle config) {
        super.onConfigChanged(config);
        Log.d(TAG, "onConfigChanged");
        configChanged = false;
        for (int i = 0; i < KeyArray.length; i++) {
            // all configs are stored as string.
            String key = KeyArray[i];
            String data = config.getString(key);
            if (data != null) {
                if (configStrMap.containsKey(key)) {
                    if (!data.equals(configStrMap.get(key))) {
                        Log.i(TAG, "OEMConfig key " + key + " is updated to " + data);
                        configStrMap.remove(key);
                        configStrMap.put(key, data);
                        configChanged = true;
                    }
                } else {
                    // new key
                    Log.i(TAG, "OEMConfig key " + key + " with value " + data + " added");
                    configStrMap.put(key, data);
                    configChanged = true;
                }
            }
        }
        if (configChanged) {
            // trigger unity delegate to update OEM config
            onOEMConfigChanged();
        }
    }

    /**
     * If no callback is set yet, configChanged stays true, so the next onResume tries again.
     */
    private void onOEMConfigChanged() {
        if (mCB != null) {
            Log.i(TAG, "onOEMConfigChanged, notify unity.");
            mCB.onConfigChanged();
            configChanged = false;
        } else {
            Log.i(TAG, "onOEMConfigChanged, but unity callback is not found.");
        }
    }

    /**
     * configChanged is not cleared here. It stays set until Unity's callback has been told.
     */
    private void updateOEMConfig() {
        // Reads each key through getConfigData; null results leave the cache entry as it was.
        for (int i = 0; i < KeyArray.length; i++) {
            // all configs are stored as string.
            String key = KeyArray[i];
            String data = getConfigData(key);
            Log.d(TAG, key + " = " + data);
            if (data != null) {
                if (configStrMap.containsKey(key)) {
                    if (!data.equals(configStrMap.get(key))) {
                        Log.i(TAG, "OEMConfig key " + key + " is updated to " + data);
                        configStrMap.remove(key);
                        configStrMap.put(key, data);
                        configChanged = true;
                    }
                } else {
                    // new key
                    Log.i(TAG, "OEMConfig key " + key + " with value " + data + " added");
                    configStrMap.put(key, data);
                    configChanged = true;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // keep the latest intent available through getIntent()
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unity is quit only if the runtime started, because before that it was never resumed.
        Log.d(TAG, "onDestory");
        unregisterDisplayListener();

        if (mRuntimeStarted) {
            mUnityPlayer.quit();
        } else {
            Log.d(TAG, "Skip onDestroy()");
        }

        mIME.onDestroy();
        mPM.release();
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Cleared first, so display events from here on take the not-resumed path.
        mIsResumed = false;
        mPM.onPauseAndReturnFail();
        mIME.onPauseAndReturnFail();

        super.onPause();

        if (mRuntimeStarted) {
            pauseUnityPlayer();

            // The flag is consumed even when the setting is not ready, which drops that display
            // event.
            if (mPauseFinish) {
                mPauseFinish = false;

                if (!isFinishing()) {
                    if (mIsMiracastSettingReady) {
                        if (mMirrorScreenSetting.workaround1 == 1) {
                            Log.i(TAG, "has virtual display event and finish this");
                            // Finishes and relaunches the same intent, so the activity comes back
                            // up after the display change.
                            finish();
                            startActivity(getIntent());
                        }
                    } else {
                        Log.w(TAG, "has virtual display event but setting not ready");
                    }
                }
            }

            // On a finishing pause, the runtime is stopped and Unity quit here, and then the
            // process kills itself, so later callbacks such as onDestroy do not run.
            if (isFinishing()) {
                Log.d(TAG, "stop VRCORE");
                super.informStop();

                unregisterDisplayListener();
                mUnityPlayer.quit();

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else {
            Log.d(TAG, "Skip onPause()");
        }
        // Runs on every pause, whether or not the runtime has started.
        super.onPostPause();
    }

    void onUnityStarted() {
        Log.d(TAG, "Unity script is started");
    }

    // Resume Unity
    @Override
    protected void onResume() {
        // Resumes the helpers first; mIsResumed is set only at the end, after Unity has been
        // resumed.
        super.onResume();
        mPM.onResume();
        mIME.onResume();

        if (mRuntimeStarted) {
            Log.d(TAG, "onResume() - update OEMConfig");
            updateOEMConfig();
            resumeUnityPlayer();
            // The flag may also have been left by onVrEnvironmentVerifyCompleted or by an earlier
            // change made when no callback was set.
            if(configChanged) {
                onOEMConfigChanged();
            }

        } else {
            Log.d(TAG, "Skip onResume()");
        }

        mIsResumed = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mRuntimeStarted) {
            mUnityPlayer.lowMemory();
        } else {
            Log.d(TAG, "Skip onLowMemory()");
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only TRIM_MEMORY_RUNNING_CRITICAL is passed on to Unity as low memory; other levels go
        // only to super.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {

            if (mRuntimeStarted) {
                mUnityPlayer.lowMemory();
            } else {
                Log.d(TAG, "Skip onTrimMemory()");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "newConfig:" + newConfig);
        super.onConfigurationChanged(newConfig);

        if (mRuntimeStarted) {
            mUnityPlayer.configurationChanged(newConfig);
        } else {
            Log.d(TAG, "Skip onConfigurationChanged()");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);

        // Example: focus true arrives before runtime start, so the flag is set, and the first
        // resumeUnityPlayer later replays windowFocusChanged(true).
        mHasWindowFocus = hasFocus;

        if (mRuntimeStarted) {
            focusUnityPlayer();
        } else {
            mNeedSetUnityWindowFocus = true;
            Log.d(TAG, "Skip onWindowFocusChanged()");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only KeyEvent.ACTION_MULTIPLE goes straight to Unity here; down and up events reach it
        // through onKeyDown and onKeyUp instead.
        if ((event.getAction() == KeyEvent.ACTION_MULTIPLE) && mRuntimeStarted) {
            return mUnityPlayer.injectEvent(event);
        } else {
            Log.d(TAG, "Skip dispatchKeyEvent()");
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mRuntimeStarted) {
            mUnityPlayer.injectEvent(event);
        }

        Log.d(TAG, "Skip onKeyUp()");
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mRuntimeStarted) {
            mUnityPlayer.injectEvent(event);
        }

        Log.d(TAG, "Skip onKeyDown()");

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRuntimeStarted) {
            mUnityPlayer.injectEvent(event);
        }

        Log.d(TAG, "Skip onTouchEvent()");

        return super.onTouchEvent(event);
    }

    /**
     * Before runtime start the event is reported as handled, so nothing else processes it.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mRuntimeStarted) {
            return mUnityPlayer.injectEvent(event);
        } else {
            Log.d(TAG, "Skip onGenericMotionEvent()");
            return true;
        }
    }

    /**
     * Queries the name and value columns where name equals key. It returns "false" when the query
     * gives no cursor, "0" when there are no rows, and otherwise the last row's value, which may
     * be null. The cursor is always closed.
     */
    private String getString(ContentResolver resolver, Uri uri, String key) {
        Cursor cursor = resolver.query(
                uri,
                new String[]{"name", "value"},
                "name = ?",
                new String[]{key},
                null);
        String value = "0";

        if (cursor == null) {
            return "false";
        }

        try {
            while (cursor.moveToNext()) {
                String dataValue = cursor.getString(cursor.getColumnIndex("value"));
                value = dataValue;
                if (dataValue != null) {
                    Log.d(TAG, "(name , value) = (" + key + " , " + dataValue + ")");
                } else {
                    Log.e(TAG, "null value at name : " + key);
                }
            }
        } finally {
            cursor.close();
        }

        return value;
    }

    /**
     * Returns null until an activity has been constructed.
     */
    public static WVRUnityVRActivity getInstance() {
        Log.d(TAG, "getInstance");
        return mInstance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult");

        if (null != mPermissionCallback) {
            boolean[] grantedStates = new boolean[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                grantedStates[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }

            mPermissionCallback.onRequestCompletedwithObject(new GrantedResult(permissions, grantedStates));
        }
    }

    /**
     * Replaces any earlier callback; only the latest one receives permission results.
     */
    public void setRequestPermissionCallback(PermissionCallback callback) {
        Log.d(TAG, "setRequestPermissionCallback");
        mPermissionCallback = callback;
    }

    /**
     * A pending change is not delivered here; it goes out on the next onResume or onConfigChanged.
     */
    public void setOEMChangedCB(OEMConfigCallback delegateCB) {
        Log.i(TAG, "setOEMChangedCB.");
        mCB = delegateCB;
    }

    /**
     * Prefers the cached value. Otherwise it asks getConfigData without caching the answer, and a
     * null result becomes an empty string.
     */
    public String getJsonRawData(String key) {
        String data = "";
        if (configStrMap.containsKey(key)) {
            data = configStrMap.get(key);
        } else {
            data = getConfigData(key);
            Log.d(TAG, "Get " + key + " from native");
            if (data == null) {
                Log.i(TAG, "OEMConfig key " + key + " not found");
                data = "";
            }
        }
        return data;
    }
}
