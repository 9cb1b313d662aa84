/*
 * Implements every ActivityDelegate callback as a no-op so that subclasses override only the hooks
 * they need. Void callbacks do nothing, and every Boolean event handler returns false. In the
 * matching Activity methods, false means the event was not consumed. Nothing here keeps state, so
 * the order of calls does not matter.
 */
package com.htc.vr.client

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.htc.vr.client.abi.ActivityDelegate

/**
 * Override members in Kotlin stay open, so a subclass such as MainActivityDelegate can replace any
 * one of these callbacks and inherit the rest.
 */
open class DefaultActivityDelegate : ActivityDelegate {
    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
    }

    /**
     * The PersistableBundle overloads are separate no-ops, so overriding only the one-argument
     * form leaves these doing nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?,
                                        persistentState: PersistableBundle?) {
    }

    override fun onStart() {
    }

    override fun onResume() {
    }

    override fun onPostResume() {
    }

    override fun onPause() {
    }

    override fun onUserLeaveHint() {
    }

    override fun onStop() {
    }

    override fun onRestart() {
    }

    override fun onDestroy() {
    }

    override fun onSaveInstanceState(outState: Bundle?) {
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }

    override fun onAttachedToWindow() {
    }

    override fun onDetachedFromWindow() {
    }

    override fun onLowMemory() {
    }

    /**
     * The level is ignored, so no trim level releases anything here.
     */
    override fun onTrimMemory(level: Int) {
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams) {
    }

    override fun onBackPressed() {
    }

    /**
     * Returning false from the dispatch methods reports the event as not handled.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return false
    }

    /**
     * Touch, generic motion and trackball events are also reported as unhandled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun dispatchTrackballEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onUserInteraction() {
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Returning false means no accessibility text is added.
     */
    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    /**
     * A new Intent is dropped unless a subclass handles it.
     */
    override fun onNewIntent(intent: Intent) {
    }
}
