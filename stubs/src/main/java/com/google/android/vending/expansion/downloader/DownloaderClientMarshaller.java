package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Part of a small working replacement for Google's APK-expansion downloader library, which no registry
 * serves here: only the members that the plug-in calls. The client's side: binds to the service and hands its messages
 * on to the client.
 */
public class DownloaderClientMarshaller
{
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        final Messenger clientMessenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                if (message.what == MSG_ONDOWNLOADSTATE_CHANGED)
                    client.onDownloadStateChanged(message.arg1);
            }
        });
        final ServiceConnection connection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                client.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName name)
            {
            }
        };
        return new IStub()
        {
            public Messenger getMessenger()
            {
                return clientMessenger;
            }

            public void connect(Context context)
            {
                context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context context)
            {
                context.unbindService(connection);
            }
        };
    }

    /**
     * Starts the service unless the main expansion file is already there. The pending intent is for
     * the download notification, which this replacement does not show.
     */
    public static void startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (!new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode))).exists())
            context.startService(new Intent(context, serviceClass));
    }
}
