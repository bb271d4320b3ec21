/*
 * Extends the Unity player activity to serve as a static access point for the plugin classes.
 * onCreate publishes the instance and looks up Unity's static send-message method by reflection,
 * which SendUnityMessage then calls. Registered callbacks receive each lifecycle event and
 * activity result in registration order: after the base class on start, restart and resume, and
 * before it on pause, stop, destroy and results. Tagged logging, resource lookup and device
 * queries round it out, and onDestroy clears the instance.
 */
package com.Bravivel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends UnityPlayerActivity
{
    static final String LOGNAME = "MainActivity";

    /**
     * Set in onCreate and cleared in onDestroy, so GetInstance returns null outside that window.
     */
    private static MainActivity mso_Instance = null;

    /**
     * Stays null when the reflective lookup in onCreate fails, and SendUnityMessage then does
     * nothing.
     */
    private Method m_UnitySendMessage;
    private boolean m_EnableLog = true;

    /**
     * Registration order is the call order for every lifecycle hook.
     */
    private ArrayList<MainActivityCallback> m_CallbackList = new ArrayList<MainActivityCallback>();

    public static MainActivity GetInstance()
    {
        return mso_Instance;
    }

    /**
     * Any non-empty set of user restrictions counts as restricted, whatever the keys or their
     * values. With no instance, GetInstance() is null, the call throws inside the try, and the
     * result is false.
     */
    public static boolean IsAccountRestricted()
    {
        boolean  bIsRestricted = false;

        try
        {
            UserManager   oUserManager = (UserManager)GetInstance().getSystemService(Context.USER_SERVICE);
            Bundle        oRestrictions = oUserManager.getUserRestrictions();
            Object[]      oKeySet =  oRestrictions.keySet().toArray();

            if( oKeySet.length != 0 )
            {
                bIsRestricted = true;
            }
        }
        catch(Throwable e)
        {
            // Any failure is treated as an unrestricted account.
        }

        return bIsRestricted;
    }

    @Override
    protected void onNewIntent(Intent ao_Intent)
    {
        super.onNewIntent(ao_Intent);
        // Replaces the stored intent so later getIntent() calls see the newest launch data instead
        // of the intent that created the activity.
        setIntent(ao_Intent);
    }

    public void EnableLogging(boolean ab_Flag)
    {
        m_EnableLog = ab_Flag;
    }

    public boolean IsLoggingEnabled()
    {
        return m_EnableLog;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mso_Instance = this;

        try
        {
            Class<?> oUnityClass = Class.forName("com.unity3d.player.UnityPlayer");
            // The looked-up signature takes three strings: the target object name, the method name
            // and a parameter.
            m_UnitySendMessage = oUnityClass.getMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
        }
        catch (ClassNotFoundException e)
        {
            LogError(LOGNAME, "Could not find the unity player class");
        }
        catch (Exception e)
        {
            LogError(LOGNAME, "Unknown exception: " + e.getMessage());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        for (int iCmpt=0; iCmpt<m_CallbackList.size(); ++iCmpt)
        {
            m_CallbackList.get(iCmpt).OnStart();
        }
    }

    protected void onRestart()
    {
        super.onRestart();
        for (int iCmpt=0; iCmpt<m_CallbackList.size(); ++iCmpt)
        {
            m_CallbackList.get(iCmpt).OnRestart();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (int iCmpt=0; iCmpt<m_CallbackList.size(); ++iCmpt)
        {
            m_CallbackList.get(iCmpt).OnResume();
        }
    }

    @Override
    protected void onPause()
    {
        // Callbacks are notified before the base class pauses, the mirror of onResume, where they
        // run after it.
        for (int iCmpt=0; iCmpt<m_CallbackList.size(); ++iCmpt)
        {
            m_CallbackList.get(iCmpt).OnPause();
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        for (int iCmpt=0; iCmpt<m_CallbackList.size(); ++iCmpt)
        {
            m_CallbackList.get(iCmpt).OnStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        for (int iCmpt=0; iCmpt<m_CallbackList.size(); ++iCmpt)
        {
            m_CallbackList.get(iCmpt).OnDestroy();
        }
        m_CallbackList.clear();
        // Once dropped, any later lifecycle hook, registration or lookup on this instance throws
        // NullPointerException.
        m_CallbackList = null;

        mso_Instance = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data)
    {
        for (int iCmpt=0; iCmpt<m_CallbackList.size(); ++iCmpt)
        {
            m_CallbackList.get(iCmpt).OnActivityResult(ai_RequestCode, ai_ResultCode, ao_Data);
        }

        super.onActivityResult(ai_RequestCode, ai_ResultCode, ao_Data);
    }

    public void SendUnityMessage(String ao_GameObject, String ao_Message, String ao_Param)
    {
        if (null != m_UnitySendMessage)
        {
            try
            {
                // The method is static, so the receiver argument is null. Failures below are only
                // logged, so callers get no signal that delivery failed.
                m_UnitySendMessage.invoke(null, ao_GameObject, ao_Message, ao_Param);
            }
            catch (IllegalArgumentException e)
            {
                LogError(LOGNAME, "UnitySendMessage: IllegalArgumentException: " + e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                LogError(LOGNAME, "UnitySendMessage: IllegalAccessException: " + e.getMessage());
            }
            catch (InvocationTargetException e)
            {
                LogError(LOGNAME, "UnitySendMessage: InvocationTargetException: " + e.getMessage());
            }
        }
    }

    public void Log(String ao_LoggerName, String ao_Message)
    {
        if (m_EnableLog == true)
        {
            // Names already starting with "MainActivity" are used as they are, and others are
            // prefixed, for example "KochavaManager" becomes "MainActivity:KochavaManager". A null
            // name throws.
            if(ao_LoggerName.startsWith(LOGNAME) == true)
            {
                Log.v(ao_LoggerName, ao_Message);
            }
            else
            {
                Log.v(LOGNAME + ":" + ao_LoggerName, ao_Message);
            }
        }
    }

    public void LogWarning(String ao_LoggerName, String ao_Message)
    {
        if (m_EnableLog == true)
        {
            if (ao_LoggerName.startsWith(LOGNAME) == true)
            {
                Log.w(ao_LoggerName, ao_Message);
            }
            else
            {
                Log.w(LOGNAME + ":" + ao_LoggerName, ao_Message);
            }
        }
    }

    public void LogError(String ao_LoggerName, String ao_Message)
    {
        if (m_EnableLog == true)
        {
            if (ao_LoggerName.startsWith(LOGNAME) == true)
            {
                Log.e(ao_LoggerName, ao_Message);
            }
            else
            {
                Log.e(LOGNAME + ":" + ao_LoggerName, ao_Message);
            }
        }
    }

    /**
     * Register a callback to the activity's life.
     * @param ao_Callback_IN the value of the callback to add.
     * @return returns true if the callback is not already registered.
     */
    public boolean RegisterCallback(MainActivityCallback ao_Callback_IN)
    {
        // contains compares with equals, so the list never holds two equal callbacks.
        boolean bReturnCode = true;

        if (m_CallbackList.contains(ao_Callback_IN) == true)
        {
            bReturnCode = false;
        }
        else
        {
            m_CallbackList.add(ao_Callback_IN);
        }

        return bReturnCode;
    }

    /**
     * Remove a callback from the activity's life.
     * @param ao_Callback_IN the callback to remove.
     * @return Returns true if the callback was removed. Returns false if it was not registered.
     */
    public boolean UnregisterCallback(MainActivityCallback ao_Callback_IN)
    {
        boolean bReturnCode = true;

        if (m_CallbackList.contains(ao_Callback_IN) == false)
        {
            bReturnCode = false;
        }
        else
        {
            // remove(Object) drops the first equal element, and since registration rejects
            // duplicates, that is the only one.
            m_CallbackList.remove(ao_Callback_IN);
        }

        return bReturnCode;
    }

    public boolean IsCallbackRegistered(MainActivityCallback ao_Callback_IN)
    {
        return m_CallbackList.contains(ao_Callback_IN);
    }

    public String GetApplicationTitle()
    {
        // labelRes is 0 when the manifest label is a literal string instead of a resource, and
        // getString(0) then throws Resources.NotFoundException.
        return getString(getApplicationInfo().labelRes);
    }

    public String GetApplicationPackageName()
    {
        return getPackageName();
    }

    public int GetResourceID(String aoResourceName, String aoResourceType)
    {
        // Resolves against this app's package and returns 0 when no resource matches the name and
        // type.
        return getResources().getIdentifier(aoResourceName, aoResourceType, getPackageName());
    }

    /**
     * availMem is the memory available to the whole system in bytes, not this app's heap; returns
     * 0 when no instance exists. A figure above Integer.MAX_VALUE is capped there.
     */
    public static int HWUtils_getFreeMemory(boolean ab_DebugLog)
    {
        int iFreeMemory = 0;

        if(mso_Instance != null)
        {
            final ActivityManager.MemoryInfo oMemoryInfo = new ActivityManager.MemoryInfo();
            final ActivityManager oActivityManager = (ActivityManager) mso_Instance.getSystemService(ACTIVITY_SERVICE);
            oActivityManager.getMemoryInfo(oMemoryInfo);
            // The comparison happens on the long value before the cast, so a figure such as
            // 3,000,000,000 becomes 2,147,483,647 instead of wrapping to a negative int.
            iFreeMemory = (int) Math.min(oMemoryInfo.availMem, Integer.MAX_VALUE);
        }
        return iFreeMemory;
    }
}
