package com.renvodex.v4_minify.a;

import android.content.Context;
import android.os.Process;

public final class CompatPermissions {

    public interface OnPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so it reports only what this app holds.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Closes the cursor or other resource if there is one, ignoring any failure.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                // Runtime and checked exceptions alike are swallowed. Null does nothing.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
