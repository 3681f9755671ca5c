// Stand-in for the outside ad-blocking library that the splash starts first; it can't be had here
// and does nothing.
package com.adkiller;

import android.app.Activity;

public class AdKillerBootstrap {

    public static void initialize(Activity activity) {
    }
}
