package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player (Unity is the host program and is not rebuilt): each message that the
 * plug-in sends to a GameObject is written to the log, tag "Unity", as "object/method: param".
 */
public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String method, String param)
    {
        Log.i("Unity", gameObject + "/" + method + ": " + param);
    }
}
