package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.InputMapper;
import com.htc.vr.core.InputMapperInterface;
import com.htc.vr.core.NopInputMapper;
import com.htc.vr.core.VRAssetManager;
import com.htc.vr.core.VRCompositor;
import com.htc.vr.core.VRCompositorManager;
import com.htc.vr.core.plugin.IInputMapper;
import com.htc.vr.sdk.svrvrplatform.SvrVRPlatform;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

/**
 * VR is the container class to host all VR related feature.<br>
 * Each VR instance only works for the context that active at. Usually, a normal
 * Android Context is a Activity instance. If you want to use VR in multiple
 * activity, you have to have one VR instance for each Activity.
 *
 * <pre class="prettyprint">
 * public class MyActivity extends Activity {
 *   private VR vr = new VR(this);
 *
 *   protected void onCreate(Bundle savedInstanceState) {
 *     super.onCreate(savedInstanceState);
 *     vr.onCreate(savedInstanceState);
 *   }
 *
 *   protected void onStart() {
 *     super.onStart();
 *     vr.onStart();
 *   }
 *
 *   protected void onResume() {
 *     super.onResume();
 *     vr.onResume();
 *   }
 *
 *   protected void onPause() {
 *     super.onPause();
 *     vr.onPause();
 *   }
 *
 *   protected void onStop() {
 *     super.onStop();
 *     vr.onStop();
 *   }
 *
 *   protected void onDestroy() {
 *     super.onDestroy();
 *     vr.onDestroy();
 *   }
 *
 * }
 * </pre>
 */

public final class VR {
  private native long nativeCreate(Activity activity);
  private native void nativeDelete(long vrInstancePtr);
  private native boolean nativeIsSupportSvr();

  static {
    // Both libraries must load before any instance exists, because the constructor already calls
    // nativeIsSupportSvr.
    System.loadLibrary("vr_jni");
    System.loadLibrary("wvr_runtime");
  }

  private static final String TAG = "VRCORE_VR";
  /**
   * Until the decorator connects, platform calls land on this deferred object. onConnected swaps
   * mVRPlatform to the real platform and passes that platform to execute on this object.
   */
  private DeferredVRPlatform mDeferredPlatform = new DeferredVRPlatform();
  VRPlatformInterface mVRPlatform = mDeferredPlatform;
  private Activity mOwner;

  /**
   * The returned reason of component start fail. To get resource asynchronously failed.
   */
  public static final int FINISH_ACTIVITY_BEGIN_VR_FAIL = 1;

  /**
   * The returned reason of component start fail. Checking VR mode has risk than hung.
   */
  public static final int FINISH_ACTIVITY_WATCHDOG_TIMEOUT = 2;

  public static final int FINISH_ACTIVITY_VIRTUALDISPLAY_WORKAROUND = 3;

  public static final int FINISH_ACTIVITY_BY_OEM = 4;

  private VRActivityDecorator mDecorator;
  private VRAndroidContext mVRContext;
  private VRAudioManager mVRAudioManager;
  private InputMapperInterface mInputMapper;
  private ComponentBridge mComponentBridge;
  private boolean mbSVRPlatform;

  private boolean mVrEnvironmentVerifyCompleted = false;

  private int mKillReason = 0;
  private long mVRInstnacePtr = 0;

  /**
   * The OnRuntimeEventListener callback interface, collects callbacks from lifecycle management, and let outside may be track lifecycle status.
   */
  public interface OnRuntimeEventListener {
    /**
     * Called when VR rendering environment verify completed
     * @param hasExternalDisplay boolean value to indicate has external screen or not
     */
    void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);
    /**
     * Called when native context was ready.
     */
    void onNativeReady();
    /**
     * Called when HMD config changed.
     * @param config data bundle with config data
     */
    void onConfigChanged(Bundle config);
  }

  /**
   * Constructor. You can construct VR from VRActivity instead of Activity's non-parameter costructor.
   *
   * @param activity The owner of the VR instance.
   */
  public VR(Activity activity) {
    Log.i(TAG, "[CheckPoint_A] VR class: start (constructor)");
    mOwner = activity;
    // This native check runs once per instance. It decides in onConnected whether an SvrVRPlatform
    // or a WvrVRPlatform is built, and it never changes afterwards.
    mbSVRPlatform = nativeIsSupportSvr();
    Log.i(TAG, "IsSupportSVR:" + mbSVRPlatform);
    mDecorator = new VRActivityComplexDecorator(mOwner);
    mDecorator.setListener(mDecoratorListener);
    mVRAudioManager = new VRAudioManager(mOwner);
    Log.i(TAG, "VR class: end");

    // This is a placeholder mapper. It stays in use unless onConnected finds an asset manager and
    // loads the input mapper plugin from the dex.
    mInputMapper = new NopInputMapper(activity, null, null);
  }

  @Override
  protected void finalize() {
    // The pointer is still 0 here if onCreate never ran.
    nativeDelete(mVRInstnacePtr);
  }

  /**
   * The callback for onCreate event
   * @param b Save bundle
   */
  public void onCreate(Bundle b) {
    Log.i(TAG, "onCreate() start (" + mOwner.getApplicationContext().getPackageName() + ") 3.2.0 [Tue Jul 07 09:39:54 CST 2020]");
    // The native instance is created here, not in the constructor, so nativeDelete in finalize can
    // receive 0.
    mVRInstnacePtr = nativeCreate(mOwner);
    mDecorator.onCreate(b);
    mVRPlatform.onCreate(b);
    mVRAudioManager.onCreate(b);
    Log.i(TAG, "onCreate: end");
  }

  /**
   * The requested orientation is only logged and never applied.
   */
  public void setRequestedOrientation(int requested) {
    Log.d(TAG, "setRequestedOrientation(" + requested + ")");
  }

  /**
   * The callback for onStart event.
   */
  public void onStart() {
    Log.i(TAG, "onStart() start (" + mOwner.getApplicationContext().getPackageName() +") 3.2.0");
    mDecorator.onStart();
    mVRPlatform.onStart();
    mVRAudioManager.onStart();
    if (mComponentBridge != null) {
      mComponentBridge.onStart();
    }
    Log.i(TAG, "onStart() end");
  }

  /**
   * The callback for onResume event.
   */
  public void onResume() {
    Log.i(TAG, "onResume() start (" + mOwner.getApplicationContext().getPackageName() + ") 3.2.0");
    mDecorator.onResume();
    mVRPlatform.onResume();
    mVRAudioManager.onResume();
    if (VRClientCameraManager.getVRCameraManager() != null) {
      VRClientCameraManager.getVRCameraManager().onResume();
    }
    Log.i(TAG, "onResume() end");
  }

  /**
   * The callback for onPause event.
   */
  public void onPause() {
    Log.i(TAG, "onPause() start (" + mOwner.getApplicationContext().getPackageName() + ") 3.2.0" );
    // Pause, stop and destroy shut down the platform before the decorator, the reverse of start
    // and resume.
    mVRPlatform.onPause();
    mDecorator.onPause();
    mVRAudioManager.onPause();
    if (VRClientCameraManager.getVRCameraManager() != null) {
      VRClientCameraManager.getVRCameraManager().onPause();
    }
    Log.i(TAG, "onPause() end");
  }

  public void onPostPause() {
    Log.i(TAG, "onPostPause() start (" + mOwner.getApplicationContext().getPackageName() + ")3.2.0");
    mVRPlatform.onPostPause();
  }

  /**
   * The callback for onStop event.
   */
  public void onStop() {
    Log.i(TAG, "onStop() start (" + mOwner.getApplicationContext().getPackageName() + ") 3.2.0");
    mVRPlatform.onStop();
    mDecorator.onStop();
    mVRAudioManager.onStop();
    if (mComponentBridge != null) {
      mComponentBridge.onStop();
    }
    Log.i(TAG, "onStop() end");
  }

  /**
   * The callback for onDestroy event.
   */
  public void onDestroy() {
    Log.i(TAG, "onDestroy() (" + mOwner.getApplicationContext().getPackageName() + ") 3.2.0");
    mVRPlatform.onDestroy();
    mDecorator.onDestroy();
    mVRAudioManager.onDestroy();
    // This ends the whole process. Any reason set by finishOnUiThread is only logged there.
    killOnUiThread();
    if(mComponentBridge != null)
    {
      mComponentBridge.close();
      mComponentBridge = null;
    }
  }

  /**
   * The callback for onConfigurationChanged event.
   * @param cfg The changed Configuration
   */
  public void onConfigurationChanged(Configuration cfg) {
    Log.i(TAG, "onConfigurationChanged() (" + mOwner.getApplicationContext().getPackageName() + ") 3.2.0");
    Log.i(TAG, "new " + cfg);
  }

  /**
   * The callback for onWindowFocusChanged event.
   * @param hasFocus The hasFocus flag of the event.
   */
  public void onWindowFocusChanged(boolean hasFocus) {
    Log.d(TAG, "onWindowFocusChanged " + hasFocus);
    mVRPlatform.onWindowFocusChanged(hasFocus);
  }

  /**
   * The callback for onLowMemory event.
   */
  public void onLowMemory() {
    Log.v(TAG, "onLowMemory");
    mVRPlatform.onLowMemory();
  }

  /**
   * The callback for onKeyDown event.
   * @param e The KeyEvent of this event.
   * @return The consumed status
   */
  public boolean onKeyDown(int keycode, KeyEvent e) {
    // Key downs and ups are always reported as consumed, while touches never are.
    return true;
  }

  /**
   * The callback for onKeyUp event.
   * @param e The KeyEvent of this event.
   * @return The consumed status
   */
  public boolean onKeyUp(int keycode, KeyEvent e) {
    return true;
  }

  /**
   * The callback for onTouchEvent event.
   * @param e The MotionEvent instance.
   * @return The consumed status
   */
  public boolean onTouchEvent(MotionEvent e) {
    return false;
  }

  /**
   * This stops and destroys only the platform and decorator. The audio manager and component
   * bridge are not touched.
   */
  protected void informStop() {
    Log.v(TAG, "informStop() start (" + mOwner.getApplicationContext().getPackageName() + ")");
    mVRPlatform.onStop();
    mDecorator.onStop();
    mVRPlatform.onDestroy();
    mDecorator.onDestroy();
    Log.v(TAG, "informStop() end");
  }

  public boolean dispatchKeyEvent(KeyEvent e) {
    mVRAudioManager.dispatchKeyEvent(e);
    // Returning false lets normal key dispatch continue after the audio manager has seen the
    // event.
    return false;
  }

  /**
   * The dispatch for onDispatchTouchEvent event.
   *
   * @param e The MotionEvent instance.
   * @return The consumed status
   */
  public boolean dispatchTouchEvent(MotionEvent e) {
    mVRPlatform.dispatchTouchEvent(e);
    return false;
  }

  /**
   * Get the Display which VR will use in VR mode.
   *
   * @return The target display in VR mode.
   */
  private Display getTargetDisplay() {
    DisplayManager dm = (DisplayManager) mOwner.getSystemService(Context.DISPLAY_SERVICE);
    // Only presentation displays are checked, and the first one whose name contains "Overlay" or
    // "HDMI" wins. An empty list or no match falls back to the default display.
    Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    if (displays.length > 0) {
      for (Display d : displays) {
        if(d.getName().contains("Overlay") || d.getName().contains("HDMI"))
        {
          return d;
        }
      }
    }
    return mOwner.getWindowManager().getDefaultDisplay();
  }


  /**
   * Get the Context where VR instance is placed.
   *
   * @return The VR owner Context instance.
   */
  public Context getContext() {
    return mOwner;
  }

  /**
   * Request current Activity finished.
   */
  public void closeVrActivity() {
    // A VRActivity owner closes itself and can show the fade out. Other owners close through the
    // platform at once.
    if (mOwner instanceof VRActivity) {
      ((VRActivity) mOwner).closeVrActivity();
    } else {
      Log.d(TAG, "[FadeOut] close activity - mOwner is NOT instance of VRActivity (No fade out)");
      mVRPlatform.closeVrActivity();
    }
  }

  public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
    Log.d(TAG, "onVrEnvironmentVerifyCompleted");
    mVRPlatform.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    if (mOnRuntimeEventListener != null) {
      mOnRuntimeEventListener.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }
  }

  public void onNativeReady() {
    if (mOnRuntimeEventListener != null) {
      Log.d(TAG, "onNativeReady");
      mOnRuntimeEventListener.onNativeReady();
    }
  }

  public void onOemBinderChanged(IBinder binder) {
    Log.d(TAG, "onOemBinderChanged");
    mVRPlatform.onOemBinderChanged(binder);
  }

  /**
   * runOnUiThread runs the task at once on the UI thread and queues it otherwise. The process is
   * killed in either case, and mKillReason is reset to 0 first.
   */
  public void killOnUiThread() {
    Log.i(TAG, "killOnUiThread");
    mOwner.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, "killOnUiThread() kill itself (" + mOwner.getApplicationContext().getPackageName() + ") " + mKillReason);
        mKillReason = 0;
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    });
  }

  public static boolean isApkDebuggable(Context context) {
    try {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      // An app is debuggable exactly when FLAG_DEBUGGABLE is set in its flags. Any exception reads
      // as not debuggable.
      return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Exception e) {
      Log.d(TAG, "isApkDebuggable " + e);
    }

    return false;
  }

  public void finishOnUiThread(int reason) {
    Log.i(TAG, "finishOnUiThread " + reason);
    // The reason is kept for the log line in killOnUiThread and is not passed to finish.
    mKillReason = reason;
    mOwner.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mOwner.finish();
      }
    });
  }

  public void setPresentView(View view) {
    mVRPlatform.setPresentView(view);
  }

  public void setUsingRenderBaseActivity(boolean usingRenderBase) {
    mVRPlatform.setUsingRenderBaseActivity(usingRenderBase);
  }

  public void setCustomContextSurfaceType(int surfaceType) {
    mVRPlatform.setCustomContextSurfaceType(surfaceType);
  }

  public boolean IsSVRPlatform()
  {
    return mbSVRPlatform;
  }

  public AssetFileDescriptor getControllerModelFileDescriptor(int controllerId) {
    return mDecorator.getControllerModelFileDescriptor(controllerId);
  }

  public String getConfigData(String key) {
    return mDecorator.getConfigData(key);
  }

  public Bundle getConfigBundle(String section) {
    return mDecorator.getConfigBundle(section);
  }

  public void onConfigChanged(Bundle cfg) {
    // When there is no platform, the listener is not told about the change either.
    if(mVRPlatform != null) {
      mVRPlatform.onConfigChanged(cfg);
    } else {
      Log.d(TAG, "notify config changed failed. platform inst invalid.");
      return;
    }

    if (mOnRuntimeEventListener != null) {
      mOnRuntimeEventListener.onConfigChanged(cfg);
    }
  }

  public void setRuntimeEventListener(OnRuntimeEventListener listener) {
    mOnRuntimeEventListener = listener;
  }

  private OnRuntimeEventListener mOnRuntimeEventListener = null;

  private Handler mFadeOutHandler;
  public void doVRStartActivity(Runnable startActivityRunnable) {
    // The fade-out animation is only enabled when the duration is above 1 ms. The runnable always
    // runs, delayed by that duration; with a duration of 500 the activity starts about half a
    // second later.
    final int timeout = VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY);
    if (timeout > 1) {
      VRPlatform.setFadeOutEnableStatic(VRPlatform.FADEOUT_TYPE_STARTACTIVITY);
    } else {
      Log.d(TAG, "[FadeOut] have NOT to show fade out animation");
    }
    // new Handler() binds to the calling thread's Looper, so this must be called from a thread
    // that has one. Each call replaces the field, but runnables posted earlier still run.
    mFadeOutHandler = new Handler();
    mFadeOutHandler.postDelayed(startActivityRunnable, timeout);
  }

  private VRCompositorManager.Listener mCompositorListener = new VRCompositorManager.Listener() {

    @Override
    public void onCompositorAvailable(VRCompositor compositor) {
      Log.d(TAG, "onCompositorAvailable: compositor=" + compositor);
      mVRContext.setCompositor(compositor);
      mVRContext.setDoubleWideRenderer(new DoubleWideRenderer(compositor));
    }

    @Override
    public void onCompositorUnavailable(VRCompositor compositor) {
      Log.d(TAG, "onCompositorUnavailable: compositor=" + compositor);
    }
  };

  private final VRActivityDecorator.Listener mDecoratorListener = new VRActivityDecorator.Listener() {
    @Override
    public void onFinishActivity() {
      Log.d(TAG, "onFinishActivity");
      // The reason is set before closing so the kill log can report it.
      mKillReason = FINISH_ACTIVITY_BY_OEM;
      closeVrActivity();
    }

    @Override
    public void onServerReady(boolean hasExternalDisplay) {
      Log.d(TAG, "onServerReady, hasExternalDisplay = " + hasExternalDisplay + " mVrEnvironmentVerifyCompleted = " + mVrEnvironmentVerifyCompleted);
      callOnVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    private void callOnVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
      // This is a one-shot guard, so later onServerReady calls are ignored for this instance.
      if (mVrEnvironmentVerifyCompleted == false) {
        mVrEnvironmentVerifyCompleted = true;
        // A VRActivity owner receives the callback itself. Otherwise VR handles it directly.
        if (mOwner instanceof VRActivity) {
          ((VRActivity)mOwner).onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        } else {
          onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
      }
    }

    @Override
    public void onConnected() {
      Log.d(TAG, "client decorator connected");
      // mVRContext exists only from this point on. Anything reading it earlier sees null.
      mVRContext = new VRAndroidContext(mDecorator.getClientConfiguration(), mDecorator.getVRClient());
      Log.i(TAG, "clientConfiguration=" + mVRContext.getClientConfiguration());
      mVRContext.makeCurrent();
      // The bridge is only built when a client exists, which is why onStart, onStop and onDestroy
      // check it for null.
      if(mDecorator.getVRClient() != null) {
        mComponentBridge = new ComponentBridge(mDecorator.getVRClient());
      }
      VRPlatform platform = null;
      if (mbSVRPlatform) {
        platform = new SvrVRPlatform(mOwner, mDecorator);
      } else {
        platform = new WvrVRPlatform(mOwner, mDecorator, mVRContext);
      }
      // mVRPlatform is switched before the deferred calls are handed over, so new calls go
      // straight to the real platform.
      mVRPlatform = platform;
      mDeferredPlatform.execute(platform);
      Log.i(TAG, "VRCameraManager use older path ++  ");
      // Only the Wvr path takes the decorator's camera manager. On Svr the context keeps whatever
      // camera manager it already had.
      if (!mbSVRPlatform) {
        mVRContext.setCameraManager(mDecorator.getCameraManager());
      }
      VRClientCameraManager.initVRCameraManager(mOwner, mVRContext.getCameraManager());
      VRClientCameraManager.getVRCameraManager().initCameraResource();
      VRClientCameraManager.getVRCameraManager().onServiceConnected();

      IVRAssetManager manager = mDecorator.getAssetManager();
      // Without an asset manager no dex is loaded and the input mapper stays the no-op one.
      if (manager != null) {
        VRAssetManager am = new VRAssetManager(manager);
        mVRContext.setAssetManager(am);
        mVRContext.setDexManager(new DexManager(mOwner, am)); // store DexManager in mContext
        String dexName = "dex/vr.plugin.client.dex";
        ClassLoader loader = mVRContext.getDexManager().load(dexName);
        try {
          IInputMapper nm = (IInputMapper) loader.loadClass("com.htc.vr.core.plugin.InputMapperPlugin").newInstance();
          mInputMapper = new InputMapper(mOwner, nm, mDecorator.getPluginModule(InputMapper.class.getSimpleName()));
        } catch (Exception e) {
          Log.e(TAG, "failed to load com.htc.vr.core.plugin.InputMapperPlugin from " + dexName);
          Log.e(TAG, "failed to load input mapping plugin.", e);
        }
      }
    }

    @Override
    public void onConfigChanged(Bundle config) {
      if (mOwner instanceof VRActivity) {
        ((VRActivity)mOwner).onConfigChanged(config);
      } else {
        VR.this.onConfigChanged(config);
      }
    }

    @Override
    public void onNativeReady() {
      if (mOwner instanceof VRActivity) {
        ((VRActivity)mOwner).onNativeReady();
      } else {
        VR.this.onNativeReady();
      }
    }

    @Override
    public void onOemBinderChanged(IBinder binder) {
      if (mOwner instanceof VRActivity) {
        ((VRActivity)mOwner).onOemBinderChanged(binder);
      } else {
        VR.this.onOemBinderChanged(binder);
      }
    }

  };
}
