/*
 * Takes a GrantedResult, whose granted array lines up with its permissions.
 */
package com.htc.vr.permission.client;

/**
 * Implemented by the Unity script; receives the result of a permission request.
 */
public interface PermissionCallback {
    void onRequestCompletedwithObject(GrantedResult result);
}
