/*
 * Mirrors the Activity callbacks of the same names and arguments, one method for one, so a host
 * activity can forward each override to the module unchanged.
 * MainClientModule.createActivityDelegate makes one implementation per activity, bound to it. The
 * Bundle parameters are nullable, so implementations have to cope with a missing saved state.
 */
package com.htc.vr.client.abi

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * What a host activity hands on to the client module: its lifecycle, window, memory and input
 * callbacks. Returns report whether the module consumed the event.
 */
interface ActivityDelegate {
    fun onCreate(savedInstanceState: Bundle?)
    fun onPostCreate(savedInstanceState: Bundle?)
    /**
     * The PersistableBundle overloads match the Activity variants used with persistent state;
     * either bundle may be null.
     */
    fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?)
    fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?)
    fun onRestoreInstanceState(savedInstanceState: Bundle?)
    fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?)
    fun onStart()
    fun onResume()
    fun onPostResume()
    fun onPause()
    fun onUserLeaveHint()
    fun onStop()
    fun onRestart()
    fun onDestroy()
    fun onSaveInstanceState(outState: Bundle?)
    fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?)
    fun onWindowFocusChanged(hasFocus: Boolean)
    fun onAttachedToWindow()
    fun onDetachedFromWindow()
    fun onLowMemory()
    /**
     * level is the value Android passes to Activity.onTrimMemory, one of the ComponentCallbacks2
     * TRIM_MEMORY levels.
     */
    fun onTrimMemory(level: Int)
    fun onWindowAttributesChanged(params: WindowManager.LayoutParams)
    /**
     * Returns nothing, so unlike the key and touch methods the module can't report consuming the
     * back press.
     */
    fun onBackPressed()
    fun dispatchKeyEvent(event: KeyEvent): Boolean
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean
    fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean
    fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean
    fun dispatchTouchEvent(ev: MotionEvent): Boolean
    fun onTouchEvent(event: MotionEvent): Boolean
    fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean
    fun onGenericMotionEvent(event: MotionEvent): Boolean
    fun dispatchTrackballEvent(ev: MotionEvent): Boolean
    /**
     * Android calls Activity.onUserInteraction during key, touch and trackball dispatch; it
     * returns nothing, so it only observes.
     */
    fun onUserInteraction()
    fun onTrackballEvent(event: MotionEvent): Boolean
    fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean
    fun onConfigurationChanged(newConfig: Configuration)
    fun onNewIntent(intent: Intent)
}
