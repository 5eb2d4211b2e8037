/*
 * Stand-in for the Unity engine's UnityPlayerActivity, the game that MobirooActivity
 * extends and starts. A plain Activity: nothing of the engine is here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
