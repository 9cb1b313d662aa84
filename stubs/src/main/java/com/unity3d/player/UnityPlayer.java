// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer); it runs no engine, it only keeps the player's state and logs what it is told.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding the one SurfaceView Unity would render into. Lifecycle calls change its
 * state and are logged; input is taken only while the player runs.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    private boolean mResumed = false;
    private boolean mQuit = false;

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    /** Logs what a script would receive: object name, method and message. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
        if (mQuit) {
            Log.w(TAG, "resume after quit ignored");
            return;
        }
        mResumed = true;
        Log.i(TAG, "resume");
    }

    public void pause() {
        mResumed = false;
        Log.i(TAG, "pause");
    }

    public void quit() {
        mResumed = false;
        mQuit = true;
        removeAllViews();
        Log.i(TAG, "quit");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    /** The event is consumed only while the player is resumed. */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event + " taken=" + mResumed);
        return mResumed;
    }
}
