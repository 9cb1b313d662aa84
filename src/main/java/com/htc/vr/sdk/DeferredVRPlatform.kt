/*
 * Records VRPlatformInterface calls made before a real platform exists, and replays them on it
 * later. Each recording method checks that it runs on the main thread, then appends a closure that
 * makes the same call with the captured arguments. execute later runs the closures in the order
 * they were recorded against a real platform, then empties the queue. Input-event methods are not
 * queued and report the event as unhandled. setFadeOutEnable is neither queued nor forwarded.
 */
package com.htc.vr.sdk

import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

class DeferredVRPlatform : VRPlatformInterface {

    /**
     * The queue holds calls in arrival order. It is a plain ArrayList with no locking, which is
     * why each recording method checks for the main thread.
     */
    private val mCommands = ArrayList<(VRPlatformInterface) -> Unit>()

    // Replays the queued calls on the real platform, then drops them.
    fun execute(platform: VRPlatformInterface) {
        // Commands run in recording order, so lifecycle calls reach the platform in the sequence
        // the activity produced them.
        for (command in mCommands) {
            command(platform)
        }
        // Clearing the queue keeps a second execute from replaying the same calls.
        mCommands.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // check throws IllegalStateException when the call is not made on the main looper thread,
        // so nothing is queued from other threads.
        check(Looper.myLooper() == Looper.getMainLooper())
        // The closure keeps a reference to savedInstanceState, not a copy. Any change to that
        // Bundle before execute is seen during replay.
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onCreate(savedInstanceState)
        })
    }

    override fun onStart() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onStart()
        })
    }

    override fun onResume() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onResume()
        })
    }

    override fun onPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onPause()
        })
    }

    override fun onStop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onStop()
        })
    }

    override fun onDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onDestroy()
        })
    }

    override fun onOverlayDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onOverlayDestroy()
        })
    }

    override fun onLowMemory() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onLowMemory()
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            // The focus value at the time of the call is captured, so replay delivers each change
            // in order, for example true then false.
            it.onWindowFocusChanged(hasFocus)
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Input events are not queued. They are reported as unhandled by returning false and are
        // not seen by the platform later.
        return false
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    override fun setPresentView(view: View?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            // The view reference is captured as it is now and handed to the platform on replay,
            // possibly after its state has changed.
            it.setPresentView(view)
        })
    }

    override fun closeVrActivity() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.closeVrActivity()
        })
    }

    override fun onVrEnvironmentVerifyCompleted(hasExternalDisplay: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onVrEnvironmentVerifyCompleted(hasExternalDisplay)
        })
    }

    override fun setUsingRenderBaseActivity(usingRenderBaseActivity: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.setUsingRenderBaseActivity(usingRenderBaseActivity)
        })
    }

    override fun registerMirrorScreenSettingCallback(callback: VRMiracastConnector.Callback?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.registerMirrorScreenSettingCallback(callback)
        })
    }

    override fun setCustomContextSurfaceType(customContextSurfaceType: Int) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.setCustomContextSurfaceType(customContextSurfaceType)
        })
    }

    override fun hookUnitySurface(view: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.hookUnitySurface(view)
        })
    }

    override fun hookNativeSurface(nativeSurface: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.hookNativeSurface(nativeSurface)
        })
    }

    override fun onConfigChanged(data: Bundle) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            // The data Bundle reference is captured and passed unchanged at replay time.
            it.onConfigChanged(data)
        })
    }

    override fun onPostPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            it.onPostPause()
        })
    }

    override fun onOemBinderChanged(binder: IBinder?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add(fun(it: VRPlatformInterface) {
            // A null binder is recorded and replayed just like a non-null one.
            it.onOemBinderChanged(binder)
        })
    }

    /**
     * This call is neither recorded nor replayed, so a fade setting made before execute never
     * reaches the platform.
     */
    override fun setFadeOutEnable(type: Int) {
    }
}
