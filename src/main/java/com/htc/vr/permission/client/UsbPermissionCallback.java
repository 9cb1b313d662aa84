/*
 * Has the same method name as PermissionCallback but takes a UsbGrantedResult instead.
 */
package com.htc.vr.permission.client;

/**
 * Implemented by the Unity script; receives the result of a USB permission request.
 */
public interface UsbPermissionCallback {
    void onRequestCompletedwithObject(UsbGrantedResult result);
}
