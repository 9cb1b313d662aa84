/*
 * Resolves the IME manager service by its action through the package manager, then turns the
 * intent into an explicit one, as binding to a service requires.
 */
package com.htc.vr.ime.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Where the IME manager service is found.
 */
public class IMEServiceSetting {
    private static final String MANAGER_SERVICE_ACTION = "com.htc.vr.ime.manager.IMEManagerService";

    /**
     * The explicit intent of the one service answering the manager action, or null when the IME
     * manager app is not installed (no service, or more than one, answers it).
     */
    public static Intent getManagerServiceIntent(Context context) {
        Intent intent = new Intent(MANAGER_SERVICE_ACTION);
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(intent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        // serviceInfo.name is the service's class name, so the component names exactly that one
        // service; the 0 flags in the query apply no filter.
        intent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name));
        return intent;
    }
}
