/*
 * Handed to PermissionCallback; granted[i] answers permissions[i], and nothing here checks that
 * the arrays match in length.
 */
package com.htc.vr.permission.client;

/**
 * Pairs the requested permissions with their grant flags, index by index. Both fields are public
 * and mutable.
 */
public class GrantedResult {
    public String[] permissions;
    public boolean[] granted;

    public GrantedResult(String[] permissions, boolean[] granted) {
        this.permissions = permissions;
        this.granted = granted;
    }
}
