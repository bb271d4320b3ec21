package com.Bravivel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Launches MainActivity as Unity would and reads what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Every "object/method: param" that UnityPlayer received, oldest first. */
    protected static List<String> unityMessages()
    {
        List<String> oMessages = new ArrayList<String>();
        for (ShadowLog.LogItem oItem : ShadowLog.getLogsForTag("Unity"))
            oMessages.add(oItem.msg);
        return oMessages;
    }

    protected static String lastUnityMessage()
    {
        List<String> oMessages = unityMessages();
        return oMessages.isEmpty() ? null : oMessages.get(oMessages.size() - 1);
    }

    /** Waits up to ten seconds for a message that starts with the prefix and returns it. */
    protected static String awaitUnityMessage(String ao_Prefix) throws InterruptedException
    {
        for (int i = 0; i < 1000; ++i)
        {
            for (String oMessage : unityMessages())
                if (oMessage.startsWith(ao_Prefix))
                    return oMessage;
            Thread.sleep(10);
        }
        throw new AssertionError("Unity never received " + ao_Prefix);
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plug-in's singletons outlive a test: each test starts with a new one. */
    protected static void resetSingleton(Class<?> ao_Type) throws Exception
    {
        java.lang.reflect.Field oField = ao_Type.getDeclaredField("ms_Instance");
        oField.setAccessible(true);
        oField.set(null, null);
    }
}
