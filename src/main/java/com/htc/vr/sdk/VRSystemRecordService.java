/*
 * Connects the VR activity to a system OEM service so that privileged callers can take
 * screenshots, record or stream the VR view through a native virtual display. Registration with
 * the service happens on resume and after environment verification. One of three register calls is
 * chosen by the installed server package's version code, and pause unregisters and stops any
 * stream. Binder calls from the service are checked for system-app status or platform signature,
 * then posted to the UI thread, where startStream, stopStream and changeParams share the surface,
 * view type, option, fps and display id. A display id of 0 or more means a virtual display is
 * live, and a start made before the client is ready is deferred through mNeedRecover and replayed
 * by onClientReady.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

public class VRSystemRecordService extends VRBaseServiceConnector {
	private static final String TAG = VRSystemRecordService.class.getSimpleName();
	private static final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";

	/**
	 * Surface handed to nativeVirtualDisplayAdd; it is cleared when a stream stops or fails to
	 * start.
	 */
	private Surface mSurface = null;
    private int mViewType = -1;
	/**
	 * Id returned by nativeVirtualDisplayAdd; -1 means no virtual display, and every stream method
	 * treats a negative value as idle.
	 */
	private int mDisplayId = -1;
    private int mOption = -1;
    private int mFps = -1;      //frame rate
	/**
	 * Set when a start was postponed or a live display was paused; onClientReady consumes it and
	 * restarts with the stored parameters.
	 */
	private boolean mNeedRecover = false;
	private boolean mIsClientReady = false;
    /**
     * Version code of the server package, read on each registerToOEM; if the package is not found
     * it keeps its previous value, which is 0 at first and selects the oldest register call.
     */
    private int mServerVerCode = 0;
    /**
     * Set from the app's projectVrScreenView meta-data (2 maps to 0, 1 maps to 1); -1 means the
     * caller's viewType is used as given.
     */
    private int mPreferViewType = -1;
    private boolean mIsSecure = false;

	private IVRCustomizedOEMService_api1 mOEMInternalBinder = null;
	private boolean isOemBinderDie = false;

	/**
	 * Version thresholds: at or above the first, the locked register and unregister calls are
	 * used; at or above the second, registration also sends a data bundle.
	 */
	private static final int OEM_TARGET_VERSION_2 = 3000003;
    private static final int OEM_TARGET_VERSION_STREAM = 3001094;

	/**
	 * Prevents a second registration while registered; onUnregisterOem clears it so the next
	 * resume registers again.
	 */
	private boolean bound2oem = false;

    /**
     * Bit flags for the types argument; startScreenRecord passes OEM_TYPE_RECORDING, and
     * convertTypeToOption tests only the lowest bit.
     */
    private static final int OEM_TYPE_RECORDING = 1;
    private static final int OEM_TYPE_MIRACAST = 2;
    private static final int OEM_TYPE_STREAMING = 4;

	public VRSystemRecordService(VRActivityDecorator decorator) {
		mDecorator = decorator;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mOwner = activity;
	}

    public void onUpdateSecure(boolean isSecure) {
        Log.d(TAG, "onUpdateSecure "+isSecure);
        mIsSecure = isSecure;
    }

	@Override
	public void onVRActivityResume() {
		registerToOEM();
	}

	@Override
	public void onVRActivityPause() {
		// Unregistration uses the same version threshold as registerToOEM so that the matching
		// call pair is used.
		if (mOEMInternalBinder == null) {
			Log.w(TAG, "Invalid OEM binder");
		} else {
			try {
                if (mServerVerCode >= OEM_TARGET_VERSION_2) {
                    mOEMInternalBinder.unregisterClientLocked(mCustomizedOEMClient);
                    Log.d(TAG, "unregisterLocked from oem success");
                } else {
                    mOEMInternalBinder.unregisterClient();
                    Log.d(TAG, "unregister from oem success");
                }
                // Clears bound2oem and stops any live virtual display, so nothing keeps streaming
                // while paused.
                onUnregisterOem();
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onVrEnvironmentVerifyCompleted(boolean isSupport) {
		registerToOEM();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void triggerClientReady() {
		Log.d(TAG, "triggerClientReady");
		// Posted to the UI thread, where the stream methods also run, so mIsClientReady is changed
		// on the same thread that reads it.
		mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onClientReady();
            }
        });
	}

	/**
	 * When a start is pending, any display left from before the pause is removed, then a new one
	 * is added with the stored surface, view type, option and fps.
	 */
	private void onClientReady() {
		mIsClientReady = true;

		if (!mNeedRecover) {
			return;
		}

		mNeedRecover = false;
		Log.d(TAG, "recover previous record");
        // onClientPause keeps mDisplayId, so without this removal startRecordNative would
        // overwrite the id of a display that is still live. Example: paused with display 3, so
        // mNeedRecover is true; here 3 is removed, the id becomes -1 and a new display is added.
        if (mDisplayId >= 0) {
            VRPlatform.nativeVirtualDisplayRemove(mDisplayId);
            mDisplayId = -1;
        }
        startRecordNative();
	}

	public void triggerClientPause() {
		mOwner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onClientPause();
			}
		});
	}

	/**
	 * The display is not removed here; this only records whether one was live so it can be
	 * recreated when the client is ready again.
	 */
	private void onClientPause() {
		mIsClientReady = false;

        Log.d(TAG, "onClientPause");
		if (mDisplayId < 0) { //not in recording state
			mNeedRecover = false;
		} else {
			mNeedRecover = true;
		}
	}

    /**
     * Refuses to start while a display is live, stores the parameters, then adds the display on a
     * later UI-thread pass. The binder methods return true before this runs, so the false result
     * never reaches the remote caller.
     */
    private boolean startStream(Surface stream, int viewType, int fps, int types) {
        Log.d(TAG, "startStream");

        if (mDisplayId >= 0) {  //already in streaming state
            Log.d(TAG, "already in system stream state");
            return false;
        }

        mSurface = stream;
        mViewType = viewType; //look at nativeVirtualDisplayAdd
        mOption = convertTypeToOption(types);
        mFps = fps;

        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startRecordNative();
            }
        });

        return true;
    }

    private void startRecordNative() {
        // Without a ready client the parameters stay stored and mNeedRecover makes onClientReady
        // start the display later.
        if (!mIsClientReady) {
            Log.d(TAG, "postpone. client is not ready");
            mNeedRecover = true;
            return;
        }

        mDisplayId = VRPlatform.nativeVirtualDisplayAdd(mSurface, mViewType, mOption, mFps);
        // A negative id means the native add failed; surface and view type are reset so the
        // service looks idle, while mOption and mFps keep their values.
        if (mDisplayId < 0) {
            Log.e(TAG, "fail to system stream");
            mSurface = null;
            mDisplayId = -1;
            mViewType = -1;
        }
    }

    private void stopStream() {
        Log.d(TAG, "stopStream");

        if (mDisplayId < 0) {  //not in streaming state
            Log.d(TAG, "not in system stream state");
            return;
        }

        VRPlatform.nativeVirtualDisplayRemove(mDisplayId);

        mSurface = null;
        mDisplayId = -1;
        mViewType = -1;
    }

    private void changeParams (int fps, int types){
        Log.d(TAG, "changeParams");

        if (mDisplayId < 0) {  //not in streaming state
            Log.d(TAG, "not in system stream state");
            return;
        }

        // A value of -1 means "unchanged": setTypes passes fps -1 and setFrameRate passes types
        // -1. Only an option of 0 or more and a positive fps replace the stored mOption and mFps.
        int option = convertTypeToOption(types);
        if (option >= 0) {
            mOption = option;
        }
        if (fps > 0) {
            mFps = fps;
        }
        // The raw option and fps, including -1 for "unchanged", go to the native config call
        // rather than the stored values.
        VRPlatform.nativeVirtualDisplayConfig(mDisplayId, option, fps);
    }

	public void onOemBinderChanged(IBinder binder) {
        Log.d(TAG, "onOemBinderChanged");
		// A null binder while one was held means the service went away: the stream is stopped,
		// bound2oem is cleared on the UI thread, and the death is remembered.
		if (binder == null && mOEMInternalBinder != null) {
			Log.w(TAG, "handle oem binder die");
            isOemBinderDie = true;
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUnregisterOem();
                }
            });
		}

		mOEMInternalBinder = IVRCustomizedOEMService_api1.Stub.asInterface(binder);

		// Re-registration happens here only after a death; the first binder that arrives is
		// registered by the resume or verification callbacks instead.
		if (isOemBinderDie && mOEMInternalBinder != null) {
			isOemBinderDie = false;
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    registerToOEM();
                }
            });
		}
	}

	private void registerToOEM() {
		if (mOEMInternalBinder == null) {
			Log.w(TAG, "Invalid OEM binder");
            return;
		}

        if (bound2oem) {
            Log.w(TAG, "already bound to oem");
            return;
        }

        try {
            PackageManager pm = mOwner.getPackageManager();
            mServerVerCode = pm.getPackageInfo(SERVICE_PACKAGE_NAME, 0).versionCode;
            Log.d(TAG, "service version " + mServerVerCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }

		try {
            if (mServerVerCode >= OEM_TARGET_VERSION_STREAM) {
                int projectScreenView = -1;
                try {
                    PackageManager pm = mOwner.getPackageManager();
                    int flags = PackageManager.GET_META_DATA;
                    ApplicationInfo appInfo = pm.getApplicationInfo(mOwner.getPackageName(), flags);

                    // If the app has no meta-data, the exception is caught and mPreferViewType
                    // keeps its earlier value.
                    projectScreenView = appInfo.metaData.getInt("projectVrScreenView", -1);
                    if (projectScreenView == 2) {
                        mPreferViewType = 0;
                    } else if (projectScreenView == 1) {
                        mPreferViewType = 1;
                    }
                    Log.i(TAG, "projectVrScreenView = " + projectScreenView);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when read 'projectVrScreenView' meta-data from AndroidManifest.xml");
                }

                // Newer servers get the preferred view type and the secure flag together with the
                // client binder.
                Bundle data = new Bundle();
                data.putInt("preferScreenView", mPreferViewType);
                data.putBoolean("isSecure", mIsSecure);
                mOEMInternalBinder.registerClientDataLocked(mCustomizedOEMClient, data);
                Log.d(TAG, "RegisterLocked with bundle to oem success");
            } else if (mServerVerCode >= OEM_TARGET_VERSION_2) {
                mOEMInternalBinder.registerClientLocked(mCustomizedOEMClient);
                Log.d(TAG, "RegisterLocked to oem success");
            } else {
                mOEMInternalBinder.registerClient(mCustomizedOEMClient);
                Log.d(TAG, "Register to oem success");
            }

            // Reached only when the register call did not throw, so a failed registration can be
            // retried on the next resume.
            bound2oem = true;
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}
	}

    private void onUnregisterOem() {
        bound2oem = false;
        stopStream();
    }

	/**
	 * Binder stub called by the OEM service on binder threads. Each method first checks the
	 * calling uid, then posts the real work to the UI thread and returns at once.
	 */
	private IVRCustomizedOEMClient_api1 mCustomizedOEMClient = new IVRCustomizedOEMClient_api1.Stub() {

        public void screenshot(final int paramViewType) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::screenshot");

            if (!checkAccessRight()) {
                Log.d(TAG, "caller " + Binder.getCallingUid() + " is not allow to access screenshot");
                return;
            }

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the native async request is refused, a null bitmap is sent to the service
                    // on a separate thread, so the service still gets a reply.
                    if (!VRPlatform.nativeTakeScreenshotAsync(VRPlatform.REQUEST_SCREENSHOT_BITMAP, paramViewType)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendScreenshot(null);
                            }
                        }).start();
                    }
                }
            });
        }

		public boolean startScreenRecord(Surface paramSurface, int viewType) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::startScreenRecord");

            if (!checkAccessRight()) {
                Log.d(TAG, "caller " + Binder.getCallingUid() + " is not allow to access screen record");
                return false;
            }

            // The manifest preference, when set, overrides the view type the caller asked for.
            final int paramViewType = (mPreferViewType != -1)? mPreferViewType : viewType;
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Recording always uses 30 fps and the recording type, which
                    // convertTypeToOption maps to option 1.
                    startStream(paramSurface, paramViewType, 30, OEM_TYPE_RECORDING);
                }
            });

			return true;
		}

		public boolean stopScreenRecord() {
			Log.d(TAG, "IVRCustomizedOEMClient_api1::stopScreenRecord");

            if (!checkAccessRight()) {
                Log.d(TAG, "caller " + Binder.getCallingUid() + " is not allow to access screen record");
                return false;
            }

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopStream();
                }
            });

            return true;
		}

        public boolean startStreaming(Surface paramSurface, int viewType, int fps,
                                      int types) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::startStreaming");

            if (!checkAccessRight()) {
                Log.d(TAG, "caller " + Binder.getCallingUid() + " is not allow to access screen streaming");
                return false;
            }

            final int paramViewType = (mPreferViewType != -1)? mPreferViewType : viewType;
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startStream(paramSurface, paramViewType, fps, types);
                }
            });

            return true;
        }

        public void setTypes(final int paramTypes) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::setTypes");

            if (!checkAccessRight()) {
                Log.d(TAG, "caller " + Binder.getCallingUid() + " is not allow to access screen streaming");
                return;
            }

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An fps of -1 leaves the frame rate unchanged; only the type option is
                    // updated.
                    changeParams(-1, paramTypes);
                }
            });
        }

        public void setFrameRate(final int paramFps) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::setFrameRate");

            if (!checkAccessRight()) {
                Log.d(TAG, "caller " + Binder.getCallingUid() + " is not allow to access screen streaming");
                return;
            }

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A types value of -1 maps to option -1, so only the frame rate is updated.
                    changeParams(paramFps, -1);
                }
            });
        }

        public boolean stopStreaming() {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::stopStreaming");

            if (!checkAccessRight()) {
                Log.d(TAG, "caller " + Binder.getCallingUid() + " is not allow to access screen streaming");
                return false;
            }

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopStream();
                }
            });

            return true;
        }

        // Access is granted if the calling uid's package is flagged as a system app, or if it is
        // signed with the same certificate as the "android" package.
        private boolean checkAccessRight() {
            boolean accessRight = false;
            PackageManager pm = mOwner.getApplicationContext().getPackageManager();
            String pkgName = pm.getNameForUid(Binder.getCallingUid());
            accessRight = isSystemApp(pkgName);
            if (!accessRight) { //not install as system app, but maybe using system key
                if (pm.checkSignatures("android", pkgName) == PackageManager.SIGNATURE_MATCH) {
                    accessRight = true;
                }
            }

            return accessRight;
        }
	};

    /**
     * A null bitmap is passed through as is; without a binder the call is dropped.
     */
    public void sendScreenshot(Bitmap paramBitmap) {
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
            return;
        }

        try {
            mOEMInternalBinder.setScreenshotBitmap(paramBitmap);
            Log.d(TAG, "Send screenshot success");
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns false for a null name or when the package cannot be looked up; otherwise it returns
     * true only when FLAG_SYSTEM is set.
     */
    private boolean isSystemApp(String packageName) {
        if (packageName == null) {
            return false;
        }

        ApplicationInfo ai = null;
        try {
            ai = mOwner.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ai == null) {
            return false;
        }

        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
            Log.d(TAG, "package " + packageName + " is installed as system app");
            return true;
        }

        return false;
    }

    /**
     * Negative types give -1 ("unchanged"), any set lowest bit gives 1, and anything else gives 0.
     * Example: 5 gives 1, 4 gives 0, -1 gives -1.
     */
    private int convertTypeToOption(int types){
        if (types < 0) {
            return -1;
        }

        if ((types & 1) == 1) {
            return 1;
        }

        return 0;
    }
}
