/*
 * Drives a VR object for the host Activity by forwarding lifecycle and input callbacks to it.
 * Callbacks that are not overridden keep the no-op behaviour of DefaultActivityDelegate.
 */
package com.htc.vr.client

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import com.htc.vr.sdk.VR

class MainActivityDelegate(module: MainClientModule, private val mActivity: Activity) : DefaultActivityDelegate() {

    /**
     * One VR object is created per delegate and is bound to the same Activity.
     */
    private val mVR = VR(mActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set before VR.onCreate runs, so it is already in effect during creation.
        mVR.setUsingRenderBaseActivity(true)
        mVR.onCreate(savedInstanceState)
    }

    override fun onStart() {
        mVR.onStart()
    }

    override fun onResume() {
        mVR.onResume()
    }

    override fun onPause() {
        mVR.onPause()
    }

    override fun onStop() {
        mVR.onStop()
    }

    override fun onDestroy() {
        mVR.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        mVR.onWindowFocusChanged(hasFocus)
    }

    override fun onLowMemory() {
        mVR.onLowMemory()
    }

    override fun onBackPressed() {
        // Back finishes the Activity directly and is not forwarded to VR.
        mActivity.finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // VR's return value is passed back unchanged as the handled flag; other key callbacks
        // still return false.
        return mVR.onKeyDown(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return mVR.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return mVR.dispatchTouchEvent(ev)
    }
}
