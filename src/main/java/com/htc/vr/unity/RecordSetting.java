/*
 * Binds to a VR config service to read the screen recording status, and starts or stops recording
 * by broadcast. The constructor starts the bind. On connect, the status is read, saved and passed
 * to the callback. Failure and disconnect paths clear both the proxy and the bind flag, which lets
 * checkConfigServiceIsConnected bind again. getRecordStatus reads the status again after a pause
 * and reports it through the same callback. The recording controls send plain action broadcasts
 * and do not use the service.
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
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

public class RecordSetting  extends Intent{

	private final String ConfigServices = "com.htc.vr.intent.action.OEMVRConfigService";
	/**
	 * Broadcast actions for starting and stopping recording; the intents set no component, so any
	 * receiver registered for the action gets them.
	 */
	private final String StartRecordServices = "com.htc.intent.action.SCREEN_RECORD_START";
	private final String StopRecordServices = "com.htc.intent.action.SCREEN_RECORD_STOP";

	private Activity mActivity = null;
	private static RecordSetting mInstance = null;
	private static Context mContext = null;
	private static String TAG = "RecordSetting";
	private String recordStatus = null;
	private String recordStatusinit;
	protected UnityPlayer mUnityPlayer;

	private IVRConfigService mConfigs = null;
	private RecordSettingCallback mCallBack = null;
	/**
	 * True from an accepted bind request until a failure or disconnect; together with mConfigs it
	 * decides whether checkConfigServiceIsConnected binds again.
	 */
	private boolean isConfigServiceExist = false;

	private JSONObject rootNode = null;
	// ==========================================
	// Constructor
	// ==========================================
	public RecordSetting(Activity activity, RecordSettingCallback callback) {
		Log.i(TAG, "constructor");
		mActivity = activity;
		mCallBack = callback;
		Log.d(TAG, "connect to config, notification service " + mActivity);
		connectConfigService();
	}

	/**
	 * Keeps one shared instance; later calls return it and ignore the activity and callback they
	 * pass.
	 */
	public static RecordSetting getInstance(final Activity activity, RecordSettingCallback callback) {
		if (mInstance == null)
			mInstance = new RecordSetting(activity, callback);
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	// ==========================================
	// wvr config value related
	// ==========================================
	public void checkConfigServiceIsConnected() {
		Log.d(TAG, "checkConfigServiceIsConnected " + mActivity);
		// Rebinds only when no service interface is held and no bind is pending. Each rebind
		// replaces the stored connection object.
		if (mConfigs == null && !isConfigServiceExist)
			connectConfigService();
	}

	private void connectConfigService() {

		Intent intent = new Intent();
		intent.setAction(ConfigServices);
		// bindService needs an explicit intent. The helper resolves the action to a single service
		// component, or gives null, and then nothing is bound.
		Intent explicitIntent = createExplicitFromImplicitIntent(mActivity, intent);

		mConfigServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					mConfigs = IVRConfigService.Stub.asInterface(service);
					// Reads the same config key that getRecordStatus reads later.
					recordStatus = mConfigs.getConfigValue("screen_recording_status");
					Log.d(TAG, "onConfigsConnected: , recordStatus= " + recordStatus);

					// A null status leaves recordStatusinit unset and skips the callback.
					if(recordStatus != null){
						recordStatusinit = recordStatus;
						mCallBack.onRequestCompletedwithObject(recordStatusinit);
						Log.d(TAG, "done requestCallback");
					}

				} catch (Exception e) {
					// Clearing the flag together with the proxy lets the next
					// checkConfigServiceIsConnected call start a fresh bind.
					mConfigs = null;
					if (mConfigServiceConnection != null)
						mActivity.unbindService(mConfigServiceConnection);
					isConfigServiceExist = false;
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "RecordSetting onServiceDisconnected");
				// A disconnect resets the same state as a failed read, so a later check can bind
				// again.
				mConfigs = null;
				if (mConfigServiceConnection != null)
					mActivity.unbindService(mConfigServiceConnection);
				isConfigServiceExist = false;
			}
		};
		// bindService is called only when exactly one service matched; a false result leaves the
		// flag false, so later checks retry the whole bind.
		isConfigServiceExist = explicitIntent != null && mActivity.bindService(explicitIntent, mConfigServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mConfigServiceConnection = null;

	/**
	 * Returns null when no service or more than one service matches; otherwise it copies the
	 * implicit intent with its action and sets the single matched component.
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
	 * Blocks the calling thread for 500 ms and then reads the status. It returns the value and
	 * also reports it through the callback. It returns null with no callback when not connected or
	 * when the read throws, and an interrupt during the sleep skips the read the same way.
	 */
	public String getRecordStatus() {
		String recordStatus = null;
		try {
			Thread.sleep(500);
			if (mConfigs != null) {
				recordStatus = mConfigs.getConfigValue("screen_recording_status");
			} else {
				Log.d(TAG, "getRecordStatus, mconfig = null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, " recordStatus= " + recordStatus);

		if (recordStatus != null) {
			mCallBack.onRequestCompletedwithObject(recordStatus);
			Log.d(TAG, "recordStatus : " + recordStatus);
			return recordStatus;
		} else {
			Log.d(TAG, "recordStatus = null ");
			return null;
		}
	}

	public void startRecording() {
		Intent intent = new Intent();
		intent.setAction(StartRecordServices);
		try {
			// Only a NullPointerException is caught here; any other failure from sendBroadcast
			// reaches the caller.
			mActivity.sendBroadcast(intent);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		Log.d(TAG, "startRecording()");
	}

	public void stopRecording() {
		Intent intent = new Intent();
		intent.setAction(StopRecordServices);
		try {
			// Mirrors startRecording with the stop action and has the same catch rule.
			mActivity.sendBroadcast(intent);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		Log.d(TAG, "stopRecording()");
	}

}
