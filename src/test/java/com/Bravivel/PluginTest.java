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
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    protected static String lastUnityMessage()
    {
        List<String> messages = unityMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Waits up to ten seconds for a message that starts with the prefix and returns it. */
    protected static String awaitUnityMessage(String prefix) throws InterruptedException
    {
        for (int i = 0; i < 1000; ++i)
        {
            for (String message : unityMessages())
                if (message.startsWith(prefix))
                    return message;
            Thread.sleep(10);
        }
        throw new AssertionError("Unity never received " + prefix);
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plug-in's singletons outlive a test: each test starts with a new one. */
    protected static void resetSingleton(Class<?> type) throws Exception
    {
        java.lang.reflect.Field field = type.getDeclaredField("ms_Instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
