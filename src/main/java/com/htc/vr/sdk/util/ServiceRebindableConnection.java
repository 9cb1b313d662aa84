package com.htc.vr.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * A service binding that binds again when its service disconnects, so a restarted service is
 * connected anew. The subclass names the service and hears connects and disconnects.
 */
public abstract class ServiceRebindableConnection {
    private static final String TAG = "ServiceRebindableConn";

    private final String mName;
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, mName + " onServiceConnected " + name);
            ServiceRebindableConnection.this.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, mName + " onServiceDisconnected " + name);
            ServiceRebindableConnection.this.onServiceDisconnected(name);
            rebind();
        }
    };

    public ServiceRebindableConnection(String name) {
        mName = name;
    }

    public abstract void onServiceConnected(ComponentName name, IBinder service);

    public abstract void onServiceDisconnected(ComponentName name);

    protected abstract Intent getBindServiceIntent();

    protected abstract Context getContext();

    public ServiceConnection getConnection() {
        return mConnection;
    }

    /**
     * Does nothing while bound. Returns whether the service is bound.
     */
    public synchronized boolean bindService() {
        if (!mBound) {
            mBound = getContext().bindService(getBindServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, mName + " bindService " + mBound);
        }
        return mBound;
    }

    /**
     * Does nothing while not bound.
     */
    public synchronized void unbindService() {
        if (mBound) {
            mBound = false;
            getContext().unbindService(mConnection);
            Log.d(TAG, mName + " unbindService");
        }
    }

    // Only a binding still wanted is renewed; after unbindService a late disconnect binds nothing.
    private synchronized void rebind() {
        if (mBound) {
            unbindService();
            bindService();
        }
    }
}
