// Stand-in for the game engine's start activity, which is not rebuilt: an empty full-screen activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's, which creates and shows the player view.
 */
public class UnityPlayerActivity extends Activity {
}
