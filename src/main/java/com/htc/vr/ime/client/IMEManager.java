/*
 * Connects an app to an IME manager service and, through it, to the currently selected IME
 * service, then relays keyboard calls and input results between the app and that service. onCreate
 * schedules a main-thread runnable that binds the manager. managerConnection then fetches the
 * manager API, registers imeManagerClientCB and calls connectIMEService, which fetches the IME
 * service API and registers imeClientCB. Two state fields gate the public calls:
 * managerConnectState for manager queries and connectState for keyboard calls. Death recipients
 * and the onSwitchIME callback rebuild the chain when either remote side dies or the current IME
 * changes. Input results arrive on imeClientCB and are passed to the stored IMECallback.
 */
package com.htc.vr.ime.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.ime.manager.IIMEManagerAPi1;
import com.htc.vr.ime.manager.IIMEManagerAgent;
import com.htc.vr.ime.manager.IIMEManagerCallbackApi1;
import com.htc.vr.ime.manager.IMEServiceItem;
import com.htc.vr.ime.server.IIMESCallbackApi1;
import com.htc.vr.ime.server.IIMEServiceAgent;
import com.htc.vr.ime.server.IIMEServiceApi1;
import com.htc.vr.ime.server.IMEParameter;
import com.htc.vr.ime.server.IMEServiceSetting;

public class IMEManager  {
    
    private static final String TAG = "Java_IMEManager";
    /**
     * Connection states shared by connectState and managerConnectState. CONNECTING is only ever
     * assigned to managerConnectState, after bindService reports success.
     */
    private final int CONNECT_NOT_START = 0;
    private final int CONNECTING = 1;
    private final int CONNECTED = 2;
    /**
     * State of the IME service proxy. It becomes CONNECTED only in connectIMEService once a
     * non-null proxy is obtained, and keyboard calls return early unless it is CONNECTED.
     */
    private int connectState = CONNECT_NOT_START;
    /**
     * State of the manager binding. It moves to CONNECTING after a successful bindService and to
     * CONNECTED in onServiceConnected once the manager API proxy exists; getAllIMEService and the
     * other manager calls require CONNECTED.
     */
    private int managerConnectState = CONNECT_NOT_START;

    /**
     * Static and shared by every instance. connectIIMEManager and disconnectIMEManager return
     * early while it is null, so setContext has to run before onCreate schedules the first bind.
     */
    private static Context mContext = null;
    private static IMEManager mInstance = null;
    private static IMEServiceItem mIMEServiceItem = null;
    /**
     * Last input result, written by imeClientCB and read by requestIMECompleted. mErrorCode also
     * takes the return value of showKeyboard.
     */
    private String mInputContent = null;
    private int mId = 0;
    private int mErrorCode = 0;

    private IIMEServiceApi1 IMEService = null;
    private IIMEManagerAPi1 IIMEManager = null;
    /**
     * Agent for the bound manager binder. connectIMEService asks it for the current IME token, and
     * a dead IME service is only reconnected while this is non-null.
     */
    private IIMEManagerAgent mIMEManagerAgaent = null;
    private final int BIND_TYPE_IMEMANAGER = 0;
    private final int BIND_TYPE_IMESERVICE = 1;
    private ServerConnDeathRecipient mManagerDeathRecipient = null;
    private ServerConnDeathRecipient mIMEServiceDeathRecipient = null;
    /**
     * Holds the result of bindService. While it is false, the retry runnable stops and onDestroy
     * skips unbinding.
     */
    private boolean isIMEManagerExist = false;
    /**
     * True while this instance has the keyboard shown. It is set before the remote show call and
     * cleared on hide, submit, service error, finish and service death; getKeyboardState uses it
     * to tell this client's keyboard apart from another client's.
     */
    private boolean mShowOnVRScene = false;
    /**
     * Submitted input is forwarded to mCallback only while this is true; showKeyboard and
     * restoreShowKeyboard set it.
     */
    private boolean isInProcess = false;
    private boolean isOnPause = false;
    /**
     * Saved by showKeyboard so that restoreShowKeyboard can show the same keyboard again with the
     * same callback.
     */
    private IMEParameter mParameter = null;
    private IMECallback mCallback = null;

    /** Get the Singleton Instance */
    public static IMEManager getInstance(){
        // Lazily creates one shared instance on first use. The constructor is public, so callers
        // can still create separate instances.
        if(mInstance == null){
            mInstance = new IMEManager();
        }
        return mInstance;
    }

    public IMEManager(){
        Log.i(TAG, "constructor version 1");
    }

    public void setContext(Context context){
        mContext = context;
    }

    public void onPauseAndReturnFail(){
        Log.i(TAG, "onPause");
        synchronized (IMEManager.class) {
            isOnPause = true;
        }
    }

    public void onDestroy(){
        Log.i(TAG, "onDestroy");
        // Drops any pending retry so the runnable cannot bind the manager again after destruction.
        handler.removeCallbacks(requestIMERunnable);
        // Unlinking first means a later death of the manager process does not trigger binderDied's
        // rebind for a destroyed client.
        if(mManagerDeathRecipient != null && mManagerDeathRecipient.mBinder != null){
            mManagerDeathRecipient.mBinder.unlinkToDeath(mManagerDeathRecipient, 0);
            mManagerDeathRecipient = null;
        }
        if(isIMEManagerExist){
            disconnectIMEManager();
        }
    }

    public void onResume(){
        synchronized (IMEManager.class) {
            isOnPause = false;
        }
    }

    public void restoreShowKeyboard(){
        Log.d(TAG, "restoreShowKeyboard()");
        // The return value is discarded, so mErrorCode keeps its previous value. Both flags are
        // set even when the service is not connected and nothing was shown.
        showKeyboardDefault(mParameter, mCallback);
        isInProcess = true;
        mShowOnVRScene = true;
    }

    private void connectIIMEManager(){
        Log.d(TAG, "start to bind IIMEManager connectIIMEManager()");
        // Resets first, so every early return below leaves the manager state at CONNECT_NOT_START.
        managerConnectState = CONNECT_NOT_START;
        if(mContext == null){
            Log.i(TAG, "mContext is null ");
            return;
        }

        Intent intent = IMEServiceSetting.getManagerServiceIntent(mContext);

        if(intent == null){
            Log.e(TAG, "connectIIMEManager fail, IIMEManager might haven't been installed");
            isIMEManagerExist = false;
            return;
        }
        try{
            // With BIND_AUTO_CREATE the service is started if needed. A true result only means the
            // bind is pending; the connection itself arrives later in
            // managerConnection.onServiceConnected.
            isIMEManagerExist = mContext.bindService(intent, managerConnection, Context.BIND_AUTO_CREATE);
        }catch(SecurityException e){
            isIMEManagerExist = false;
            managerConnectState = CONNECT_NOT_START;
            Log.e(TAG, "bind IIMEManager fail due to SecurityException");
        }

        if(isIMEManagerExist){
            managerConnectState = CONNECTING;
        }else{
            Log.e(TAG, "bind IIMEManager fail");
            try{
                    // Android expects unbindService even after a failed bindService. If no
                    // connection was registered, the exception this throws is logged and ignored.
                    mContext.unbindService(managerConnection);
            }catch(Exception e){
                    Log.e(TAG, e.toString());
            }
        }
    }

    private void disconnectIMEManager(){
        Log.i(TAG, "start to unbind IMEManager ");
        if(mContext == null){
            Log.i(TAG, "mContext is null ");
            return;
        }
        try{
            // Exceptions are swallowed so that the state reset below always runs. IMEService is
            // cleared along with the manager because it was obtained through the manager.
            mContext.unbindService(managerConnection);
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
        managerConnectState = CONNECT_NOT_START;
        isIMEManagerExist = false;
        IIMEManager = null;

        try{
            // The callback is removed while the proxy still exists. If that remote call throws,
            // the proxy is dropped all the same.
            if(IMEService != null)
                IMEService.delCallback(imeClientCB);
        }catch(RemoteException e){
            Log.e(TAG, e.toString());
        }
        IMEService = null;
        connectState = CONNECT_NOT_START;
    }

    // Retries every 500 ms while the IME manager is bound but not yet connected.
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable requestIMERunnable = new Runnable(){
        public void run(){
            // On the first pass nothing is bound, so the bind is started here. Once bindService
            // has succeeded, isIMEManagerExist is true and later passes skip the bind.
            if(!isIMEManagerExist && IIMEManager == null){
                connectIIMEManager();
            }
            if(!isIMEManagerExist){
                Log.d(TAG, "IIMEManager is not existed !! stop");
                return;
            }
            // The manager is connected but no IME service was obtained. Polling stops here; the
            // onSwitchIME callback and binder death handling are what call connectIMEService
            // again.
            if(IIMEManager != null && IMEService == null){
                Log.d(TAG, "IMEService is not existed !! stop");
                return;
            }
            // The manager is bound but onServiceConnected has not arrived yet. For example, with a
            // bind at 500 ms the runnable runs again at 1000 ms, 1500 ms and so on until
            // IIMEManager is set.
            if(IIMEManager == null){
                handler.postDelayed(requestIMERunnable, 500);
            }
        }
    };

    public void onCreate(){
        // The first attempt runs 500 ms later on the main looper, which is also where every retry
        // runs.
        handler.postDelayed(requestIMERunnable, 500);
    }

    public boolean isInitialized(){
        // Only the proxy is checked, not connectState.
        return IMEService != null;
    }

    /** Delivers the current input result to the registered callback. */
    public void requestIMECompleted(){
        if(mCallback != null){
            Log.d(TAG, "requestIMECompleted ()");
            // Builds the result from whatever mId, mInputContent and mErrorCode last held.
            // mErrorCode may come from the showKeyboard return value or from onServiceError.
            mCallback.onInputCompletedwithObject(new InputResult(mId, mInputContent, mErrorCode));
        }
    }

    public void hideKeyboard() {
        // A quick check outside the lock. It is repeated inside because binder callbacks on other
        // threads can clear IMEService in between.
        if (connectState != CONNECTED || IMEService == null) {
            return;
        }
        synchronized (IMEManager.class){
            if(IMEService == null) {
                Log.e(TAG, "[SKIP] IME Service is not initialized.");
                return;
            }

            try {
                // Cleared before the remote call, so this instance counts as hidden even if
                // hideKeyboard throws.
                mShowOnVRScene = false;
                IMEService.hideKeyboard();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call hideKeyboard");
            }
        }
    }
    
    public int getKeyboardState(){
        int state = 0;
        int keyboardShownOnThisInstance = mShowOnVRScene ? 1 : 0;
        if (IMEService != null) {
            try {
                // Stays 0 when there is no proxy and falls back to 0 on a remote failure.
                state = IMEService.getState();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
                state = 0;
            }
        }
        Log.i(TAG, "getKeyboardStatus() state= " + state + " mShowOnVRScene= " + keyboardShownOnThisInstance);
        // A keyboard shown by another client is reported as hidden
        if (state == 1 && !mShowOnVRScene) {
            return 0;
        }
        return state;
    }
    
    public void showKeyboard(IMEParameter parameter, IMECallback callback){
        // Returns 0 without any remote call when not connected, and that 0 becomes mErrorCode. The
        // parameter and callback are saved after the attempt whatever its result.
        mErrorCode = showKeyboardDefault(parameter,callback);
        mParameter = parameter;
        mCallback = callback;
        isInProcess = true;
    }

    public int showKeyboardDefault(IMEParameter parameter, IMECallback callback){
        if(callback==null)
            Log.w(TAG, "[WARNING] unity callback is null.");
        // The callback is stored before the connection check, so a later input submit can still
        // reach it even if this call does nothing.
        mCallback = callback;
        if(connectState != CONNECTED) {
            return 0;
        }
        if(IMEService!=null){
            try {
                // Set before the remote call. If showKeyboard throws, the flag stays true even
                // though 0 is returned.
                mShowOnVRScene = true;
                return IMEService.showKeyboard(parameter);
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call showKeyboard1");
                return 0;
            }
        }else{
            return 0;
        }
    }

    public void setPosition(double[] pose,boolean localTransform){
        // Silently ignored until the IME service is connected.
        if(connectState != CONNECTED){
            return;
        }
        if(IMEService!=null){
            try {
                IMEService.setPosition(pose,localTransform);
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call setPosition");
            }
        }
    }

    public double[] getPosition(){
        // Returns null when not connected, when there is no proxy, or when the remote call fails.
        if(connectState != CONNECTED){
            return null;
        }
        if(IMEService!=null){
            try {
                return IMEService.getPosition();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call getPosition");
                return null;
            }
        }else{
            return null;
        }
    }

    public void setRotation(double[] pose){
        if(connectState != CONNECTED){
            return;
        }
        if(IMEService!=null){
            try{
                IMEService.setRotation(pose);
            }catch(RemoteException e){
                Log.e(TAG,"remote exception when call setRotation");
            }
        }
    }

    public double[] getRotation(){
        if(connectState != CONNECTED){
            return null;
        }
        if(IMEService!=null){
            try {
                return IMEService.getRotation();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call getRotation");
                return null;
            }
        }else{
            return null;
        }
    }

    public void setBackShadow(int value){
        if(connectState != CONNECTED){
            return;
        }
        if(IMEService!=null){
            try{
                IMEService.setBackShadow(value);
            }catch(RemoteException e){
                Log.e(TAG,"remote exception when call setBackShadow");
            }
        }
    }

    public int getBackShadow(){
        // -1 marks an unavailable value: not connected, no proxy, or a remote failure.
        if(connectState != CONNECTED){
            return -1;
        }
        if(IMEService!=null){
            try {
                return IMEService.getBackShadow();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call getBackShadow");
                return -1;
            }
        }else{
            return -1;
        }
    }

    public void setKeyboardSize(int width, int height){
        if(connectState != CONNECTED){
            return;
        }
        if(IMEService!=null){
            try{
                IMEService.setKeyboardSize(width, height);
            }catch(RemoteException e){
                Log.e(TAG,"remote exception when call setKeyboardSize");
            }
        }
    }

    public int[] getKeyboardSize(){
        // On failure this returns an empty array instead of null, unlike getPosition and
        // getRotation.
        if(connectState != CONNECTED){
            return new int[0];
        }
        if(IMEService!=null){
            try{
                return IMEService.getKeyboardSize();
            }catch(RemoteException e){
                Log.e(TAG,"remote exception when call getKeyboardSize");
                return new int[0];
            }
        }else{
                return new int[0];
        }
    }

    public IMEServiceItem[] getAllIMEService(){
        // Manager queries depend only on the manager connection, not on connectState.
        if(managerConnectState != CONNECTED){
            return null;
        }
        if(IIMEManager != null){
            try {
                return IIMEManager.getAllIMEService();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call getAllIMEService");
                return null;
            }
        }else{
            return null;
        } 
    }

    public void setCurrentIMEService(IMEServiceItem item){
        // Only forwards the request. This client's IMEService is refreshed only when the manager
        // sends onSwitchIME.
        if(managerConnectState != CONNECTED){
            return;
        }
        if(IIMEManager != null){
            try {
                IIMEManager.setCurrentIMEService(item);
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call setCurrentIMEService");
            }
        } 
    }

    public IMEServiceItem getCurrentIMEService(){
        if(managerConnectState != CONNECTED){
            return null;
        }
        if(IIMEManager != null){
            try {
                return IIMEManager.getCurrentIMEService();
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call getCurrentIMEService");
                return null;
            }
        }else{
            return null;
        }
    }
    public void release(){
        // Drops both proxies and resets both states without unbinding. isIMEManagerExist and the
        // linked death recipients are left as they were.
        Log.d(TAG, "IIMEManager release start");
        IIMEManager = null;
        managerConnectState = CONNECT_NOT_START;
        try {
            if(IMEService != null)
                IMEService.delCallback(imeClientCB);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        IMEService = null;
        connectState = CONNECT_NOT_START;
        Log.d(TAG, "IIMEManager release end");
    }

    /**
     * Watches one remote binder. mType selects whether its death rebuilds the manager binding or
     * only the IME service proxy.
     */
    private class ServerConnDeathRecipient implements IBinder.DeathRecipient {
            private IBinder mBinder;
            private int mType;

            public ServerConnDeathRecipient(IBinder binder, int type) {
                    mBinder = binder;
                    mType = type;
            }

            @Override
            public void binderDied() {
                    Log.d(TAG, "Binder dies , BIND TYPE:" + mType);
                    // Unlinks and clears mBinder so that onDestroy's null check skips unlinking a
                    // binder that is already dead.
                    if (mBinder != null) {
                            mBinder.unlinkToDeath(this, 0);
                            mBinder = null;
                    }

                    // A dead manager takes the IME service down with it, so the whole chain is
                    // unbound and bound again from scratch.
                    if (mType == BIND_TYPE_IMEMANAGER) {
                            Log.d(TAG, "IME Manager died ....");
                            mIMEManagerAgaent = null;
                            disconnectIMEManager();
                            connectIIMEManager();
                    } else {
                            Log.d(TAG, "IME Service died ....");
                            // connectState is left unchanged, so the IMEService null checks in
                            // each method are what block calls until connectIMEService succeeds.
                            IMEService = null;
                            mShowOnVRScene = false;
                            if (mIMEManagerAgaent != null) {
                                connectIMEService();
                            }
                    }
            }
    }

    private void connectIMEService() {
        Log.d(TAG, "connectIMEService()...");
        try {
            // Called from onServiceConnected, onSwitchIME and IME service death. Each time it asks
            // the agent for whichever IME is current.
            IBinder token = mIMEManagerAgaent.getCurrentIMEAgent();
            if (token != null) {
                    // Linked before the API lookup for the same reason. Each call moves the
                    // recipient from the previous token to the current one.
                    ServerConnDeathRecipient recipient = new ServerConnDeathRecipient(token, BIND_TYPE_IMESERVICE);
                    // The new token is linked before the old one is unlinked, so there is never a
                    // window in which neither binder is watched.
                    token.linkToDeath(recipient, 0);
                    if (mIMEServiceDeathRecipient != null && mIMEServiceDeathRecipient.mBinder != null) {
                            mIMEServiceDeathRecipient.mBinder.unlinkToDeath(mIMEServiceDeathRecipient, 0);
                    }
                    mIMEServiceDeathRecipient = recipient;
                    IMEService = IIMEServiceApi1.Stub.asInterface(IIMEServiceAgent.Stub.asInterface(token).getApi("UnityPlugin_IMEService",1));
                    if (IMEService != null) {
                            connectState = CONNECTED;
                            Log.d(TAG, "IMEService connected");
                            // Registered only after CONNECTED is set. If the API lookup returns
                            // null, connectState keeps its previous value.
                            IMEService.addCallback(imeClientCB);
                    }
            } else {
                    Log.d(TAG, "connectIMEService(): Cannot get current IME service ");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /************** IME service callback ************************/
    IIMESCallbackApi1 imeClientCB = new IIMESCallbackApi1.Stub() {

        @Override
        public void onInputSubmit(int id, String content) {
            synchronized(IMEManager.class){
                mId = id;
                mInputContent = content;
                mShowOnVRScene = false;
                // Without a show request in process, the submitted id and content are stored but
                // not delivered.
                if(isInProcess){
                    requestIMECompleted();
                }
            }
        }

        @Override
        public void onServiceError(int error) {
            Log.d(TAG,"onServiceError = " + error);
            synchronized(IMEManager.class){
                mErrorCode = error;
                mShowOnVRScene = false;
            }
        }

        @Override
        public void onFinishInput() {
            // Written without the class lock, unlike the other two callbacks.
            mShowOnVRScene = false;
            Log.d(TAG,"onFinishInput()");
        }


    };

    /**
     * Of these manager callbacks, only onSwitchIME acts; the rest only log.
     */
    IIMEManagerCallbackApi1 imeManagerClientCB = new IIMEManagerCallbackApi1.Stub() {

            @Override
            public void onConnectedIME(IMEServiceItem item){
                    Log.d(TAG,"onConnectedIME()");
            }

            @Override
            public void onDisconnectedIME(IMEServiceItem item) {
                    Log.d(TAG,"onDisconnectedIME()");
            }

            @Override
            public void onSwitchIME(IMEServiceItem item){
                    Log.d(TAG,"onSwitchIME()");
                    // A switch means another IME is now current, so the service proxy and death
                    // link are rebuilt for its token.
                    if(mIMEManagerAgaent != null){
                            connectIMEService();
                    }
            }

            @Override
            public void onAddedIME(IMEServiceItem[] itemlist){
                    Log.d(TAG,"onAddedIME()");
            }

            @Override
            public void onReplacedIME(IMEServiceItem[] olditemlist, IMEServiceItem[] newitemlist){
                    Log.d(TAG,"onReplacedIME()");
            }

            @Override
            public void onRemovedIME(IMEServiceItem[] itemlist){
                    Log.d(TAG,"onRemovedIME()");
            }

            @Override
            public void onError(int errcode, String errmsg){
                    Log.d(TAG,"onError(" + errcode + ") : " + errmsg);
            }

        };

        private ServiceConnection managerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the manager binder as the agent interface; it stays non-null after the manager
            // API lookup even if that lookup fails.
            mIMEManagerAgaent = IIMEManagerAgent.Stub.asInterface(service);
            if(mIMEManagerAgaent != null){
                try {
                    ServerConnDeathRecipient recipient = new ServerConnDeathRecipient(service, BIND_TYPE_IMEMANAGER);
                    // linkToDeath throws RemoteException if the binder is already dead; the catch
                    // below then skips the API lookup.
                    service.linkToDeath(recipient, 0);
                    mManagerDeathRecipient = recipient;
                    IIMEManager = IIMEManagerAPi1.Stub.asInterface(mIMEManagerAgaent.getApi("UnityPlugin_IMEManger",1));
                    if(IIMEManager != null){
                        managerConnectState = CONNECTED;
                        IIMEManager.addCallback(imeManagerClientCB);
                        // The IME service is connected immediately once the manager API is ready,
                        // which is the point at which the retry runnable stops needing to poll.
                        connectIMEService();
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The manager process has gone away. Both proxies and states are reset, but the
            // binding itself is kept, so isIMEManagerExist stays true.
            IIMEManager = null;
            managerConnectState = CONNECT_NOT_START;
            try {
                if(IMEService != null)
                    IMEService.delCallback(imeClientCB);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
            IMEService = null;
            connectState = CONNECT_NOT_START;
            Log.d(TAG, "IIMEManager onServiceDisconnected");
        }
    };

}
