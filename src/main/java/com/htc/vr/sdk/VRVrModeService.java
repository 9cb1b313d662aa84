/*
 * Wraps Android VR-mode platform calls for an activity: it turns system VR mode and sustained
 * performance on or off, marks a VR thread, reports exclusive cores and samples CPU load. Config
 * strings fetched through getConfigValue are parsed into flags and dialog texts on resume or after
 * environment verification. setVrModeEnable later uses them to show a blocking dialog when the VR
 * listener service is installed but not enabled. A native performance manager is created in the
 * constructor, resumed and paused through the trigger methods, and destroyed when the activity is
 * destroyed. The owner activity from onCreate must be set before the platform-facing methods run.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class VRVrModeService extends VRBaseServiceConnector {

    private final String TAG = "VRVrModeService";

    /**
     * Parsed from the "wavevr_service" config; when true, a failed setVrModeEnable with the
     * listener package installed shows a dialog.
     */
    private boolean mShowEnableNotify = false;
    /**
     * Chooses the dialog's behaviour: when true, OK opens the VR listener settings; when false,
     * the message is replaced by navigate_to_vrhelper_context.
     */
    private boolean mNavigateToVRhelper = false;
    /**
     * Records the last successful setVrModeEnable call only; it is never read back from the
     * platform.
     */
    private boolean mAndroidVRModeEnabled = false;

    // For setVrModeServiceAttribute
    private String enableWaveVRServiceTextHintTitle = "";
    /**
     * All three texts come from one config string split on "&&" and stay empty until
     * setVrModeServiceAttribute parses it.
     */
    private String enableWaveVRServiceTextHintContent = "";
    private String navigate_to_vrhelper_context = "";

    /**
     * Counters from the previous getCpuUsage call; null until the first call, which only fills it
     * in.
     */
    private CpuStatus prevCpuStatus = null;
    private class CpuStatus {
        int totaltime;
        int idletime;
    }

    // JNI
    private native boolean nativeInitVRPerformanceManager();

    private native void nativeDestroyVRPerformanceManager();

    private native void nativeResumeVRPerformanceManager();

    private native void nativePauseVRPerformanceManager();
    // JNI end


    public VRVrModeService(VRActivityDecorator decorator) {
        mDecorator = decorator;
        // The native manager is created here, then resumed and paused by triggerClientReady and
        // triggerClientPause, and released in onVRActivityDestroy.
        nativeInitVRPerformanceManager();
    }

    public void onCreate(Activity owner, Bundle extra) {
        // setVrModeEnable, setSustainedPerformanceMode and setVrThread dereference mOwner on
        // supported API levels, so this must run first.
        mOwner = owner;
    }

    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = " + mBundle);
        // Attributes are reparsed on resume only when the base class holds a bundle; the other
        // entry point is onVrEnvironmentVerifyCompleted.
        if (mBundle != null) {
            if (mDecorator != null) {
                Log.i(TAG, "setVrModeServiceAttribute");
                setVrModeServiceAttribute();
            } else {
                Log.e(TAG, "decorator in NULL");
            }
        }
    }

    public void onVrEnvironmentVerifyCompleted(boolean enable) {
        super.onVrEnvironmentVerifyCompleted(enable);
        setVrModeServiceAttribute();
    }

    private void setVrModeServiceAttribute() {
        try {
            // wavevr_service_config
            String vrhelperHintConfig = getConfigValue("wavevr_service");
            Log.d(TAG, "wavevr_service_config = " + vrhelperHintConfig);
            if (vrhelperHintConfig == null || vrhelperHintConfig.isEmpty()) {
                Log.w(TAG, "wavevr_service_config is empty.");
            } else {
                try {
                    JSONObject object = new JSONObject(vrhelperHintConfig);
                    // getBoolean throws when a key is missing or not a boolean; the flag then
                    // keeps its old value, and a missing show_enable_notify also skips reading
                    // navigate_to_VR_helper.
                    mShowEnableNotify = object.getBoolean("show_enable_notify");
                    Log.d(TAG, "wavevr_service_config : show_enable_notify = " + mShowEnableNotify);
                    mNavigateToVRhelper = object.getBoolean("navigate_to_VR_helper");
                    Log.d(TAG,"wavevr_service_config : navigate_to_VR_helper = " + mNavigateToVRhelper);
                } catch (JSONException e) {
                    Log.w(TAG, "Parsing wavevr_service_config error : " + e);
                } catch (Exception e) {
                    Log.w(TAG, "Parsing wavevr_service_config error :" + e);
                }
            }
            // enableWaveVRServiceTextHint
            String enableWaveVRServiceTextHint = getConfigValue("enableWaveVRServiceTextHint");
            if (enableWaveVRServiceTextHint == null || enableWaveVRServiceTextHint.isEmpty()) {
                Log.w(TAG, "Can't find enableWaveVRServiceTextHint");
            } else {
                // For "Title&&Body&&Hint" the three fields become Title, Body and Hint; with only
                // two parts, title and content are assigned before index 2 throws, and the outer
                // catch keeps them.
                enableWaveVRServiceTextHintTitle = enableWaveVRServiceTextHint
                        .split("&&")[0];
                enableWaveVRServiceTextHintContent = enableWaveVRServiceTextHint
                        .split("&&")[1];
                navigate_to_vrhelper_context = enableWaveVRServiceTextHint
                        .split("&&")[2];
            }
        } catch (Exception e) {
            Log.w(TAG, "SetVrModeServiceAttribute fail : " + e);
        }
    }

    public boolean isVrModeEnabled() {
        return mAndroidVRModeEnabled;
    }

    public boolean setVrModeEnable(boolean enable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PackageManager packageManager = mOwner.getPackageManager();

            if (!packageManager.hasSystemFeature("android.software.vr.mode")) {
                Log.w(TAG,"Failed to set VR mode: This platform don't support android vr");
                return false;
            }

            ComponentName wavevrListener = new ComponentName("com.htc.vr.core.server",
                    "com.htc.vr.core.server.VRListenerService");
            try {
                // The platform throws NameNotFoundException when the listener component is missing
                // or not enabled by the user as a VR listener; the flag changes only after the
                // call returns.
                mOwner.setVrModeEnabled(enable, wavevrListener);
                if (enable) {
                    mAndroidVRModeEnabled = true;
                } else {
                    mAndroidVRModeEnabled = false;
                }
                Log.i(TAG, "SetVrModeEnabled success :" + enable);

                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Scanning installed apps separates the two causes: installed but not enabled
                // leads to the optional dialog, while an absent package is only logged.
                boolean installed = false;
                for (ApplicationInfo app : mOwner.getPackageManager().getInstalledApplications(0) ) {
                    if ( app.packageName.equals("com.htc.vr.core.server") ) {
                        installed = true;
                        break;
                    }
                }

                if (installed) {
                    if (mShowEnableNotify) { // Show dialog
                        AlertDialog enableWaveVRServiceDialog = new AlertDialog.Builder(new ContextThemeWrapper(mOwner, android.R.style.Theme_DeviceDefault_Light_Dialog))
                        .setTitle(enableWaveVRServiceTextHintTitle)
                        .setMessage(enableWaveVRServiceTextHintContent)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int buttonId) {
                                        if (mNavigateToVRhelper) {
                                            Log.d(TAG,"Navigate to VR helper services");
                                            mOwner.startActivity(new Intent("android.settings.VR_LISTENER_SETTINGS"));
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int buttonId) {
                                        Log.d(TAG,"Canceled, force close activity from VRVrModeService.");
                                        mOwner.finish();
                                    }
                                }).create();
                        // Back and outside taps can't dismiss it, so the user must choose OK or
                        // Cancel; Cancel finishes the owner activity.
                        enableWaveVRServiceDialog.setCanceledOnTouchOutside(false);
                        enableWaveVRServiceDialog.setCancelable(false);
                        // Overrides the builder's message, so without navigation the third config
                        // part is shown instead of the second.
                        if (!mNavigateToVRhelper){
                            enableWaveVRServiceDialog.setMessage(navigate_to_vrhelper_context);
                        }
                        enableWaveVRServiceDialog.show();
                        // Adjust message size
                        TextView view = (TextView) enableWaveVRServiceDialog
                                .findViewById(android.R.id.message);
                        // The message view exists only after show(), which is why the size is set
                        // here.
                        view.setTextSize(16);
                    }
                    Log.d(TAG,"VrModeEnable failed. To have a better VR experience, suggest to enable WaveVR service in VR helper services");
                }else {
                    Log.w(TAG, "Can't find any VRListenerService");
                }
                // Every failure path returns false, including the one that shows the dialog; the
                // user's choice in the dialog doesn't change this result.
                return false;
            } catch (UnsupportedOperationException e) {
                Log.w(TAG, "Failed to set VR mode: " + e);
                return false;
            } catch (Exception e) {
                Log.w(TAG, "Failed to set VR mode:" + e.getMessage());
                return false;
            }
        } else {
            Log.w(TAG,"Failed to set VR mode: setVrModeEnabled are not support Android SDK API level < 24 : " + android.os.Build.VERSION.SDK_INT);
        }
        return false;
    }

    public boolean setSustainedPerformanceMode(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager powerManager = (PowerManager) mOwner.getSystemService(Context.POWER_SERVICE);
            // Without device support the window flag is never set and false is returned.
            if (!powerManager.isSustainedPerformanceModeSupported()) {
                Log.d(TAG,"Sustained performance mode is not supported on this device.");
                return false;
            }

            Window window = mOwner.getWindow();
            // A window-less activity can't take the flag, so it falls through to false.
            if (window != null) {
                window.setSustainedPerformanceMode(enable);
                Log.d(TAG, "SetSustainedPerformanceMode success:" + enable);
                return true;
            } else {
                Log.w(TAG, "Activity does not have a window");
            }
        } else {
            Log.w(TAG,"setSustainedPerformanceMode are not support Android SDK API level < 24 : " + android.os.Build.VERSION.SDK_INT);
        }
        return false;
    }

    public boolean setVrThread(int tid) {
        // Needs API 25; below it, nothing is set but the method still reaches return true, so
        // false comes only from the feature check or an exception.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            PackageManager packageManager = mOwner.getPackageManager();

            if (!packageManager.hasSystemFeature("android.software.vr.mode")) {
                Log.w(TAG,"Failed to setVrThread: This platform don't support android vr.");
                return false;
            }

            ActivityManager am = (ActivityManager) mOwner.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                // Any exception from the platform call is logged and turned into false.
                ActivityManager.setVrThread(tid);
                Log.i(TAG, "Set Android VR thread : " + tid);
            } catch (Exception e) {
                Log.w(TAG,"Set Android VR thread failed");
                Log.w(TAG, "Warning: " + e.getMessage());
                return false;
            }
        }else {
            Log.w(TAG,"SetVrThread is not support under SDK version 25");
        }
        return true;
    }

    public int [] getExclusiveCores(){
        // Logs the count and each core id, then returns the platform array as is.
        int [] exclusiveCores = android.os.Process.getExclusiveCores();
        if (exclusiveCores.length > 0){
            Log.v(TAG, "HasExclusiveCores:" + exclusiveCores.length);
        }

        for (int iter = 0 ; iter < exclusiveCores.length ; iter++){
            Log.v(TAG, "excl_cores : " + exclusiveCores[iter]);
        }
        return exclusiveCores ;
    }

    public float getCpuUsage(){

        // The first line of /proc/stat, "cpu", holds summed counters in the order user, nice,
        // system, idle, iowait, irq, softirq.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1024)) {
            String load = reader.readLine();
            boolean setted = false;
            int total = 0;
            int idletime = 0;

            // Only the leading "cpu" lines are scanned; the aggregate line is used
            while (load != null && !setted && load.startsWith("cpu")){
                String[] array = load.split(" +");
                // Only the exact token "cpu" matches, so cpu0, cpu1 and later lines are skipped;
                // the loop ends once the aggregate is parsed or at the first line not starting
                // with "cpu".
                if (array[0].equals("cpu")) {
                    setted = true;
                    // The first seven counters are summed and array[4] is taken as idle; a value
                    // past int range makes parseInt throw, and the catch then returns 0.
                    total = Integer.parseInt(array[1]) + Integer.parseInt(array[2])
                            + Integer.parseInt(array[3]) + Integer.parseInt(array[4])
                            + Integer.parseInt(array[5]) + Integer.parseInt(array[6])
                            + Integer.parseInt(array[7]);
                    idletime = Integer.parseInt(array[4]);
                }

                load = reader.readLine();
            }
            reader.close();

            float percent = -1;
            if (prevCpuStatus == null){
                prevCpuStatus = new CpuStatus();
                Log.d(TAG, "First time call getCurrentCPUusage()");
            }else{
                // Integer math: if prev is total 1000, idle 800 and now is 1200, 950, then
                // 150*100/200 = 75 and the result is 25; an unchanged total divides by zero, the
                // catch returns 0, and the snapshot stays as it was.
                percent = 100 - (idletime - prevCpuStatus.idletime) * 100 / (total - prevCpuStatus.totaltime) ;
            }

            // The snapshot is updated on every successful call, so each result covers only the
            // interval since the previous call.
            prevCpuStatus.totaltime = total;
            prevCpuStatus.idletime = idletime;

            return percent;
        } catch (Exception e) {
            Log.e(TAG, "getCurrentCPUusage : " + e);
        }
        return 0f;
    }

    public void triggerClientReady() {
        nativeResumeVRPerformanceManager();
    }

    public void triggerClientPause() {
        nativePauseVRPerformanceManager();
    }

    public void onVRActivityDestroy() {
        nativeDestroyVRPerformanceManager();
    }

}
