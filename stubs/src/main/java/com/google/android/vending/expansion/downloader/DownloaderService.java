package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Part of a small working replacement for Google's APK-expansion downloader library, which no registry
 * serves here: only the members that the plug-in calls. The download service that an application extends: it reports
 * its states to the connected client, then asks the Play licence server for the file's address.
 */
public abstract class DownloaderService extends Service
{
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;

    private final Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = message.replyTo;
                    setState(mState);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    removeCallbacks(mWork);
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    startWork();
                    break;
            }
        }
    };
    private final Messenger mMessenger = new Messenger(mHandler);

    private final Runnable mWork = new Runnable()
    {
        public void run()
        {
            // Progress and completion would follow a granted licence; the stand-in never grants one.
            if (!isLicensed(getPublicKey()))
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    };

    /** The application's public key, handed to the licence check. */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startWork();
        return START_NOT_STICKY;
    }

    private void startWork()
    {
        mHandler.removeCallbacks(mWork);
        setState(IDownloaderClient.STATE_FETCHING_URL);
        mHandler.post(mWork);
    }

    /**
     * Stand-in for the Play licence server, which can't be had here: it refuses every application,
     * whatever public key it is given.
     */
    private static boolean isLicensed(String publicKey)
    {
        return false;
    }

    private void setState(int state)
    {
        mState = state;
        if (mClient == null)
            return;
        try
        {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
}
