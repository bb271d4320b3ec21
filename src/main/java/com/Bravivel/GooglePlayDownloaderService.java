package com.Bravivel;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The download service that StartDownload launches for the game's expansion file.
 */
public class GooglePlayDownloaderService extends DownloaderService
{
    @Override
    public String getPublicKey()
    {
        return GooglePlayDownloader.GetInstance().GetPublicKey();
    }
}
