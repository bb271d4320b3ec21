package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Part of a small working replacement for Google's APK-expansion downloader library, which no registry
 * serves here: only the members that the plug-in calls. The client's end of the connection to the download service.
 */
public interface IStub
{
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}
