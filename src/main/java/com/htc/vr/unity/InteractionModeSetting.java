/*
 * Binds to a VR config service found by intent action and mirrors two of its values: interaction
 * mode and gaze trigger type. The constructor starts the bind. When the service connects, both
 * values are read, stored as the initial values and passed to the callback as one comma-joined
 * string. The setters write through the service only while it is connected. onDisable writes the
 * stored initial values back, so it relies on the connect callback having run first.
 */
package com.htc.vr.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import vive.wave.vr.oem.lib.IVRConfigService;

public class InteractionModeSetting {

	/**
	 * Intent action that connectConfigService resolves to a single service component before
	 * binding.
	 */
	private final String ConfigServices = "com.htc.vr.intent.action.OEMVRConfigService";

	private Activity mActivity = null;
	private static InteractionModeSetting mInstance = null;
	private static Context mContext = null;
	private static String TAG = "InteractionModeSetting";
	private static String name_GazeTriggerMode = "gazeTriggerType";
	private static String name_InteractionMode = "interactionMode";
	public String  interactionModeinit, gazetriggertypeinit;

	/**
	 * Binder proxy to the config service; null before connection and after a failure or
	 * disconnect, and every write checks it first.
	 */
	private IVRConfigService mConfigs = null;
	private InteractionModeSettingCallback mCallBack = null;
	private boolean isConfigServiceExist = false;

	// ==========================================
	// Constructor
	// ==========================================
	public InteractionModeSetting(Activity activity, InteractionModeSettingCallback callback) {
		Log.i(TAG, "constructor");
		mActivity = activity;
		mCallBack = callback;
		Log.d(TAG, "connect to config, notification service " + mActivity);
		connectConfigService();
	}

	/**
	 * Creates one shared instance lazily; later calls return it and ignore the activity and
	 * callback they pass.
	 */
	public static InteractionModeSetting getInstance(final Activity activity, InteractionModeSettingCallback callback) {
		if (mInstance == null)
			mInstance = new InteractionModeSetting(activity, callback);
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	// ==========================================
	// wvr config value related
	// ==========================================
	public void setInteractionModeValue(String value) {
		// While mConfigs is null the write is skipped, and remote or other failures are only
		// printed, so the caller gets no sign that the value was not stored.
		Log.d(TAG, "setInteractionModeValue()");
		try {
			if (mConfigs != null){
				mConfigs.setConfigValue(name_InteractionMode,value );
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
}
	private void connectConfigService() {

		Intent intent = new Intent();
		intent.setAction(ConfigServices);
		// bindService needs an explicit intent. The helper resolves the action to a single service
		// component, or gives null, and then nothing is bound.
		Intent explicitIntent = createExplicitFromImplicitIntent(mActivity, intent);

		// The connection is stored in the field before bindService, so both callbacks can unbind
		// with that same object.
		mConfigServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					mConfigs = IVRConfigService.Stub.asInterface(service);
					String interactionMode = mConfigs.getConfigValue(name_InteractionMode);
					String gazetriggertype = mConfigs.getConfigValue(name_GazeTriggerMode);

					Log.d(TAG, "onConfigsConnected: , interactionMode= " + interactionMode + ", gazetriggertype= " + gazetriggertype);

					// The callback fires only when both reads give a value; for example "A" and
					// "B" reach it as "A, B". If either is null, the initial fields stay null.
					if(interactionMode != null && gazetriggertype !=null){

						interactionModeinit = interactionMode;
						gazetriggertypeinit = gazetriggertype;
						mCallBack.onRequestCompletedwithObject(interactionModeinit +", "+ gazetriggertypeinit );
						Log.d(TAG, "done requestCallback");
					}

				} catch (Exception e) {
					// Any failure during the reads drops the proxy and releases the binding, so
					// later setter calls do nothing.
					mConfigs = null;
					if (mConfigServiceConnection != null)
						mActivity.unbindService(mConfigServiceConnection);
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mConfigs = null;
				if (mConfigServiceConnection != null)
					mActivity.unbindService(mConfigServiceConnection);
			}
		};
		// bindService is reached only when resolution gave an intent, and the flag records whether
		// the bind request was accepted, not whether the service has connected.
		isConfigServiceExist = explicitIntent != null && mActivity.bindService(explicitIntent, mConfigServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void setGazemodeTriggerType(String value) {
		Log.d(TAG, "setGazemodeTriggerType()");
		try {
			if (mConfigs != null)
				mConfigs.setConfigValue(name_GazeTriggerMode, value);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ServiceConnection mConfigServiceConnection = null;

	/**
	 * Returns null when no service or more than one service matches. Otherwise it copies the
	 * implicit intent, keeping its action, and sets the one matching component on the copy.
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}
		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);
		return explicitIntent;
	}


	private boolean checkNullValue(String value) {
		if (value.equals("null"))
			return true;
		else
			return false;
	}

	/**
	 * Returns the initial values in the order interaction mode, then gaze trigger type; both
	 * entries are null until a connection has read them.
	 */
	public String[] getDBSetting(){
		Log.d(TAG, "getDBSetting()" + interactionModeinit + gazetriggertypeinit);
		String[] set = new String[]{interactionModeinit,gazetriggertypeinit };
		return set;
	}
	/**
	 * Writes the gaze trigger type first, then the interaction mode; each write reaches the
	 * service only while it is connected.
	 */
	public void onDisable(){
		Log.d(TAG, "onDisable()" + interactionModeinit + gazetriggertypeinit);
		setGazemodeTriggerType(gazetriggertypeinit);
		setInteractionModeValue(interactionModeinit);
	}

}
