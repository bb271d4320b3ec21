package com.dmo.ampslib;

/**
 * Part of a small working replacement for the DMO asset library, which no registry serves here:
 * only the members that the plug-in calls. Hears how asset downloads go; each call names the tag given to
 * DMOAssetManager.downloadAssetNamed.
 */
public interface DMOAssetDownloaderDelegateProtocol
{
    void onAssetDownloadStarted(String tag);

    void onAssetDownloadProgressUpdate(String tag, float progress);

    void onAssetDownloadTotalProgressUpdate(float progress);

    void onAssetDownloadComplete(String tag);

    void onAssetDownloadFailed(String tag, Exception error);

    void onAssetDownloadCancelled(String tag);

    void onAssetDownloadAllFinished();
}
