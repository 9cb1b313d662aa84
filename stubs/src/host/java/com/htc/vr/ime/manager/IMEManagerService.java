// Stand-in for the VR IME app's manager service (answers action com.htc.vr.ime.manager.IMEManagerService): lists the IME services it holds, switches the current one, tells its callbacks and hands out the current IME service's agent.
package com.htc.vr.ime.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IMEManagerService extends Service {
    private static final String TAG = "IMEManagerService";

    private final List<IMEServiceItem> items = new ArrayList<>();
    private final List<IBinder> agents = new ArrayList<>();
    private int current = -1;
    private final RemoteCallbackList<IIMEManagerCallbackApi1> callbacks = new RemoteCallbackList<>();

    /**
     * Holds an IME service: its item and the agent binder it serves. The first one held is current;
     * an item already held gets the new agent (the service was restarted).
     */
    public synchronized void hold(IMEServiceItem item, IBinder agent) {
        int i = indexOf(item);
        if (i >= 0) {
            agents.set(i, agent);
            return;
        }
        items.add(item);
        agents.add(agent);
        if (current < 0) {
            current = 0;
        }
    }

    private int indexOf(IMEServiceItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
            IMEServiceItem held = items.get(i);
            if (held.packageName.equals(item.packageName) && held.serviceName.equals(item.serviceName)) {
                return i;
            }
        }
        return -1;
    }

    private final IIMEManagerAPi1.Stub api = new IIMEManagerAPi1.Stub() {
        @Override
        public IMEServiceItem[] getAllIMEService() {
            synchronized (IMEManagerService.this) {
                return items.toArray(new IMEServiceItem[0]);
            }
        }

        @Override
        public boolean setCurrentIMEService(IMEServiceItem item) {
            final IMEServiceItem switched;
            synchronized (IMEManagerService.this) {
                int i = indexOf(item);
                if (i < 0) {
                    return false;
                }
                current = i;
                switched = items.get(i);
            }
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    callbacks.getBroadcastItem(i).onSwitchIME(switched);
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
            callbacks.finishBroadcast();
            return true;
        }

        @Override
        public IMEServiceItem getCurrentIMEService() {
            synchronized (IMEManagerService.this) {
                return current < 0 ? null : items.get(current);
            }
        }

        @Override
        public void addCallback(IIMEManagerCallbackApi1 callback) {
            callbacks.register(callback);
        }

        @Override
        public void delCallback(IIMEManagerCallbackApi1 callback) {
            callbacks.unregister(callback);
        }
    };

    private final IIMEManagerAgent.Stub agent = new IIMEManagerAgent.Stub() {
        @Override
        public IBinder getApi(String name, int version) {
            Log.d(TAG, "getApi " + name + " version " + version);
            return version == 1 ? api : null;
        }

        @Override
        public IBinder getCurrentIMEAgent() {
            synchronized (IMEManagerService.this) {
                return current < 0 ? null : agents.get(current);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return agent;
    }
}
