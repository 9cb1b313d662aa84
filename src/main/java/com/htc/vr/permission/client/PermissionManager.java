/*
 * Routes Android runtime permission requests and USB device permission requests either to the
 * platform's own dialog (the 2D path) or to a bound permission service in the
 * com.htc.packageinstallerforvr package (the 3D path). isShow2D picks the path from whether that
 * package is installed and from a config value read from an optional config service. setActivity
 * must run first: it stores the activity, checks for the package, binds the config service and
 * registers the USB receiver. One request at a time owns the manager through isInProcess,
 * isOnPause and mIsRequestUsbPermission, mostly checked under the PermissionManager.class lock.
 * Results reach callers through PermissionCallback or UsbPermissionCallback.
 */
package com.htc.vr.permission.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.htc.packageinstallerforvr.permission.IPermission;
import com.htc.packageinstallerforvr.permission.IPermissionCallback;
import com.htc.packageinstallerforvr.permission.IUsbPermission;
import com.htc.packageinstallerforvr.permission.IUsbPermissionCallback;
import com.htc.vr.unity.WVRUnityVRActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;
import vive.wave.vr.oem.notification.server.IVRNServiceAgent;
import vive.wave.vr.oem.notification.server.IVRNServiceApi1;
import vive.wave.vr.oem.notification.server.NotificationItem;

public class PermissionManager {
    private static final String TAG = "Java_PermissionManager";
    /**
     * Created lazily by getInstance without locking; the constructor is public, so other instances
     * can also exist.
     */
    private static PermissionManager mInstance = null;
    /**
     * Static, so it is shared by every instance; it is sent to the 3D service as the package that
     * asks, so setPackageName must run before a 3D request.
     */
    private static String mPackageName;

    /**
     * Holds CONNECT_NOT_START, CONNECTING or CONNECTED. The permission and USB connections share
     * it, so only one binding's state is tracked at a time.
     */
    private int connectState = 0;
    /**
     * Private copy of the names asked for; mResultArray is filled in the same order, so index i
     * answers mRequestString[i].
     */
    private String[] mRequestString = null;
    private boolean[] mResultArray = null;

    private IPermission PermissionService = null;
    private IUsbPermission UsbPermissionService = null;

    /**
     * Device in the 3D USB request; the service callback overwrites it with the device it reports.
     */
    private UsbDevice mDevice;

    private final int CONNECT_NOT_START = 0x0;
    private final int CONNECTING = 0x1;
    private final int CONNECTED = 0x2;

    /**
     * Return value of the last bindService to the permission service, from either
     * checkServerConnection or connectPermissionService. requestPermissions3D refuses to run while
     * it is false, so isInitialized is what first sets it.
     */
    private boolean isPermissionServiceExist = false;
    private PermissionCallback mCallback = null;
    private UsbPermissionCallback mUsbCallback = null;

    /**
     * True while a request owns the manager; the completion methods and the 2D paths clear it.
     */
    private boolean isInProcess = false;
    /**
     * Set by onPauseAndReturnFail and cleared by onResume; while set, new requests are skipped.
     */
    private boolean isOnPause = false;

    private final String PermissionManagerPackageName = "com.htc.packageinstallerforvr";
    private final String NotificationServices = "com.htc.vr.singleton.notification.service";
    private final String ConfigServices = "com.htc.vr.intent.action.OEMVRConfigService";
    private final String SHOW_2D_NOTIFY = "show_2d_notify";
    private final String Behavior = "behavior";

    private final int REQUEST_CODE = 1;

    /**
     * Outcome that requestUsbPermissionCompleted reports for mDevice; each 3D USB request resets
     * it to false.
     */
    private boolean mResult;

    /**
     * Built by the 2D request but started only from the notification service's onServiceConnected,
     * once mNSApi1 is available.
     */
    private Thread mWorkThread = null;
    private Thread mInitThread = null;
    private PackageManager mPackageManager = null;
    private Activity mActivity = null;
    private IVRNServiceAgent mNSAgent = null;
    private IVRNServiceApi1 mNSApi1 = null;
    private IVRConfigService mConfigs = null;
    private ServiceConnection mNotificationConnection = null;
    private ServiceConnection mConfigServiceConnection = null;


    private boolean isNotificationServiceExist = false;
    /**
     * Whether the permission package is installed; set once in setActivity and used by isShow2D.
     */
    private boolean isInstallPackage = false;
    /**
     * Config value show_2d_notify, or the default !isInstallPackage when the config can't be read.
     */
    private boolean isShow2DNotify = false;

    /**
     * Milliseconds the 2D worker waits after posting the notification before it opens the system
     * dialog.
     */
    private final int WaitTime = 5000;
    /**
     * Poll interval in milliseconds while waiting for the config database; the USB retry uses 500
     * - 300 = 200 ms.
     */
    private final int INIT_DELAY_TIME = 500;

    private boolean isOEMSerivcesExist = false;
    private boolean mIsOEMServiceReay = false;
    /**
     * Caps both the config database poll and the USB wait for mConfigsReady.
     */
    private final int MAX_INIT_COUNT = 10;

    private final String DATABASE_READY = "database_ready";

    private final String ACTION_USB_PERMISSION = "com.htc.vr.intent.action.usb.permission";
    /**
     * True from the moment requestUsbPermission takes a device until a result is delivered or
     * skipped; while true, new USB requests return at once.
     */
    private final AtomicBoolean mIsRequestUsbPermission = new AtomicBoolean(false);
    private final BroadcastReceiver mUsbReceiver;

    /**
     * Selects which service intent and which ServiceConnection connectPermissionService uses.
     */
    private final int DEFAULT_PERMISSION_TYPE = 1;
    private final int USB_PERMISSION_TYPE = 2;

    /**
     * The device loop stops when its count reaches 2, so only the first device from getDeviceList
     * is ever handled.
     */
    private final int MAX_SUPPORT_OTG_DEVICE = 2;

    public static PermissionManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    /**
     * Builds the USB receiver; setActivity registers it and release unregisters it.
     */
    public PermissionManager() {
        Log.i(TAG, "constructor");

        mResult = false;
        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,"Usb receiver get action" + intent.getAction());
                // The action is the same for all three cases, so each case handles one source:
                // device plug events and the broadcast sent back by requestUsbPermissions2D.
                switch (intent.getAction()) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        Log.d(TAG, "in ACTION_USB_DEVICE_ATTACHED..." + mActivity.getPackageName());
                        // The granted extra is only logged here; the attach itself restarts the
                        // wait-then-request cycle when a USB callback was set earlier.
                        boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        Log.d(TAG, "get permission " + result);
                        if(mUsbCallback != null){
                            mRetryCount = 0;
                            mHandler.post(delayseconds);
                        }
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        Log.d(TAG, "in ACTION_USB_DEVICE_DETACHED");
                        // A detach during a USB request ends it with whatever mResult holds, which
                        // is false unless the service already answered.
                        if (isInProcess == true && mIsRequestUsbPermission.get() == true){
                            requestUsbPermissionCompleted();
                        }
                        break;
                    case ACTION_USB_PERMISSION:
                        Log.d(TAG, "in ACTION_USB_PERMISSION" + mActivity.getPackageName());
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Rather than reading the broadcast's grant extra, it asks UsbManager
                        // again; a missing device gives false.
                        Boolean permissionResult = usbDevice != null && isUsbPermissionGranted(usbDevice);
                        // Locks the receiver object, not the PermissionManager.class lock the
                        // other paths use.
                        synchronized (this) {
                            if (mUsbCallback != null){
                                mUsbCallback.onRequestCompletedwithObject(new UsbGrantedResult(usbDevice, permissionResult));
                            } else {
                                Log.d(TAG, "Usb Callback is null");
                            }
                            mIsRequestUsbPermission.set(false);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Binder callback given to the permission service; it is called on a binder thread, hence the
     * class lock.
     */
    private IPermissionCallback cb = new IPermissionCallback.Stub() {

        @Override
        public void updatePermissionResult(String[] permission, int[] result)
                throws RemoteException {
            synchronized (PermissionManager.class) {
                Log.d(TAG, "callback permission count = " + permission.length
                        + " result count = " + result.length);
                // Results are dropped when no request is pending, for example after a pause
                // already reported failure.
                if (isInProcess == true) {
                    mResultArray = new boolean[result.length];
                    for (int i = 0; i < result.length; i++) {
                        Log.i(TAG, "Permission[" + i + "] = " + permission[i]
                                + " result[" + i + "] = " + result[i]);
                        // Only PERMISSION_GRANTED (0) becomes true; results {0, -1} become {true,
                        // false}.
                        mResultArray[i] = (result[i] == PackageManager.PERMISSION_GRANTED);
                    }

                    requestPermissionCompleted();
                }
            }
        }

        // Only logs; results come through updatePermissionResult.
        @Override
        public void onRequestPermissionsResult(int requestCode,
                String[] permissions, int[] grantResults) {
            Log.d(TAG, "onRequestPermissionResult");
        }
    };


    public void setPackageName(String pkg) {
        mPackageName = pkg;
        Log.d(TAG, "Package name = " + mPackageName);
    }

    /**
     * In 3D mode, pausing ends a pending request as a failure, because the request would otherwise
     * hold the manager. In 2D mode only the flag is set and a pending request is left to finish.
     */
    public void onPauseAndReturnFail() {
        Log.i(TAG, "onPause");

        if (!isShow2D()) {
            synchronized (PermissionManager.class) {
                isOnPause = true;
                // A pending permission request gets an all-false answer; three names give {false,
                // false, false}.
                if (isInProcess == true && !mIsRequestUsbPermission.get()) { // in requesting state, just return fail back
                    Log.i(TAG, "onPause and request still in process");
                    if (mRequestString != null) {
                        mResultArray = new boolean[mRequestString.length];
                        for (int i = 0; i < mRequestString.length; i++) {
                            Log.i(TAG, "Permission[" + i + "] = "
                                    + mRequestString[i] + " result[" + i
                                    + "] = " + mResultArray[i]);
                            mResultArray[i] = false;
                        }
                        requestPermissionCompleted();
                    }
                }
                else if (isInProcess == true && mIsRequestUsbPermission.get()) {
                    Log.i(TAG, "onPause and requestUsb still in process");
                    requestUsbPermissionCompleted();
                }
            }
        }else{
            isOnPause = true;
        }
    }

    /**
     * Also clears the USB flag, so a USB request cut short by a pause doesn't block later ones.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        synchronized (PermissionManager.class) {
            isOnPause = false;
            mIsRequestUsbPermission.set(false);
        }
    }

    /**
     * Probe only: it unbinds as soon as it connects, since the service is judged present by
     * bindService's return value.
     */
    private ServiceConnection checkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "PermissionService is exist");
            try {
                mActivity.unbindService(checkConnection);
            } catch (Exception e) {
                Log.d(TAG, "unbindService fail: checkConnection");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "checkConnection onServiceDisconnected");
        }
    };

    /**
     * On connect it sends the pending request at once; requestPermissionCompleted unbinds it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PermissionService = IPermission.Stub.asInterface(service);
            connectState = CONNECTED;
            Log.d(TAG, "PermissionService connected, connectState = " + connectState);

            // With a null interface requestPermission sends nothing, so the request stays pending
            // until a pause or a result ends it.
            if (PermissionService == null) {
                Log.d(TAG, "PermissionService is null");
            }
            requestPermission();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PermissionService = null;
            connectState = CONNECT_NOT_START;
            Log.d(TAG, "onServiceDisconnected, connectState = " + connectState);
        }
    };

    /**
     * Same pattern for the USB service: connecting sends the stored device, and
     * requestUsbPermissionCompleted unbinds.
     */
    private ServiceConnection mUsbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UsbPermissionService = IUsbPermission.Stub.asInterface(service);
            connectState = CONNECTED;
            Log.d(TAG, "UsbPermissionService connected, connectState = " + connectState);

            if (UsbPermissionService == null) {
                Log.d(TAG, "PermissionService is null");
            }
            requestUsbPermissionService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            UsbPermissionService = null;
            connectState = CONNECT_NOT_START;
            Log.d(TAG, "onServiceDisconnected, connectState = " + connectState);
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE. A true return only means the bind was accepted; the request
     * itself is sent later from onServiceConnected. Callers read isPermissionServiceExist right
     * after to detect failure.
     */
    private void connectPermissionService(int type) {
        Log.i(TAG, "start to bind PermissionService ");

        connectState = CONNECT_NOT_START;

        if (mActivity == null) {
            Log.i(TAG, "mActivity is null ");
            return;
        }
        Intent intent;
        try {
            // Set before the bind, so a connection that arrives during bindService still finds the
            // state moved on.
            connectState = CONNECTING;
            switch (type){
                case DEFAULT_PERMISSION_TYPE:
                    intent = new Intent(PermissionManagerPackageName + ".permission.PermissionService");
                    intent.setPackage(PermissionManagerPackageName);
                    isPermissionServiceExist = mActivity.bindService(intent, mConnection,
                            Context.BIND_AUTO_CREATE);
                    break;
                case USB_PERMISSION_TYPE:
                    intent = new Intent(PermissionManagerPackageName + ".permission.UsbPermissionService");
                    intent.setPackage(PermissionManagerPackageName);
                    isPermissionServiceExist = mActivity.bindService(intent, mUsbConnection,
                            Context.BIND_AUTO_CREATE);
                    break;
            }
        } catch (SecurityException ex) {
            isPermissionServiceExist = false;
            connectState = CONNECT_NOT_START;
            Log.e(TAG, "bind PermissionService fail due to SecurityException, connectState = "
                    + connectState);
        }

        if (!isPermissionServiceExist) {
            connectState = CONNECT_NOT_START;
            Log.e(TAG, "bind PermissionService fail, connectState = "
                    + connectState);
            // Only the default connection is unbound after a refused bind; unbinding a connection
            // that isn't bound throws, which is caught.
            if (type == DEFAULT_PERMISSION_TYPE){
                try {
                    mActivity.unbindService(mConnection);
                } catch (Exception e) {
                    Log.d(TAG, "unbindService fail: mConnection");
                }
            }
        }
    }

    /**
     * Sends only once connected; a RemoteException is only logged.
     */
    private void requestPermission() {
        if (connectState == CONNECTED && PermissionService != null) {
            try {
                PermissionService.requestPermissionsWithPackage(mPackageName, mRequestString, cb);
            } catch (RemoteException ex) {
                Log.e(TAG, "remote exception when call requestPermission");
            }
        }
    }

    private void requestUsbPermissionService() {
        Log.d(TAG, "call requestUsbPermissionService ");
        if (connectState == CONNECTED && UsbPermissionService != null){
            try {
                UsbPermissionService.requestUsbPermission(mDevice,mIUsbCallback);
            }catch (RemoteException ex) {
                    Log.e(TAG, "remote exception when call requestPermission");
            }
        }
    }

    /**
     * Checks its preconditions under the class lock and returns without calling back when the
     * service is unknown, the activity is pausing, or another request is running. The names are
     * copied, so later changes to the caller's array don't affect the request.
     */
    private void requestPermissions3D(String[] permissions, PermissionCallback cb2) {
        Log.d(TAG, "call requsetPermission3D");

        if(cb2 == null){
            Log.w(TAG, "[WARNING] unity callback is null.");
        }

        synchronized (PermissionManager.class) {
            if (isPermissionServiceExist == false) {
                Log.e(TAG, "[SKIP] Permission Service is not initialized.");
                return;
            }

            if (isOnPause) {
                Log.e(TAG, "[SKIP] Activity is going to onPause.");
                return;
            }

            if (isInProcess == true) {
                Log.e(TAG, "[SKIP] Permission Manager is requesting.");
                return;
            }

            isInProcess = true;

            final int count = permissions.length;
            mRequestString = new String[count];
            mCallback = cb2;

            for (int i = 0; i < count; i++){
                mRequestString[i] = permissions[i];
            }

            Log.i(TAG, "requestPermissions, length = " + mRequestString.length);
            Log.d(TAG, "PermissionManager is occupied by " + mPackageName);
        }

        // Binding happens outside the lock; the answer arrives through mConnection and cb.
        connectPermissionService(DEFAULT_PERMISSION_TYPE);

        // A refused bind answers every name with false right away, using the same completion path
        // as a real result.
        if (isPermissionServiceExist == false) {
            Log.i(TAG, "bind service fail, return fail result.");
            if (mRequestString != null) {
                mResultArray = new boolean[mRequestString.length];
                for (int i = 0; i < mRequestString.length; i++) {
                    mResultArray[i] = false;
                    Log.i(TAG, "Permission[" + i + "] = "
                            + mRequestString[i] + " result[" + i
                            + "] = " + mResultArray[i]);
                }
                requestPermissionCompleted();
            }
        }
    }

    /**
     * Uses the activity's own grant state, so setActivity must have run.
     */
    public boolean isPermissionGranted(String permission) {
        Log.d(TAG, "call isPermissionGranted");
        return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldGrantPermission(String permission){
        Log.d(TAG, "call shouldGrantPermission");
        return mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True exactly when requests take the 3D path.
     */
    public boolean showDialogOnVRScene(){
        Log.d(TAG, "call showDialogOnVRScene return value = " + !isShow2D());
        return !isShow2D();
    }


    /**
     * Ready means an activity is set, no request is running and the activity isn't pausing. In 2D
     * mode that is enough. In 3D mode it probes the service with checkServerConnection until a
     * bind succeeds; once isPermissionServiceExist is true it isn't probed again.
     */
    public boolean isInitialized() {
        if (mActivity == null) {
            Log.i(TAG, "mActivity is null, isInitialized return false");
            return false;
        }

        if (isInProcess == true) {
            return false;
        }
        if (isOnPause ) {
            return false;
        }

        if (isShow2D() == false) {
            if (isPermissionServiceExist == false) {
                checkServerConnection();
                return isPermissionServiceExist;
            }
        } else {
            return true;
        }

        return true;
    }

    /**
     * Reached from the service callback and from the pause path, both under the class lock, and
     * from the bind-failure path in requestPermissions3D. The callback gets the names and answers
     * as parallel arrays. Unbinding when not bound throws, which is caught. isInProcess is cleared
     * last, which frees the manager.
     */
    private void requestPermissionCompleted() {
        Log.d(TAG, "requestPermissionCompleted");
        if (mCallback != null) {
            Log.d(TAG, "requestPermissionCompleted with object");
            mCallback.onRequestCompletedwithObject(new GrantedResult(mRequestString,
                    mResultArray));
        }
        connectState = CONNECT_NOT_START;
        try {
            mActivity.unbindService(mConnection);
        } catch (Exception e) {
            Log.d(TAG, "unbindService fail: mConnection");
        }
        isInProcess = false;
    }

    /**
     * Number of 200 ms waits done so far for mConfigsReady.
     */
    private int mRetryCount = 0;
    /**
     * Bound to the main looper, so delayseconds and the requestUsbPermission it calls run on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Waits for the config service to finish, at most 10 retries 200 ms apart (about 2 s). After
     * that it requests USB permission anyway, so isShow2D uses whatever config was loaded.
     */
    private Runnable delayseconds = new Runnable() {
        @Override
        public void run() {
            if(!mConfigsReady.get() && mRetryCount < MAX_INIT_COUNT){
                Log.d(TAG, "Retry to wait configs ready. counnt=" + mRetryCount);
                ++mRetryCount;
                mHandler.postDelayed(delayseconds,INIT_DELAY_TIME - 300);
            }else{
                requestUsbPermission();
                mRetryCount = 0;
            }
        }
    };

    /**
     * Turns the notification service's action into an explicit intent. On connect it gets API
     * version 1 using the key "package/activity class" and starts the 2D worker.
     */
    private void connectNotificationService() {
        Intent intent = new Intent();
        intent.setAction(NotificationServices);
        Intent eintent = createExplicitFromImplicitIntent(mActivity, intent);
        mNotificationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected: ComponentName = " + name);
                mNSAgent = IVRNServiceAgent.Stub.asInterface(service);
                try {
                    IBinder binder = mNSAgent.getApi(mActivity.getPackageName() + "/" + mActivity.getClass().getName(), 1);
                    mNSApi1 = IVRNServiceApi1.Stub.asInterface(binder);
                    if (mWorkThread != null)
                        mWorkThread.start();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed API lookup frees the manager so later requests aren't blocked.
                    isInProcess = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mNSApi1 = null;
                mNSAgent = null;
            }
        };

        // A null intent means the action resolved to no service or to several, so the 2D path asks
        // without a notification.
        if (eintent != null) {
            isNotificationServiceExist = mActivity.bindService(eintent, mNotificationConnection, Context.BIND_AUTO_CREATE);
        } else {
            isNotificationServiceExist = false;
        }
    }

    /**
     * Without config, 2D is used exactly when the permission package is absent.
     */
    private void setIsShow2DNotifyByDefault() {
        Log.d(TAG, "call setIsShow2DNotifyByDefault");
        isShow2DNotify = !isInstallPackage;
    }

    /**
     * Expects the config value "PermissionMgr_property" to be JSON like
     * {"behavior":{"show_2d_notify":true}}. A missing value, a missing key or a parse error falls
     * back to the default.
     */
    private void initIsShow2DNotify() {
        Log.d(TAG, "call initIShow2DNotify");
        if (mConfigs == null) {
            Log.d(TAG, "call initIShow2DNotify and mConfigs is null");
            setIsShow2DNotifyByDefault();
            return;
        }
        try {
            String json = mConfigs.getConfigValue("PermissionMgr_property");
            Log.d(TAG, "onConfigsConnected: json data = " + json);
            if (json == null) {
                setIsShow2DNotifyByDefault();
            } else {
                JSONObject jobjs = new JSONObject(json);
                if (jobjs.has(Behavior)) {
                    JSONObject jobjb = jobjs.getJSONObject(Behavior);
                    if (jobjb.has(SHOW_2D_NOTIFY)) {
                        isShow2DNotify = jobjb.getBoolean(SHOW_2D_NOTIFY);
                    } else {
                        isShow2DNotify = !isInstallPackage;
                    }
                } else {
                    setIsShow2DNotifyByDefault();
                }
            }
        } catch (Exception e) {
            setIsShow2DNotifyByDefault();
            e.printStackTrace();
        }
    }

    /**
     * On connect, a null database_ready value means there is nothing to wait for, so config is
     * read at once. Otherwise a thread polls until the database reports ready. Every branch sets
     * mConfigsReady, so waiting USB requests always end.
     */
    private void connectConfigService() {
        Intent intent = new Intent();
        intent.setAction(ConfigServices);
        Intent eintent = createExplicitFromImplicitIntent(mActivity, intent);
        mConfigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    mConfigs = IVRConfigService.Stub.asInterface(service);
                    String databaseStatus = mConfigs.getConfigValue(DATABASE_READY);
                    if (databaseStatus == null) {
                        initIsShow2DNotify();
                        mConfigsReady.set(true);
                        mActivity.unbindService(mConfigServiceConnection);
                    }else {
                        mInitThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int count = 0;
                                    // Boolean.parseBoolean is true only for "true" in any case.
                                    // Each not-ready check sleeps 500 ms; with count going 0 to
                                    // 10, the eleventh check gives up and uses the default, after
                                    // about 5 s. Both continue statements skip the sleep and leave
                                    // the loop.
                                    while (!mIsOEMServiceReay) {
                                        mIsOEMServiceReay = Boolean.parseBoolean(mConfigs
                                                .getConfigValue(DATABASE_READY));
                                        if (mIsOEMServiceReay) {
                                            Log.d(TAG, "OEM database is ready :" + mConfigs.getConfigValue(DATABASE_READY));
                                            initIsShow2DNotify();
                                            continue;
                                        } else {
                                            if (count >= MAX_INIT_COUNT){
                                                Log.d(TAG, "OEM database is not ready, try max times");
                                                isShow2DNotify = !isInstallPackage;
                                                mIsOEMServiceReay = true;
                                                continue;
                                            }
                                            Log.d(TAG, "OEM database is not ready :" + mConfigs.getConfigValue(DATABASE_READY));
                                            ++count;
                                        }
                                        Thread.sleep(INIT_DELAY_TIME);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Set even if the poll threw, so delayseconds stops waiting.
                                mConfigsReady.set(true);
                                try {
                                    if (mConfigServiceConnection == null) {
                                        return;
                                    }
                                    mActivity.unbindService(mConfigServiceConnection);
                                } catch (Exception e) {
                                    Log.w(TAG, "Unbind config service fail");
                                }
                            }
                        });
                        mInitThread.start();
                    }
                } catch (Exception e) {
                    setIsShow2DNotifyByDefault();
                    mConfigsReady.set(true);
                    mConfigs = null;
                    if (mConfigServiceConnection != null) {
                        mActivity.unbindService(mConfigServiceConnection);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onbind configs service");
                mConfigs = null;
                if (mConfigServiceConnection == null) {
                    return;
                }
                mActivity.unbindService(mConfigServiceConnection);
            }
        };

        if (eintent != null) {
            isOEMSerivcesExist = mActivity.bindService(eintent, mConfigServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            isOEMSerivcesExist = false;
        }
    }

    /**
     * Only an action matched by exactly one service becomes explicit; zero or several matches
     * return null, which callers treat as the service being absent.
     */
    private static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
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

    /**
     * Scans every installed application for the permission package's name.
     */
    private boolean isInstallPermissionsManagerPackage() {
        if (mPackageManager == null) {
            Log.e(TAG, "Can not find main activity");
        }
        List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(PermissionManagerPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result is read at each request, so a config value that arrives later changes the path
     * taken by later requests.
     */
    public boolean isShow2D() {

        // With config available, 3D is chosen only when the package is installed and
        // show_2d_notify is false; installed with false gives false, every other case gives true.
        if (isOEMSerivcesExist)
        {
            if (isInstallPackage && isShow2DNotify) {
                return true;
            } else if (isInstallPackage && !isShow2DNotify) {
                return false;
            } else if (!isInstallPackage && isShow2DNotify) {
                return true;
            } else if (!isInstallPackage && !isShow2DNotify) {
                return true;
            }
        }else{
            Log.d(TAG, "OEMServices is not exist");
            // Without the config service, 2D is used exactly when the package is absent.
            return (!isInstallPackage);
        }

        return true;
    }

    /**
     * Probes whether the permission service can be bound; checkConnection unbinds itself once
     * connected.
     */
    private void checkServerConnection() {
        if (mActivity != null) {
            Intent intent = new Intent(PermissionManagerPackageName + ".permission.PermissionService");
            intent.setPackage(PermissionManagerPackageName);
            try {
                isPermissionServiceExist = mActivity.bindService(intent, checkConnection,
                        Context.BIND_AUTO_CREATE);
            } catch (SecurityException ex) {
                isPermissionServiceExist = false;
            }

            if (!isPermissionServiceExist) {
                Log.e(TAG, "checkServerConnection fail, PermissionService might haven't been installed");
                try {
                    mActivity.unbindService(checkConnection);
                } catch (Exception e) {
                    Log.d(TAG, "unbindService fail: checkConnection");
                }
            }
        }
    }

    /**
     * Activity.requestPermissions returns at once and the answer goes to the activity's
     * onRequestPermissionsResult, not to the manager. isInProcess is therefore cleared right away,
     * and the notification service is released.
     */
    private void requestPermissions2D(final String[] requestPermissions) {
        mActivity.requestPermissions(requestPermissions, REQUEST_CODE);
        isInProcess = false;
        try {
            if (mNotificationConnection != null && isNotificationServiceExist) {
                mActivity.unbindService(mNotificationConnection);
                mNotificationConnection = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "unbindService fail: mNotificationConnection");
        }
    }

    /**
     * 2D request: marks the manager busy, hands the callback to the activity, then posts a
     * notification and waits before opening the system dialog.
     */
    private void requestPermissions2D(final String[] requestPermissions, PermissionCallback cb2) {
        Log.d(TAG, "call requestPermission2D");
        synchronized (PermissionManager.class) {

            if (isOnPause) {
                Log.e(TAG, "[SKIP] Activity is going to onPause.");
                return;
            }

            if (isInProcess == true) {
                Log.e(TAG, "[SKIP] Permission Manager is requesting.");
                return;
            }
            isInProcess = true;
            // Android answers the activity, which hands the result to its permission callback.
            if (cb2 != null && mActivity instanceof WVRUnityVRActivity) {
                ((WVRUnityVRActivity) mActivity).setRequestPermissionCallback(cb2);
            }
        }
        // If the notification service can't be bound, the dialog opens at once without a
        // notification.
        connectNotificationService();
        if (isNotificationServiceExist == false) {
            requestPermissions2D(requestPermissions);
            return;
        }
        // Runs only after onServiceConnected starts it. It adds the app to the notification
        // service's white list, posts an item built from resource strings, waits WaitTime and then
        // asks.
        mWorkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mNSApi1.setWhiteName(mActivity.getPackageName(), true);
                    NotificationItem item = new NotificationItem(mActivity.getResources().getString(R.string.notify_key), mActivity.getResources().getString(R.string.notify_title),
                            mActivity.getResources().getString(R.string.notify_content), 1, mActivity.getPackageName(), 0);
                    mNSApi1.postNotification(item);
                    Thread.sleep(WaitTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    isInProcess = false;
                    try {
                        mActivity.unbindService(mNotificationConnection);
                    } catch (Exception ex) {
                        Log.d(TAG, "unbindService fail: mNotificationConnection");
                    }
                    mWorkThread.interrupt();
                    return;
                }
                requestPermissions2D(requestPermissions);
            }
        });
    }

    /**
     * Entry point for permission names; the 2D or 3D path is picked from isShow2D at the time of
     * the call.
     */
    public void requestPermissions(String[] permissions, PermissionCallback cb2) {
        if (isShow2D()) {
            requestPermissions2D(permissions,cb2);
        } else {
            requestPermissions3D(permissions, cb2);
        }
    }

    /**
     * Must run before any other call, since most methods use mActivity and isInstallPackage. The
     * receiver is registered with this activity, so release must run against the same one.
     */
    public void setActivity(Activity act) {
        Log.d(TAG, "call setActivity");

        mPackageManager = act.getPackageManager();
        mActivity = act;
        isInstallPackage = isInstallPermissionsManagerPackage();

        connectConfigService();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        mActivity.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Reports mDevice and mResult, unbinds the USB service and clears both busy flags, so the next
     * USB request can start.
     */
    private void requestUsbPermissionCompleted() {
        Log.d(TAG, "requestUsbPermissionCompleted");
        // Report the usb permission result to the callback
        if (mUsbCallback != null) {
            Log.d(TAG, "requestPermissionCompleted with object");
            mUsbCallback.onRequestCompletedwithObject(new UsbGrantedResult(mDevice, mResult));
        }

        connectState = CONNECT_NOT_START;
        try {
            mActivity.unbindService(mUsbConnection);
        } catch (Exception e) {
            Log.d(TAG, "unbindService fail: mUsbConnection");
        }
        isInProcess = false;
        mIsRequestUsbPermission.set(false);
    }

    // A usb request that is not made fails at once and lets later requests through.
    private void requestUsbPermissionSkipped(UsbDevice device, UsbPermissionCallback cb2) {
        mIsRequestUsbPermission.set(false);
        if (cb2 != null) {
            cb2.onRequestCompletedwithObject(new UsbGrantedResult(device, false));
        }
    }

    /**
     * Asks UsbManager directly, so a grant made outside this class also counts.
     */
    private boolean isUsbPermissionGranted(UsbDevice device) {
        Log.d(TAG, "call isUsbPermissionGranted");
        final UsbManager usbManager = (UsbManager) mActivity.getSystemService(mActivity.USB_SERVICE);
        if (usbManager.hasPermission(device)){
            return true;
        }

        return false;
    }

    /**
     * Set only by the config connection paths and never set back to false, so once it is true,
     * later USB requests run without waiting.
     */
    private AtomicBoolean mConfigsReady = new AtomicBoolean(false);
    /**
     * Stores the callback and starts the config wait; the request itself runs later on the main
     * thread.
     */
    public void requestUsbPermission(UsbPermissionCallback cb) {
        Log.d(TAG, "call requestUsbPermission(cb)");
        if (mActivity == null) {
            Log.w(TAG,"Activity is null");
            return;
        }

        mUsbCallback = cb;
        mRetryCount = 0;
        mHandler.post(delayseconds);
    }

    /**
     * Handles only the first enumerated device: with two devices, count 1 handles the first and
     * count 2 clears the flag and stops. A device that already has permission is reported true at
     * once. An empty device list just clears the flag.
     */
    private synchronized void requestUsbPermission() {
        Log.d(TAG, "requestUsbPermission empty parameter");

        if (mUsbCallback == null) {
            Log.w(TAG,"Callback can not be null");
            return;
        }

        if (mIsRequestUsbPermission.get() == true) {
            Log.d(TAG, "In process to request usb permission."
                    + mIsRequestUsbPermission);
            return;
        }
        mIsRequestUsbPermission.set(true);
        // getDeviceList returns the devices attached right now.
        UsbManager manager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        int count = 0;

        while (iterator.hasNext()) {
            ++count;
            UsbDevice device = iterator.next();
            Log.d(TAG, "Production Name" + device.getProductName() + ", Has permission =" + manager.hasPermission(device));
            if (count >= MAX_SUPPORT_OTG_DEVICE){
                mIsRequestUsbPermission.set(false);
                Log.w(TAG, "Only support one device in same time. count=" + count);
                break;
            }

            if (!manager.hasPermission(device)){
                if (isShow2D()) {
                    requestUsbPermissions2D(device, mUsbCallback);
                } else {
                    requestUsbPermissions3D(device, mUsbCallback);
                }
            } else {
                //For update result to callback
                Log.d(TAG, "When request usb permission, the permission is grant");
                if (mUsbCallback != null) {
                    mUsbCallback.onRequestCompletedwithObject(new UsbGrantedResult(device, true));
                }
                mIsRequestUsbPermission.set(false);
                break;
            }
        }

        if (deviceList.size() == 0){
            mIsRequestUsbPermission.set(false);
        }

        Log.d(TAG, "Leave requestUSBPermissions device list size =" + deviceList.size());
    }

    /**
     * Opens the system USB dialog. Its answer comes back as the ACTION_USB_PERMISSION broadcast to
     * mUsbReceiver, so both busy flags are cleared right after the call.
     */
    private void requestUsbPermissions2D(final UsbDevice device, final UsbPermissionCallback usbCallback) {
        Log.d(TAG, "call requestUsbPermission2D");
        if (mActivity == null) {
            Log.w(TAG,"Activity is null");
            return;
        }
        synchronized (PermissionManager.class) {

            if (isOnPause) {
                Log.e(TAG, "[SKIP] Activity is going to onPause.");
                requestUsbPermissionSkipped(device, usbCallback);
                return;
            }

            if (isInProcess == true) {
                Log.e(TAG, "[SKIP] Permission Manager is requesting.");
                return;
            }
            isInProcess = true;
        }

        UsbManager manager = (UsbManager) mActivity.getSystemService(mActivity.USB_SERVICE);
        mUsbCallback = usbCallback;
        // Request code 0 and flags 0; the receiver reads the device from the broadcast's
        // EXTRA_DEVICE.
        manager.requestPermission(device, PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0));
        isInProcess = false;
        mIsRequestUsbPermission.set(false);
    }

    /**
     * Same flow as the 3D permission path. When the service is unknown or the activity is pausing,
     * it reports false through requestUsbPermissionSkipped; when another request is running, it
     * returns silently.
     */
    private void requestUsbPermissions3D(UsbDevice device, UsbPermissionCallback cb2) {
        Log.d(TAG, "call requsetUsbPermission3D");

        if(cb2 == null){
            Log.w(TAG, "[WARNING] unity callback is null.");
        }

        synchronized (PermissionManager.class) {
            if (isPermissionServiceExist == false) {
                Log.e(TAG, "[SKIP] Permission Service is not initialized.");
                requestUsbPermissionSkipped(device, cb2);
                return;
            }

            if (isOnPause) {
                Log.e(TAG, "[SKIP] Activity is going to onPause.");
                requestUsbPermissionSkipped(device, cb2);
                return;
            }

            if (isInProcess == true) {
                Log.e(TAG, "[SKIP] Permission Manager is requesting.");
                return;
            }

            isInProcess = true;

            mDevice = device;
            mResult = false;
            mUsbCallback = cb2;

            Log.d(TAG, "PermissionManager is occupied by " + mPackageName);
        }

        // The stored device is sent from mUsbConnection's onServiceConnected.
        connectPermissionService(USB_PERMISSION_TYPE);

        // A refused bind reports false for the device at once and frees both flags.
        if (isPermissionServiceExist == false) {
            Log.i(TAG, "bind service fail, return fail result.");
            mResult = false;
            mDevice = device;
            requestUsbPermissionCompleted();
        }
    }

    /**
     * The service reports the device and the result; both replace the stored values before
     * completion reports them.
     */
    private IUsbPermissionCallback mIUsbCallback = new IUsbPermissionCallback.Stub() {
        @Override
        public void updatePermissionResult(UsbDevice device, boolean result) {
            Log.d(TAG, "updatePermissionResult");
            Log.d(TAG, "usb updatePermissionResult device = " + device);
            Log.d(TAG, "usb updatePermissionResult resut = " + result);
            mDevice = device;
            mResult = result;
            requestUsbPermissionCompleted();
        }
    };

    /**
     * Unregisters only the USB receiver; a second call throws inside the try and is caught.
     */
    public void release() {
        Log.d(TAG, "call release");
        if (mUsbReceiver != null && mActivity != null) {
            try {
                mActivity.unregisterReceiver(mUsbReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
