/*
 * Tests MainActivity's own services: its lifecycle callbacks, the path a Unity message takes,
 * prefixed logging, and the static resource, memory and account queries. Recorder writes each
 * event with its name into a shared list, so one list shows the order across several callbacks.
 * Most tests use the activity that PluginTest launches. The lifecycle test builds its own
 * activity, created but not started, so that every later event is recorded.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends PluginTest
{
    static class Recorder extends MainActivityCallback
    {
        /**
         * Both recorders in a test share one list, and each adds its name to every entry.
         */
        final String m_Name;
        final List<String> m_Events;

        Recorder(String ao_Name, List<String> ao_Events)
        {
            m_Name = ao_Name;
            m_Events = ao_Events;
        }

        public void OnStart() { m_Events.add(m_Name + " start"); }
        public void OnRestart() { m_Events.add(m_Name + " restart"); }
        public void OnResume() { m_Events.add(m_Name + " resume"); }
        public void OnPause() { m_Events.add(m_Name + " pause"); }
        public void OnStop() { m_Events.add(m_Name + " stop"); }
        /**
         * Records whether GetInstance is still set while OnDestroy runs. The test expects true
         * here and null once destroy returns.
         */
        public void OnDestroy() { m_Events.add(m_Name + " destroy " + (MainActivity.GetInstance() != null)); }
        public void OnActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data) { m_Events.add(m_Name + " result " + ai_RequestCode); }
    }

    @Test
    public void lifecycleReachesCallbacksInRegistrationOrder()
    {
        List<String> oEvents = new ArrayList<String>();
        // Only create() is called, so the callbacks registered next see start and every later
        // event.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertSame(activity, MainActivity.GetInstance());
        Recorder oFirst = new Recorder("a", oEvents), oSecond = new Recorder("b", oEvents);
        assertTrue(activity.RegisterCallback(oFirst));
        assertTrue(activity.RegisterCallback(oSecond));
        // Registering the same callback twice returns false and adds no second entry.
        assertFalse(activity.RegisterCallback(oFirst));

        // restart() runs onRestart and then onStart, which is why each restart is followed by
        // another start in the expected list.
        controller.start().resume().pause().stop().restart();
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // b is removed before destroy, so only a records the destroy event.
        assertTrue(activity.UnregisterCallback(oSecond));
        assertFalse(activity.UnregisterCallback(oSecond));
        assertFalse(activity.IsCallbackRegistered(oSecond));
        controller.destroy();

        assertEquals(Arrays.asList("a start", "b start", "a resume", "b resume", "a pause", "b pause", "a stop", "b stop",
                "a restart", "b restart", "a start", "b start", "a result 7", "b result 7", "a destroy true"), oEvents);
        assertEquals(null, MainActivity.GetInstance());
    }

    @Test
    public void sendUnityMessageReachesUnityPlayer()
    {
        activity.SendUnityMessage("Game", "OnEvent", "payload");
        assertEquals("Game/OnEvent: payload", lastUnityMessage());
    }

    @Test
    public void logTagsArePrefixedUnlessTheyStartWithMainActivity()
    {
        // A tag without the "MainActivity" start is logged under "MainActivity:" plus the tag, at
        // verbose level for Log.
        activity.Log("KochavaManager", "verbose");
        // A tag that already starts with "MainActivity" keeps its name as it is.
        activity.LogWarning("MainActivity:Own", "warning");
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("MainActivity:KochavaManager").get(0).type);
        assertEquals("warning", ShadowLog.getLogsForTag("MainActivity:Own").get(0).msg);

        // With logging disabled, LogError writes nothing at all.
        activity.EnableLogging(false);
        assertFalse(activity.IsLoggingEnabled());
        activity.LogError("Quiet", "never");
        assertTrue(ShadowLog.getLogsForTag("MainActivity:Quiet").isEmpty());
    }

    @Test
    public void accountIsRestrictedWhenTheUserHasAnyRestriction()
    {
        assertFalse(MainActivity.IsAccountRestricted());
        UserManager oUserManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
        // Any single restriction, here DISALLOW_MODIFY_ACCOUNTS, makes the account count as
        // restricted.
        shadowOf(oUserManager).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        assertTrue(MainActivity.IsAccountRestricted());
    }

    @Test
    public void applicationFactsComeFromTheManifestAndResources()
    {
        assertEquals("Bravivel", activity.GetApplicationTitle());
        assertEquals("com.Bravivel", activity.GetApplicationPackageName());
        assertEquals(R.string.app_name, activity.GetResourceID("app_name", "string"));
        // GetResourceID returns 0 for a name that has no resource.
        assertEquals(0, activity.GetResourceID("no_such_name", "string"));
    }

    @Test
    public void freeMemoryIsActivityManagersAvailMemCappedToAnIntOrZeroWithoutInstance()
    {
        ActivityManager.MemoryInfo oInfo = new ActivityManager.MemoryInfo();
        oInfo.availMem = 123456789;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(oInfo);
        assertEquals(123456789, MainActivity.HWUtils_getFreeMemory(false));
        // 3L << 30 is 3,221,225,472 bytes, which is above Integer.MAX_VALUE of 2,147,483,647, so
        // the result is capped at that maximum.
        oInfo.availMem = 3L << 30;
        assertEquals(Integer.MAX_VALUE, MainActivity.HWUtils_getFreeMemory(false));

        // After destroy there is no instance, and the method answers 0.
        controller.pause().stop().destroy();
        assertEquals(0, MainActivity.HWUtils_getFreeMemory(false));
    }

    @Test
    public void newIntentReplacesTheActivitysIntent()
    {
        Intent oIntent = new Intent(Intent.ACTION_VIEW).putExtra("level", 3);
        // newIntent delivers the intent to the running activity, which then returns that same
        // object from getIntent.
        controller.newIntent(oIntent);
        assertSame(oIntent, activity.getIntent());
    }
}
