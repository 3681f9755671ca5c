/*
 * Prepares OBB data, then copies the "sdcard" assets to the root path, sending progress messages
 * to the activity's handler before and after.
 */
package com.renvodex.v4_minify.d;

import com.renvodex.MainActivity;

public class StorageScanTask implements Runnable {

    public final MainActivity activity;

    public StorageScanTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 0 shows the progress dialog, 1 dismisses it and continues launching
        activity.handler.sendEmptyMessage(0);

        activity.prepareObb();

        MainActivity.copyAssetsRecursively(activity.getApplicationContext(), "sdcard", "/", false);

        // Sent only after both steps return, so an exception leaves the dialog shown.
        activity.handler.sendEmptyMessage(1);
    }

}
