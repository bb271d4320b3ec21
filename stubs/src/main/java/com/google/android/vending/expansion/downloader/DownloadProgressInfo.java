package com.google.android.vending.expansion.downloader;

/**
 * Part of a small working replacement for Google's APK-expansion downloader library, which no registry
 * serves here: only the members that the plug-in calls. How far a download has come.
 */
public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
