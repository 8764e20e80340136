package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (the Unity engine is not part of this build): a plain
 * Activity, so that MainActivity runs its own lifecycle code under Robolectric.
 */
public class UnityPlayerActivity extends Activity {
}
