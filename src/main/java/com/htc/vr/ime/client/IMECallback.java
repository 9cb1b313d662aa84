/*
 * Receives an InputResult whose id matches the IMEParameter id of the request.
 */
package com.htc.vr.ime.client;

/**
 * Implemented by the Unity script; receives the text the keyboard submitted.
 */
public interface IMECallback {
    void onInputCompletedwithObject(InputResult result);
}
