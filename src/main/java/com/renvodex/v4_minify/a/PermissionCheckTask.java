/*
 * Checks, without prompting the user, whether the activity's own package holds each given
 * permission, and hands the codes to the activity's permission-result callback.
 */
package com.renvodex.v4_minify.a;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class PermissionCheckTask implements Runnable {
    public final String[] permissions;

    public final Activity activity;

    public final int requestCode;

    public PermissionCheckTask(String[] permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // One result per requested permission, kept in the same order; an empty array gives an
        // empty result.
        int[] grantResults = new int[permissions.length];
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();

        for (int i = 0; i < permissions.length; i++) {
            // Each entry is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
            grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
        }
        // Report the current grant state back to the activity
        activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
