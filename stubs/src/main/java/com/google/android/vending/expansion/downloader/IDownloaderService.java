package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Part of a small working replacement for Google's APK-expansion downloader library, which no registry
 * serves here: only the members that the plug-in calls. What a client asks of the download service, through the proxy
 * made by DownloaderServiceMarshaller.CreateProxy.
 */
public interface IDownloaderService
{
    void requestPauseDownload();

    void requestContinueDownload();

    void onClientUpdated(Messenger clientMessenger);
}
