package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Kochava's install tracker (an ad-attribution service, not rebuilt): it only records,
 * in one log line (tag "Kochava"), that tracking started for the given key.
 */
public class Feature
{
    public Feature(Context context, String key)
    {
        Log.i("Kochava", "tracking started for key " + key);
    }
}
