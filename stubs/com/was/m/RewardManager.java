// Stand-in for the outside rewarded-ad library that the splash starts; it can't be had here and
// shows no ads.
package com.was.m;

import android.app.Activity;

public class RewardManager {

    public static void onCreate(Activity activity) {
    }
}
