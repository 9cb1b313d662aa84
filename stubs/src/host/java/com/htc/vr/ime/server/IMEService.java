// Stand-in for an IME service of the VR IME app: keeps the keyboard's state, position, rotation, back shadow and size, and submits the text it is given to its callbacks.
package com.htc.vr.ime.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

public class IMEService extends Service {
    private static final String TAG = "IMEService";

    /** 1 while the keyboard is shown, 0 while hidden. */
    private int state = 0;
    /** The request the keyboard was last shown for. */
    private IMEParameter request = null;
    private double[] position = new double[3];
    private double[] rotation = new double[4];
    private int backShadow = 0;
    private int[] size = new int[2];
    public final RemoteCallbackList<IIMESCallbackApi1> callbacks = new RemoteCallbackList<>();

    private final IIMEServiceApi1.Stub api = new IIMEServiceApi1.Stub() {
        @Override
        public int showKeyboard(IMEParameter parameter) {
            synchronized (IMEService.this) {
                request = parameter;
                state = 1;
            }
            return 0;
        }

        @Override
        public void hideKeyboard() {
            synchronized (IMEService.this) {
                state = 0;
            }
        }

        @Override
        public int getState() {
            synchronized (IMEService.this) {
                return state;
            }
        }

        @Override
        public void setPosition(double[] pose, boolean local) {
            synchronized (IMEService.this) {
                position = pose.clone();
            }
            Log.d(TAG, "setPosition local=" + local);
        }

        @Override
        public double[] getPosition() {
            synchronized (IMEService.this) {
                return position.clone();
            }
        }

        @Override
        public void setRotation(double[] pose) {
            synchronized (IMEService.this) {
                rotation = pose.clone();
            }
        }

        @Override
        public double[] getRotation() {
            synchronized (IMEService.this) {
                return rotation.clone();
            }
        }

        @Override
        public void setBackShadow(int value) {
            synchronized (IMEService.this) {
                backShadow = value;
            }
        }

        @Override
        public int getBackShadow() {
            synchronized (IMEService.this) {
                return backShadow;
            }
        }

        @Override
        public void setKeyboardSize(int width, int height) {
            synchronized (IMEService.this) {
                size = new int[] {width, height};
            }
        }

        @Override
        public int[] getKeyboardSize() {
            synchronized (IMEService.this) {
                return size.clone();
            }
        }

        @Override
        public void addCallback(IIMESCallbackApi1 callback) {
            callbacks.register(callback);
        }

        @Override
        public void delCallback(IIMESCallbackApi1 callback) {
            callbacks.unregister(callback);
        }
    };

    private final IIMEServiceAgent.Stub agent = new IIMEServiceAgent.Stub() {
        @Override
        public IBinder getApi(String name, int version) {
            Log.d(TAG, "getApi " + name + " version " + version);
            return version == 1 ? api : null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return agent;
    }

    /** The user enters text on the shown keyboard: it goes to the callbacks with the request's id and the keyboard closes. */
    public void submit(String text) {
        final int id;
        synchronized (this) {
            if (state != 1) {
                return;
            }
            state = 0;
            id = request.id;
        }
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onInputSubmit(id, text);
                callbacks.getBroadcastItem(i).onFinishInput();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        callbacks.finishBroadcast();
    }

    /** The keyboard reports an error to the callbacks; it stays as it is. */
    public void fail(int error) {
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onServiceError(error);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        callbacks.finishBroadcast();
    }
}
