/*
 * Tests the tracker and referral store managers through the activity that PluginTest launches.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mobilenetwork.referralstore.DMNReferralStoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class TrackingAndStoreTest extends PluginTest
{
    @Test
    public void trackerIsCreatedOnTheUiThreadOnlyWithAKey() throws Exception
    {
        // Init is called from a separate thread, as the game's scripts would call it. The call
        // with an empty key creates nothing, and the other is posted to the UI thread, so nothing
        // is logged until idle() runs the looper.
        Thread oUnityThread = new Thread(new Runnable()
        {
            public void run()
            {
                KochavaManager.GetInstance().SarbaKochava_Init("Tracker", "");
                KochavaManager.GetInstance().SarbaKochava_Init("Tracker", "kobravivel123");
            }
        });
        oUnityThread.start();
        oUnityThread.join();
        assertTrue(ShadowLog.getLogsForTag("Kochava").isEmpty());
        idle();
        // Exactly one tracker entry is logged, and it ends with the nonempty key.
        assertEquals(1, ShadowLog.getLogsForTag("Kochava").size());
        assertTrue(ShadowLog.getLogsForTag("Kochava").get(0).msg.endsWith("kobravivel123"));
    }

    @Test
    public void showStoreOpensTheReferralStore()
    {
        DRSManager.GetInstance().SarbaDRSMgr_Init("Store");
        DRSManager.GetInstance().SarbaDRSMgr_ShowStore();
        Intent oStore = shadowOf(activity).getNextStartedActivity();
        assertEquals(DMNReferralStoreActivity.class.getName(), oStore.getComponent().getClassName());
        // The store activity is fully set up and not finishing, which shows the intent carried
        // what it needs to open.
        assertFalse(Robolectric.buildActivity(DMNReferralStoreActivity.class, oStore).setup().get().isFinishing());
    }
}
