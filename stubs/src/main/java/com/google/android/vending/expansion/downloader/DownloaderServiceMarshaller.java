package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Part of a small working replacement for Google's APK-expansion downloader library, which no registry
 * serves here: only the members that the plug-in calls. Turns a client's requests into messages to the service.
 */
public class DownloaderServiceMarshaller
{
    static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    static final int MSG_REQUEST_CLIENT_UPDATE = 3;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
    {
        return new IDownloaderService()
        {
            public void requestPauseDownload()
            {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, null);
            }

            public void requestContinueDownload()
            {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, null);
            }

            public void onClientUpdated(Messenger clientMessenger)
            {
                send(MSG_REQUEST_CLIENT_UPDATE, clientMessenger);
            }

            private void send(int what, Messenger replyTo)
            {
                Message message = Message.obtain(null, what);
                message.replyTo = replyTo;
                try
                {
                    serviceMessenger.send(message);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
}
