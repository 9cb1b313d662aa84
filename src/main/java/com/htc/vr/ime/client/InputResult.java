/*
 * Carries one keyboard outcome to IMECallback.onInputCompletedwithObject; the constructor stores
 * its three arguments and rejects none, so content may be null.
 */
package com.htc.vr.ime.client;

/**
 * The id of the input request, the submitted text and the last error code. All fields are public
 * and mutable.
 */
public class InputResult {
    public int id;
    public String content;
    public int errorCode;

    public InputResult(int id, String content, int errorCode) {
        this.id = id;
        this.content = content;
        this.errorCode = errorCode;
    }
}
