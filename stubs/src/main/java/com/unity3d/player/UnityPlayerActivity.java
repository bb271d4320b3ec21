package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (Unity is the host program and is not rebuilt): a plain
 * Activity for MainActivity to extend.
 */
public class UnityPlayerActivity extends Activity
{
}
