package com.Bravivel;

import android.content.Intent;

/**
 * Receives MainActivity's lifecycle events once registered with MainActivity.RegisterCallback.
 * Every event does nothing unless overridden.
 */
public abstract class MainActivityCallback
{
    public void OnStart()
    {
    }

    public void OnRestart()
    {
    }

    public void OnResume()
    {
    }

    public void OnPause()
    {
    }

    public void OnStop()
    {
    }

    public void OnDestroy()
    {
    }

    public void OnActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data)
    {
    }
}
