/*
 * Base class that relays an Android activity's lifecycle, touch, runtime and overlay events to
 * several service connectors and to native overlay and screenshot code, and also parses JSON byte
 * arrays into battery-level and plane descriptions. The constructor creates the config, Miracast,
 * VR-mode and system-record connectors, while mConnector is left for other code to set; when it
 * stays null, onCreate skips native overlay setup and every event aimed at it is dropped. Native
 * overlay calls are keyed by mContextId, the context's identity hash, which onOverlayDestroy
 * resets to 0. Android VR mode follows resume and pause only after onVrEnvironmentVerifyCompleted,
 * and the first triggerClientReady call runs one-time native-ready work. Fade-out and loading-logo
 * settings are static, so every instance shares the values read from manifest meta-data.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VRPlatform implements VRPlatformInterface {
	private final String TAG = "VRPlatform";
	/**
	 * Expected to be an Activity: onCreate, getTargetDisplay and getSecureState cast it without
	 * checking.
	 */
	protected Context mContext = null;
	protected VRActivityDecorator mDecorator = null;

    public static final int MIRROR_OPTION_DEFAULT   = 0;
    public static final int MIRROR_OPTION_RECORD    = 1;
    public static final int MIRROR_OPTION_ZOOM      = 2;
    public static final int MIRROR_OPTION_UNKNOWN = -1;

    public static final int FADEOUT_TYPE_STARTACTIVITY = 1;
    public static final int FADEOUT_TYPE_CLOSEACTIVITY = 2;

	public static final int MIRROR_SCREEN_OFF = -1;
	public static final int MIRROR_SCREEN_STEREO = 0;
	public static final int MIRROR_SCREEN_MONO = 1;
	public static final int MIRROR_SCREEN_DISTORTED_MONO = 2;

    /**
     * Static and shared by all instances; both durations start at 1 and are changed only by
     * setFadeOutDuration with a stage above 1.
     */
    private static int mFadeOutDuration = 1;
    /**
     * Overwritten in onCreate from manifest meta-data; when false, getFadeOutDuration returns 1
     * and setFadeOutEnableStatic skips the native call.
     */
    private static boolean mFadeOutForceEnable = true;
    private static int mFadeOutDurationOEM = 1;
    private VRMiracastConnector mMiracastConnector = null;

    /**
     * Read through getPlatformType; onCreate compares it with "SVR" to configure the viewport
     * worker.
     */
    protected static String mVRPlatformType = "unknown";

	// Service Connectors
	protected VRConfigServiceConnector mConfigServiceConnector = null;
    private VRVrModeService mVrModeService = null;
	private VRSystemRecordService mSystemRecordService = null;
	/**
	 * Identity hash of mContext, passed as the key to the native overlay init, resume, pause and
	 * destroy calls; onOverlayDestroy sets it to 0.
	 */
	protected int mContextId = 0;
	private VRViewportWorker mViewWorker = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so the
	 * viewport worker posted by dispatchTouchEvent runs on that thread.
	 */
	private Handler mViewportHandler = new Handler();
	private static boolean mShowLoadingLogo = true;
	/**
	 * Set only by onVrEnvironmentVerifyCompleted and never cleared; until then onResume and
	 * onPause leave Android VR mode alone.
	 */
	private boolean mVrEnvironmentVerifyCompleted = false;
	/**
	 * Makes the native-ready block in triggerClientReady run once, however often that method is
	 * called.
	 */
	private boolean mNativeSDKInited = false;
	private AssetManager mAssetManager = null;
	/**
	 * Nothing in this class assigns it; every use is guarded by a null check, so a null value
	 * silently disables native overlay setup and connector event forwarding.
	 */
	protected VRBaseServiceConnector mConnector = null;

	// request code
	public static final int REQUEST_SCREENSHOT_BITMAP = 0;
	private static final int REQUEST_SCREENSHOT_FILE = 1;

	/**
	 * Creates all connectors except mConnector, passing the decorator to each, so the four
	 * connector fields are non-null from here on.
	 */
	public VRPlatform(Context context, VRActivityDecorator decorator) {
		mContext = context;
		mContextId = System.identityHashCode(mContext);
		Log.d(TAG, "VRPlatform() mContextId = "+mContextId);

		mDecorator = decorator;

		Log.d(TAG, "Constructor");

		// To create each service connector.
		mConfigServiceConnector = new VRConfigServiceConnector(mDecorator);
        mMiracastConnector = new VRMiracastConnector(mDecorator);
        mVrModeService = new VRVrModeService(mDecorator);
		mSystemRecordService = new VRSystemRecordService(mDecorator);
	}

    /**
     * Returns 1 when fade-out is disabled by meta-data; otherwise a close-activity type gets the
     * OEM duration and any other type gets the start duration. Example: after
     * setFadeOutDuration(FADEOUT_TYPE_STARTACTIVITY, 3), the start type yields 3 and the close
     * type still yields 1.
     */
    public static int getFadeOutDuration(int type) {
        if (mFadeOutForceEnable) {
            if (type == FADEOUT_TYPE_CLOSEACTIVITY) {
                return mFadeOutDurationOEM;
            } else {
                return mFadeOutDuration;
            }
        } else {
            return 1;
        }
    }

    /**
     * Stages of 1 or less are ignored, so a duration can never go back to 1 here; any type other
     * than start-activity writes the OEM duration.
     */
    public static void setFadeOutDuration(int type, int stage) {
        if (stage > 1) {
            if (type == FADEOUT_TYPE_STARTACTIVITY) {
                mFadeOutDuration = stage;
            } else {
                mFadeOutDurationOEM = stage;
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "[CheckPoint_B_1] onCreate");
		// Read before the native screenshot init and the record service update, which both receive
		// it.
		boolean state = getSecureState(mContext);

		// Native overlay, screenshot and JNI bridge setup happens only when mConnector exists; the
		// overlay is keyed by the same identity hash stored in mContextId.
		if (mConnector != null) {
			mConnector.onCreate((Activity)mContext, savedInstanceState);
			mAssetManager = mContext.getAssets();
			nativeOverlayInit(mAssetManager, System.identityHashCode(mContext));
			nativeScreenshotInit(state);
			nativeSetJniBridge();
		}
		if (mConfigServiceConnector != null) {
			mConfigServiceConnector.onCreate((Activity)mContext, savedInstanceState);
		}
		if (mMiracastConnector != null) {
			mMiracastConnector.onCreate((Activity)mContext, savedInstanceState);
		}
		if (mVrModeService != null) {
            mVrModeService.onCreate((Activity)mContext, savedInstanceState);
        }

		if (mSystemRecordService != null) {
			mSystemRecordService.onCreate((Activity)mContext, savedInstanceState);
			mSystemRecordService.onUpdateSecure(state);
		}

		// Built once per instance; the display comes from getTargetDisplay and the flag is true
		// only when the platform type is "SVR".
		if (mViewWorker == null) {
			Display targetDisplay = getTargetDisplay();
			mViewWorker = new VRViewportWorker(targetDisplay, getPlatformType().equals("SVR"));
		}

		// Get loadingLogo config
        try {
        ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(
                mContext.getPackageName(), PackageManager.GET_META_DATA);
            mShowLoadingLogo = appInfo.metaData.getBoolean("loadingLogo", true);
        } catch (Exception ex) {
            Log.e(TAG, "Exception when read 'showLogoImage' meta-data from AndroidManifest.xml");
        }

        // Get fade out config
        try {
        ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(
                mContext.getPackageName(), PackageManager.GET_META_DATA);
                mFadeOutForceEnable = appInfo.metaData.getBoolean("com.htc.vr.content.FadeOutEnable", true);
        } catch (Exception ex) {
            Log.d(TAG, "Exception when read 'FadeOutEnable' meta-data from AndroidManifest.xml");
        }

	}
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
	}
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");


		// Connectors resume first, then Android VR mode (only after verification), then native
		// overlay, JNI bridge and record service.
		if (mConfigServiceConnector != null) {
			mConfigServiceConnector.onVRActivityResume();
		}

		if (mMiracastConnector != null) {
			mMiracastConnector.onVRActivityResume();
		}

		if (mVrModeService != null) {
			mVrModeService.onVRActivityResume();
		}
		if (mVrEnvironmentVerifyCompleted) {
			enableAndroidVrMode(true);
		}
		// After onOverlayDestroy this passes 0 rather than the original identity hash.
		nativeOverlayOnResume(mContextId);
		VRJniBridge.onVRActivityResume();
		if(mSystemRecordService != null) {
			mSystemRecordService.onVRActivityResume();
		}

	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// Native overlay and JNI bridge are paused before the connectors, the reverse of the
		// resume order.
		nativeOverlayOnPause(mContextId);
		VRJniBridge.onVRActivityPause();

		if(mConfigServiceConnector != null){
			mConfigServiceConnector.onVRActivityPause();
		}

		if (mMiracastConnector != null) {
			mMiracastConnector.onVRActivityPause();
		}

		if (mVrEnvironmentVerifyCompleted) {
			enableAndroidVrMode(false);
		}

        if (mSystemRecordService != null) {
            mSystemRecordService.onVRActivityPause();
        }

	}

    @Override
    public void onPostPause() {

    }

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		// Ends the native JNI bridge first; mConnector and the native overlay are released
		// separately in onOverlayDestroy.
		Log.d(TAG, "onDestroy");
		nativeEndJniBridge();
		if(mConfigServiceConnector != null){
			mConfigServiceConnector.onDestroy();
		}
		if (mMiracastConnector != null) {
			mMiracastConnector.onDestroy();
		}

		if (mVrModeService != null) {
			mVrModeService.onVRActivityDestroy();
		}

		VRJniBridge.onVRActivityDestroy();
	}

	@Override
	public void onOverlayDestroy() {
		Log.d(TAG, "onOverlayDestroy");
		// Runs only when mConnector exists; after this, mContextId is 0, so later overlay resume
		// or pause calls from this instance use 0.
		if (mConnector != null) {

			Log.d(TAG, "releasing mConnector");
			mConnector.onDestroy();

			Log.d(TAG, "releasing nativeOverlayOnDestroy");
			nativeOverlayOnDestroy(mContextId);
			mContextId = 0;
		}
		Log.d(TAG, "onOverlayDestroy End");
	}

	@Override
	public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.i(TAG, "[CheckPoint_C] onVrEnvironmentVerifyCompleted");
		// Sets the gate before enabling VR mode so later onResume and onPause calls keep toggling
		// it; every connector, including mConnector, then hears the result.
		mVrEnvironmentVerifyCompleted = true;
		enableAndroidVrMode(true);

		if (mConfigServiceConnector != null) {
			mConfigServiceConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
		}
		if (mMiracastConnector != null) {
			mMiracastConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
		}
		if (mConnector != null) {
			mConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
		}

		if (mVrModeService != null) {
			mVrModeService.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
		}

		if (mSystemRecordService != null) {
			mSystemRecordService.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
		}
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Device touch handling
	 *
	 * @param ev The motion event being received.
	 *
	 * @return Return the true
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Tracks finger positions in the viewport worker and always consumes the event.
		int pointerIndex = ev.getActionIndex();
		int pointerId = ev.getPointerId(pointerIndex);
		int action = ev.getActionMasked();
		switch (action) {
			// one single finger touch
			case MotionEvent.ACTION_DOWN:
			// for multiple fingers touch
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// Resets tracking when the pointer count does not match the tracked points plus
				// the new one. Example: one tracked point and a second finger down gives 2 == 1 +
				// 1, so tracking is kept; zero tracked points with two fingers down clears them.
				if (ev.getPointerCount() != mViewWorker.getTouchPointSize() + 1) {
					mViewWorker.clearTouchPoint();
				}

				// The first PointF holds the down position of the finger that caused the event;
				// the second starts at (0, 0).
				PointF[] data = {
						new PointF(ev.getX(pointerIndex), ev.getY(pointerIndex)),
						new PointF()
				};

				mViewWorker.addTouchPoint(pointerId, data);
				// Runs the worker as soon as the handler's looper gets to it.
				mViewportHandler.post(mViewWorker);
				break;
			}

			// one single finger move
			case MotionEvent.ACTION_MOVE:
			{
				int numOfPoint = ev.getPointerCount();
				for (int i = 0; i < numOfPoint; ++i) {
					int id = ev.getPointerId(i);
					// Only pointers already registered by a down event are updated; untracked
					// pointers are ignored.
					if (mViewWorker.getTouchPoint(id) != null) {
						float x = ev.getX(i);
						float y = ev.getY(i);
						mViewWorker.setMovePoint(id, x, y);
					}
				}

				// Each move posts another run 300 ms later without removing earlier ones, so
				// several runs can be queued during a drag.
				mViewportHandler.postDelayed(mViewWorker, 300);
				break;
			}

			// one single finger up
			case MotionEvent.ACTION_UP:
			// for multiple fingers up
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				// Drops all queued worker runs, then forgets all points, so lifting any single
				// finger ends tracking for every finger.
				mViewportHandler.removeCallbacks(mViewWorker);
				mViewWorker.clearTouchPoint();
				break;
			}
		}

		return true;
	}

	/**
	 * Device key handling
	 *
	 * @param keyCode The value in event.getKeyCode()
	 * @param event Description of the key event.
	 *
	 * @return Always true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key press without acting on it.
		return true;
	}

	/**
	 * Device key handling
	 *
	 * @param event Description of the key event.
	 *
	 * @return Always true.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}

	private Display getTargetDisplay() {
		// Picks the first presentation display whose name contains "Overlay" or "HDMI", otherwise
		// the activity's default display.
		DisplayManager displayManager = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
		Display displays[] = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		if (displays.length > 0) {
			for (Display d : displays) {
				if (d.getName().contains("Overlay") ||
						d.getName().contains("HDMI")) {
					return d;
				}
			}
		}

		return ((Activity)mContext).getWindowManager().getDefaultDisplay();
	}

	public static String getPlatformType() {
		return mVRPlatformType;
	}

	@Override
	public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback) {
		// mMiracastConnector is created in the constructor, so this never sees null.
		mMiracastConnector.registerCallback(callback);
	}

	public static boolean showLoadingLogo() {
		return mShowLoadingLogo;
	}

	protected boolean takeScreenshotForUT() {
		// Asks native code for a file screenshot with view type 0; the bitmap arrives later
		// through onScreenshotResult.
		return nativeTakeScreenshotAsync(VRPlatform.REQUEST_SCREENSHOT_FILE, 0);
	}

	public void onScreenshotResult(int id, Bitmap bitmap) {
		// A null bitmap and any id other than the two request codes are ignored.
		if (bitmap == null) {
			return;
		}
		if (id == VRPlatform.REQUEST_SCREENSHOT_BITMAP) {
			mSystemRecordService.sendScreenshot(bitmap);
		} else if (id == VRPlatform.REQUEST_SCREENSHOT_FILE) {
			// Names use local time to the second, so two captures within the same second write the
			// same file and the later one overwrites the earlier.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

			String strPath = makeScreenshotsPath();
			String fileName = "Screenshot_" + dateFormat.format(new Date()) + ".png";

			File file = new File(strPath, fileName);
			try {
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (FileNotFoundException e) {
				Log.d(TAG, "File not found: " + e.getMessage());
				return;
			} catch (IOException e) {
				Log.d(TAG, "Error accessing file: " + e.getMessage());
				return;
			}

			// Broadcast the location of the saved screenshot
			Intent intent = new Intent("com.htc.ACTION_SCREENSHOT_SAVED");
			intent.setType("image/png");
			intent.putExtra("file_location", file.getPath());
			mContext.sendBroadcast(intent);
		}
	}

	private String makeScreenshotsPath() {
		// Builds Pictures/Screenshots/ under public external storage and creates it if missing; a
		// failed mkdirs shows up later as the FileNotFoundException caught in onScreenshotResult.
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String screenshootPath = path.getAbsolutePath() + "/Screenshots/";
		File file = new  File(screenshootPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		return screenshootPath;
	}

	/**
	 *  <P>This function is used to override to handle the event of configuration changing.</P>
	 *
	 * @param bundle  A Bundle containing the new configuration information.
	 */
	@Override
	public void onConfigChanged(Bundle bundle) {
		// Sends the new configuration to the config, Miracast and VR-mode connectors.
		if(mConfigServiceConnector != null) {
			mConfigServiceConnector.onConfigChanged(bundle);
		}

		if (mMiracastConnector != null) {
			mMiracastConnector.onConfigChanged(bundle);
		}
		if (mVrModeService != null) {
			mVrModeService.onConfigChanged(bundle);
		}
	}

	public void onInteractionModeChange(int mode) {
		if(mConnector != null) {
			mConnector.onInteractionModeChange(mode);
		}
	}

    @Override
	public void setFadeOutEnable(int type) {
		// Delegates to the static version so the fade-out settings shared across instances are
		// used.
		VRPlatform.setFadeOutEnableStatic(type);
    }

	@Override
	public void onOemBinderChanged(IBinder binder) {
		if (mSystemRecordService != null) {
            mSystemRecordService.onOemBinderChanged(binder);
        }
	}

    public static void setFadeOutEnableStatic(int type) {
        // Types of 0 or less do nothing; any positive type is sent with the start-activity
        // duration, not the OEM one.
        if (type > 0) {
            if (mFadeOutForceEnable) {
                nativeFadeOutEnable(type, mFadeOutDuration);
            } else {
                Log.d("VRPlatform", "fade out animation disable");
            }
        }
    }

	public void onButtonEvent(int eventType, int inputId) {
		if(mConnector != null) {
			mConnector.onButtonEvent(eventType, inputId);
		}
	}

	public void onButtonEvent(int eventType, int inputId, int controllerId) {
		if(mConnector != null) {
			mConnector.onButtonEvent(eventType, inputId, controllerId);
		}
	}

	public void onRayEvent(int type, float x, float y, int controllerId) {
		if(mConnector != null) {
			mConnector.onRayEvent(type, x, y, controllerId);
		}
	}

	public void onGazeTriggerChange(int type) {
		if (mConnector != null) {
			mConnector.onGazeTriggerChange(type);
		}
	}

	public void onOverlayShow(int overlayId) {
		Log.d(TAG, "VRActivity::onOverlayShow(int overlayId) overlayId="+overlayId);
		if(mConnector != null) {
			mConnector.onOverlayShow(overlayId);
		}
	}

	public void onOverlayDismiss(int overlayId) {
		Log.d(TAG, "VRActivity::onOverlayDismiss(int overlayId) overlayId="+overlayId);
		if(mConnector != null) {
			mConnector.onOverlayDismiss(overlayId);
		}
	}

	public void onVROverlayResume() {
		Log.d(TAG, "onVROverlayResume()");
		if(mConnector != null) {
			mConnector.onVROverlayResume();
		}
	}

	public void triggerClientReady() {
		// Forwards readiness to mConnector, config and Miracast, runs the one-time native-ready
		// block, then forwards to VR mode and system record. On repeat calls only the forwarding
		// happens.
		Log.i(TAG, "[CheckPoint_F] triggerClientReady()");
		if(mConnector != null) {
			mConnector.triggerClientReady();
		}

		if(mConfigServiceConnector != null) {
			mConfigServiceConnector.triggerClientReady();
		}

		if(mMiracastConnector != null){
			mMiracastConnector.triggerClientReady();
		}
		if (!mNativeSDKInited) {
			// Pushes the native interaction mode and gaze trigger to mConnector before the
			// decorator hears onNativeReady, and the flag prevents a second notification.
			notifyInteractionMode();
			mNativeSDKInited = true;
			mDecorator.onNativeReady();
		}

		if(mVrModeService != null){
			mVrModeService.triggerClientReady();
		}

		if(mSystemRecordService != null) {
			mSystemRecordService.triggerClientReady();
		}

	}

	public void triggerClientPause() {
		Log.d(TAG, "triggerClientPause()");

		if(mConnector != null) {
			// mConnector is given its activity-pause callback here, not in onPause.
			mConnector.onVRActivityPause();
		}

		if(mVrModeService != null){
			mVrModeService.triggerClientPause();
		}

		if(mSystemRecordService != null) {
			mSystemRecordService.triggerClientPause();
		}
	}

	public void onDefaultTriggerIdChanged(int triggerId) {
		if(mConnector != null) {
			mConnector.onDefaultTriggerIdChanged(triggerId);
		}
	}

	public boolean onPassThroughStatusChanged(int status, boolean isHmdMounted) {
		if(mConnector != null) {
			// Returns mConnector's answer, or false when there is no connector.
			return mConnector.onPassThroughStatusChanged(status, isHmdMounted);
		}

		return false;
	}

	public void onRuntimeReady() {
		Log.d(TAG, "onRuntimeReady()");
		if(mConfigServiceConnector != null){
			mConfigServiceConnector.onRuntimeReady();
		}
	}

	public void onRenderReady() {
		Log.d(TAG, "onRenderReady()");
		if(mConfigServiceConnector != null){
			mConfigServiceConnector.onRenderReady();
		}
	}

	public void onHMDLostTracking(boolean isLostTracking) {
		Log.d(TAG, "onHMDLostTracking()");
		if(mConnector != null) {
			mConnector.onHMDLostTracking(isLostTracking);
		}
	}

	public Bitmap createBitmapFromAssets(String fileName){
		// Returns null when the asset cannot be opened, read or decoded.
		return getBitmapFromAsset(fileName);
	}

	public HashMap<String,byte[]> getControllerModel(int controllerId) {
		// Returns null when the decorator has no descriptor for this controller or reading fails;
		// otherwise returns the file map ZipFileUtils builds from the descriptor's stream.
		AssetFileDescriptor fd = mDecorator.getControllerModelFileDescriptor(controllerId);
		if (fd == null) {
			return null;
		}
		FileInputStream inputStream = null;
		try {
			inputStream = fd.createInputStream();
			ZipFileUtils utils = new ZipFileUtils(inputStream);
			return utils.fileMap;
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		return null;
	}

	private Bitmap getBitmapFromAsset(String name) {
		AssetManager assetManager = mContext.getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(name);
			// decodeStream returns null for data it cannot decode without throwing, so a null
			// result does not always come from the catch branch.
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			Log.d(TAG, "getBitmapFromAsset() e = "+e);

			return null;
		}

		return bitmap;
	}

	private void enableAndroidVrMode(boolean en) {
		// The Android VR mode API needs API level 24 (N); on older releases the request is only
		// logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mVrModeService.setVrModeEnable(en);
		} else {
			Log.w(TAG, "Ignore enableAndroidVrMode call : Android SDK version < 24");
		}

	}

	// A window without FLAG_SECURE is treated as not secure; no window counts as secure.
	private boolean getSecureState(Context context) {
		Window window = ((Activity)context).getWindow();
		if (window == null) {
			return true;
		}
		return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE)
				== WindowManager.LayoutParams.FLAG_SECURE;
	}

	public boolean checkSignature(String pkgName, String key) {
		// Returns true when any signing certificate's SHA-1, as uppercase hex, equals key ignoring
		// case, so a lowercase key also matches; an unknown package returns false.
		boolean matched = false;
		try {
			Signature[] sigs = null;
			sigs = mContext.getPackageManager().getPackageInfo(
					pkgName, PackageManager.GET_SIGNATURES).signatures;
			// The loop keeps checking after a match; extra signatures cannot turn a match back to
			// false.
			for (Signature sig : sigs) {
				byte byte_data[] = sig.toByteArray();
				String sha1 = getSHA1(byte_data);
				Log.d("[MonitorHUD]", pkgName + "\'s\' SHA1: " + sha1);
				Log.d("[MonitorHUD]", "Key: " + key);

				if (sha1.equalsIgnoreCase(key)) {
					Log.d("[MonitorHUD]", "Signature SHA1 code match.");
					matched = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("[MonitorHUD]", "App: " + pkgName + " not found, disable monitor.");
		}
		return matched;
	}

	/**
	 * Produces the SHA-1 digest of data as 40 uppercase hex characters (20 bytes times 2).
	 */
	private static String getSHA1(byte[] data) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			digest = null;
			e.printStackTrace();
		}
		digest.update(data);
		return bytesToHex(digest.digest());
	}

	private static String bytesToHex(byte[] bytes) {
		char hexArray[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF undoes sign extension: byte -1 becomes 255, giving "FF". The high
			// nibble picks the first character and the low nibble the second, so 0x0A becomes
			// "0A".
			v = (int) ((0x00FF) & bytes[j]);
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[(j * 2) + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private void notifyInteractionMode() {
		// Called only from the one-time block in triggerClientReady; it reads both values from
		// native code and passes them to mConnector.
		Log.d(TAG, "notifyInteractionMode()");
		if (mConnector != null) {
			mConnector.onInteractionModeChange(VRJniBridge.nativeGetInteractionMode());
			mConnector.onGazeTriggerChange(VRJniBridge.nativeGetGazeTriggerType());
		} else {
			Log.w(TAG, "The object of mConnector should not be null.");
		}
	}

	/**
	 * Inner non-static class, so creating one needs a VRPlatform instance; fields are filled from
	 * the "min", "max" and "path" entries.
	 */
	public class BatteryLevelInfo {
		public int mMinRatio = 0;
		public int mMaxRatio = 0;
		public String mTexturePath = "";
	}

	/**
	 * Expects {"LevelCount": n, "BatteryLevel": [{"min","max","path"}, ...]} decoded with the
	 * platform default charset, and returns an array of exactly n entries. It returns null when n
	 * is 0 or less or when any key is missing or the array has fewer than n items, since the
	 * org.json getters throw and the catch handles it; items beyond n are ignored.
	 */
	public BatteryLevelInfo[] ParseBatteryLevelInfoByArray(byte[] jBatteryLevelArray) {
		Log.d(TAG, "Loading BatteryLevelInfo start !!!");

		try {
			BatteryLevelInfo[] blInfos = null;
			int nBLInfoSize = 0;
			String jsonStr = new String(jBatteryLevelArray);
			JSONObject json = new JSONObject(jsonStr);

			nBLInfoSize = json.getInt("LevelCount");
			if (nBLInfoSize > 0) {
				JSONArray jBatteryArray = json.getJSONArray("BatteryLevel");
				if (null != jBatteryArray) {
					blInfos = new BatteryLevelInfo[nBLInfoSize];
					for (int i = 0; i < nBLInfoSize; ++i) {
						JSONObject blInfo = jBatteryArray.getJSONObject(i);
						if (null != blInfo) {
							blInfos[i] = new BatteryLevelInfo();
							blInfos[i].mMinRatio = blInfo.getInt("min");
							blInfos[i].mMaxRatio = blInfo.getInt("max");
							blInfos[i].mTexturePath = blInfo.getString("path");
						} else {
							Log.w(TAG, "Get blInfo[" + i + "] is failure.");
						}
					}
					return blInfos;
				} else {
					Log.w(TAG, "Attribute blInfos is not in this json file " +
							"or the value is zero !!!");
				}
			} else {
				Log.w(TAG, "Attribute LevelCount is not in this json file " +
						"or the value is zero !!!");
			}
		} catch (Exception e) {
			Log.e(TAG, "[BLI] Exception fail: " + e);
		}
		return null;
	}

	public class TouchDotMovingPlaneInfo {
		public float mCenterX = 0.0f;
		public float mCenterY = 0.0f;
		public float mCenterZ = 0.0f;
		public float mRightX = 0.0f;
		public float mRightY = 0.0f;
		public float mRightZ = 0.0f;
		public float mForwardX = 0.0f;
		public float mForwardY = 0.0f;
		public float mForwardZ = 0.0f;
		public float mFloatingDistance = 0.0f;
	}

	/**
	 * Expects "center", "up" and "right" objects, each with x, y and z, plus a top-level
	 * "FloatingDistance"; any missing key makes an org.json getter throw and the method return
	 * null. The "up" vector goes into the mForward fields, and every double is narrowed to float.
	 */
	public TouchDotMovingPlaneInfo ParseTDMPlaneInfoByArray(byte[] jTouchDotMovingPlaneArray) {
		Log.d(TAG, "Loading TouchDotMovingPlaneInfo start !!!");
		try {
			TouchDotMovingPlaneInfo TDMPlaneInfo = new TouchDotMovingPlaneInfo();
			String jsonStr = new String(jTouchDotMovingPlaneArray);
			JSONObject json = new JSONObject(jsonStr);
			JSONObject center = json.getJSONObject("center");
			if (null != center) {
				TDMPlaneInfo.mCenterX = (float) center.getDouble("x");
				TDMPlaneInfo.mCenterY = (float) center.getDouble("y");
				TDMPlaneInfo.mCenterZ = (float) center.getDouble("z");

				JSONObject up = json.getJSONObject("up");
				if (null != up) {
					TDMPlaneInfo.mForwardX = (float) up.getDouble("x");
					TDMPlaneInfo.mForwardY = (float) up.getDouble("y");
					TDMPlaneInfo.mForwardZ = (float) up.getDouble("z");

					JSONObject right = json.getJSONObject("right");
					if (null != right) {
						TDMPlaneInfo.mRightX = (float) right.getDouble("x");
						TDMPlaneInfo.mRightY = (float) right.getDouble("y");
						TDMPlaneInfo.mRightZ = (float) right.getDouble("z");

						TDMPlaneInfo.mFloatingDistance = (float) json.getDouble("FloatingDistance");

						return TDMPlaneInfo;
					} else {
						Log.w(TAG, "Attribute right is not in this json file !!!");
					}
				} else {
					Log.w(TAG, "Attribute up is not in this json file !!!");
				}
			} else {
				Log.w(TAG, "Attribute center is not in this json file !!!");
			}
		} catch (Exception e) {
			Log.e(TAG, "[TDV] Exception fail: " + e);
		}
		return null;
	}

	/**
	 * Native entry points; the overlay calls take the context id (mContextId for this instance)
	 * and an overlay id, and return whatever the native side reports.
	 */
	static native void setViewportOffset(float x, float y, boolean reset);
	public native static int nativeCreateOverlay(int contextId, int alphaFactor);
	public native static int nativeDestroyOverlay(int contextId, int overlayId);
	public native static int nativeShowOverlay(int contextId, int overlayId);
	public native static int nativeSetShowShadow(int contextId, int overlayId, boolean bShow);
	public native static int nativeSetShowGaze(int contextId, int overlayId, boolean bShow);
	public native static boolean nativeIsOverlayShow(int contextId, int overlayId);
	public native static int nativeHideOverlay(int contextId, int overlayId);
	public native static int nativeRecreateOverlay(int contextId, int overlayId, int alphaFactor);
	public native static int nativeSetOverlay(int contextId, int overlayId, Bitmap bitmap);

	public native static int nativeWaitSetOverlay(int contextId, int overlayId, Bitmap bitmap, int serialNumber);

	public native static int nativeSetOverlaySize(int contextId, int overlayId, float size);
	public native static int nativeSetOverlayFlags(int contextId, int overlayId, int flags);
	public native static int nativeRecordBitmap(int contextId, Bitmap bitmap, float fix_x, float real_x, float real_y);
	public native static int nativeSetOverlayWidth(int contextId, int overlayId, float overlayWidth);
	public native static int nativeSetOverlayHeight(int contextId, int overlayId, float overlayHeight);
	public native static int nativeSetOverlayCrop(int contextId, int overlayId, float[]rectBounds);

	public native static int nativeSetOverlayEGLImage(int contextId, int overlayId, int texture, int width, int height, float[] texCoord, long contextHandle);
	public native static float[] nativeGetOverlayColor(int contextId, int overlayId);
	public native static int nativeSetOverlayColor(int contextId, int overlayId, float red, float green, float blue);
	public native static float nativeGetOverlayAlpha(int contextId, int overlayId);
	public native static int nativeSetOverlayAlpha(int contextId, int overlayId, float fAlpha);
	public native static int nativeLoadingBitmap(int contextId, Bitmap bitmap);
	public native static int nativeSetOverlayTransformTrackedDeviceRelative(int contextId, int overlayId, double[] matrix);
	public native static float[] nativeGetOverlayTransformTrackedDeviceRelative(int contextId, int overlayId);
	public native static int nativeSetOverlayTransformAbsolute(int contextId, int overlayId, double[] matrix);
	public native static int nativeSetOverlayPose(int contextId, int overlayId, double[] matrix);
	public native static int nativeSetOverlayMSAA(int contextId, int overlayId);
	public native static int nativeSetOverlayFocus(int contextId, boolean focus);
	public native static int nativeSetPassThroughRayBeginShift(int contextId, float fShiftZ);
	public native static int nativeSetPassThroughOverlayServiceStatus(int contextId, int id, int status);
	public native static int nativeSetShowPassThroughController(int contextId, boolean show);
	public native static void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute config);
	public native static int nativeGetNextSerialNumber(int contextId, int overlayId);
	public native static void nativeRemoveOverlaySerialNumber(int contextId, int overlayId, int serialNumber);
	public native static int nativeGetTotalCountInQueue(int contextId);
	public native static int nativeGetOverlayTransformType(int contextId, int overlayId);
	public native static float[] nativeGetClippingPlaneBoundary(int contextId);
	public native static int nativeSetBeamPolicy(int contextId, boolean singleBeam);
	public native static void nativeCustomizeChaperone(int contextId, Bitmap topBg, Bitmap sideBg, float distance, float alphaTopBg, float alphaSideBg);

	/**
	 * The id passed to nativeTakeScreenshotAsync is one of the request codes that
	 * onScreenshotResult branches on.
	 */
	public native static void nativeScreenshotSetConfig(float distance);
	public native static boolean nativeTakeScreenshotAsync(int id, int viewType);
	public native static int nativeSetSystemOverlayDuration(int duration);
	public native static void nativeSetPassThroughAttribute(VRPassThroughParameter config);
	public native static void nativeSetAdaptiveQualityAttribute(VRConfigServiceConnector.AdaptiveQualityAttribute config);
	public native static void nativeSetStencilMeshConfig(VRConfigServiceConnector.StencilMeshConfigAttribute config);
	public native static void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig config);
	public native static void nativeSetFoveationConfig(VRConfigServiceConnector.FoveationConfig config);
	public native static void nativeSetBoundaryBlurConfig(boolean enable);
	public native static void nativeSetControllerTranslation(float x, float y, float z);

	public native static void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attribute);
	public native static void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attribute);
	public native static void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute attribute);

	public native static void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attribute);

	public native static void nativeSetControllerBeamAttribute(float [] ctrlBeamAttr);
	public native static void nativeSetControllerPointAttribute(float [] ctrlPointAttr);
	public native static void nativeSetControllerArmModeAttribute(float [] ctrlArmModelAttr, int renderModel);
	public native static void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute attribute);
	public native static void nativeSetBatteryShowHidePolicy(int policy);



	public native static int nativeSetShadowAlpha(int contextId, float fAlpha);
	public native static void nativeSetControllerBeamWidth(float nearWidth, float farWidth);
	public native static void nativeSetControllerBeamStartColor(float alpha, float red, float green, float blue);


	/**
	 * @param surface paired target surface share to encoder
	 */
	public native static int nativeVirtualDisplayAdd(Surface surface, int viewType, int option, int fps);

	public native static void nativeVirtualDisplayConfig(int displayId, int option, int fps);
	public native static void nativeVirtualDisplayRemove(int displayId);

	/**
	 * Private native hooks used by the lifecycle methods: the bridge ends in onDestroy, and the
	 * overlay init, resume, pause and destroy calls run in onCreate, onResume, onPause and
	 * onOverlayDestroy.
	 */
	private native void nativeEndJniBridge();
	private static native void nativeFadeOutEnable(int tid, int stage);

	private native int nativeOverlayInit(AssetManager assetManager, int id);
	private native int nativeOverlayOnDestroy(int id);
	private native int nativeOverlayOnResume(int id);
	private native int nativeOverlayOnPause(int id);
	private native void nativeSetJniBridge();
	public native static int nativeResetZeroPose();
	/**
	 * Receives the FLAG_SECURE result from getSecureState during onCreate.
	 */
	private native boolean nativeScreenshotInit(boolean isSecure);
	public native static String nativeGetSetting(String strKey);
	public native static int nativeGetRenderConfig(int virtualDisplayTarget);

}
