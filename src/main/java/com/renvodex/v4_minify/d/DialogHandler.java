/*
 * Drives the shared static progress dialog from message codes: 0 shows it, and 1 dismisses it and
 * launches the component named by the activity's static package and entry names.
 */
package com.renvodex.v4_minify.d;

import android.os.Handler;
import android.os.Message;

import com.renvodex.MainActivity;

public class DialogHandler extends Handler {

    public final MainActivity activity;

    public DialogHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code is ignored.
        switch (msg.what) {
            case 0:
                MainActivity.progressDialog.show();
                break;
            case 1:
                MainActivity.progressDialog.dismiss();
                activity.launchComponent(new String[]{MainActivity.packageName, MainActivity.entername});
                break;
        }
    }

}
