/*
 * Runs the plug-in once from start to end as a single Robolectric test, in the order a game
 * session might use it. It launches the activity, then exercises the core helpers, the
 * expansion-file downloader, the asset manager against a local HTTP server, and finally the
 * tracker and the referral store. Where a step waits on a person or the system, the code acts for
 * them through Robolectric shadows: it clicks a dialog button, answers an activity result, binds
 * and starts a service, or advances the main looper's clock. After each step, show prints the
 * messages logged under the tag "Unity" since its previous call, so m_Shown only ever grows.
 */
package com.Bravivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mobilenetwork.referralstore.DMNReferralStoreActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import assetserver.AssetServer;
import devicemedia.MediaStoreProvider;

/**
 * The start: plays Unity's part under Robolectric, the Android host. It launches MainActivity, calls
 * the plug-in's Unity-facing entries as the game's C# scripts would, does the user's and the
 * system's part where a job needs it, and prints every message that Unity receives.
 * Run with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    /**
     * Counts the "Unity" log entries already printed. show advances it, and the asset steps pass
     * m_Shown + 1 to idle so that it waits for exactly one message more than has been printed.
     */
    private int m_Shown = 0;

    /** Prints the step, then each message that Unity received since the last step. */
    private void show(String ao_Step)
    {
        System.out.println("> " + ao_Step);
        // Reads the whole list each time and prints from index m_Shown onward. For example, with
        // three entries logged and m_Shown at 1, entries 1 and 2 are printed and m_Shown ends at
        // 3.
        List<ShadowLog.LogItem> oMessages = ShadowLog.getLogsForTag("Unity");
        for (; m_Shown < oMessages.size(); ++m_Shown)
            System.out.println("    Unity received " + oMessages.get(m_Shown).msg);
    }

    /** Lets the UI thread run, and waits for the answers that come from other threads. */
    private void idle(int ai_ExpectedMessages) throws InterruptedException
    {
        // Polls every 10 ms for at most 1000 rounds, about ten seconds, until the log holds the
        // expected count. With 0 the loop ends at once, because a size is never below zero. A
        // timeout does not fail the run; the method simply goes on.
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("Unity").size() < ai_ExpectedMessages; ++i)
            Thread.sleep(10);
        // Runs the work posted to the main looper, after the wait, so that anything another thread
        // posted meanwhile is run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception
    {
        // setup() drives the activity through create, start, resume and visible, so it is in the
        // state of a launched game activity.
        MainActivity oActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("MainActivity launched: " + oActivity.GetApplicationTitle() + " (" + oActivity.GetApplicationPackageName()
                + "), restricted account " + MainActivity.IsAccountRestricted() + ", free memory " + MainActivity.HWUtils_getFreeMemory(false));
        // The message appears as a "Unity" log entry, which the next show call prints.
        oActivity.SendUnityMessage("Example", "Hello", "from the plug-in");
        show("SendUnityMessage");

        // Registers "Core" as the object name that later answers such as Core/RateThisAppResult
        // are sent to.
        CoreFunctionalities.CoreFunctionalities_Init("Core");
        CoreFunctionalities.CoreFunctionalities_ShowRateThisApp("Rate Bravivel", "Enjoying the game?", "OK", "Later", "com.Bravivel");
        // Clicking the positive button plays the user's part. The answer and the store launch are
        // posted work, so idle(0) runs them before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // read only once.
        show("ShowRateThisApp, the user presses OK; the store opens " + shadowOf(oActivity).getNextStartedActivity().getDataString());
        CoreFunctionalities.CoreFunctionalities_DetectMuteSwitch();
        show("DetectMuteSwitch");
        // Registers a media provider under the authority "media" so the picked content URI can
        // resolve to a file path. Without it, CoreFunctionalitiesTest shows the path comes back
        // empty.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        CoreFunctionalities.CoreFunctionalities_OpenImagePicker();
        Intent oPick = shadowOf(oActivity).getNextStartedActivityForResult().intent;
        // Answers the picker as the gallery would, with an image URI. receiveResult delivers it to
        // the activity's onActivityResult.
        shadowOf(oActivity).receiveResult(oPick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        show("OpenImagePicker (" + oPick.getType() + "), the user picks an image");

        GooglePlayDownloader oDownloader = GooglePlayDownloader.GetInstance();
        // The key given here is what GooglePlayDownloaderService returns from getPublicKey.
        oDownloader.Init("Obb", "EXAMPLE_PUBLIC_KEY");
        show("GooglePlayDownloader Init: already downloaded " + oDownloader.IsAlreadyDowloaded() + ", " + oDownloader.GetExpansionFilename());
        // A real service cannot be bound under Robolectric, so the created service's binder is
        // registered for its component before StartDownload binds to it.
        ServiceController<GooglePlayDownloaderService> oService = Robolectric.buildService(GooglePlayDownloaderService.class).create();
        shadowOf(oActivity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(oActivity, GooglePlayDownloaderService.class), oService.get().onBind(null));
        oDownloader.StartDownload();
        idle(0);
        // StartDownload only records a start request. getNextStartedService takes that intent, and
        // startCommand runs the service's onStartCommand with it and start id 1.
        oService.withIntent(shadowOf(oActivity.getApplication()).getNextStartedService()).startCommand(0, 1);
        idle(0);
        show("StartDownload, the service bound and started");
        oDownloader.PauseDownload(true);
        idle(0);
        show("PauseDownload(true): paused " + oDownloader.IsDownloadPaused());
        oDownloader.MountOBB();
        // Building the mounting activity from the intent MountOBB started and creating it starts
        // its delay. GooglePlayDownloaderTest shows CanLoadLevel is sent after 350 ms, so the
        // clock is advanced by that much.
        Robolectric.buildActivity(GooglePlayDownloaderOBBMountingActivity.class, shadowOf(oActivity).getNextStartedActivity()).create();
        shadowOf(Looper.getMainLooper()).idleFor(350, TimeUnit.MILLISECONDS);
        show("MountOBB, 350 ms later");

        HttpServer oServer = AssetServer.start(new File("stubs/assetserver"));
        // The asset manager takes its server base address from this property, so it must be set
        // before any request is made.
        System.setProperty("amps.server", AssetServer.address(oServer));
        AMPSManager oAssets = AMPSManager.GetInstance();
        oAssets.SarbaAMPS_Init("Amps", "Bravivel", "1.0", "en");
        show("SarbaAMPS_Init");
        oAssets.SarbaAMPS_UpdateCatalog();
        // The catalog answer arrives from another thread, so this waits for one message beyond
        // those already printed.
        idle(m_Shown + 1);
        show("SarbaAMPS_UpdateCatalog");
        oAssets.SarbaAMPS_DownloadAsset("level2", false);
        idle(m_Shown + 1);
        show("SarbaAMPS_DownloadAsset(level2)");
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        oServer.stop(0);

        KochavaManager.GetInstance().SarbaKochava_Init("Tracker", "kobravivel-example");
        // Prints the first entry the tracker logged under its own tag during Init.
        show("SarbaKochava_Init: " + ShadowLog.getLogsForTag("Kochava").get(0).msg);
        DRSManager.GetInstance().SarbaDRSMgr_Init("Store");
        DRSManager.GetInstance().SarbaDRSMgr_ShowStore();
        Intent oStore = shadowOf(oActivity).getNextStartedActivity();
        // setup() fully launches the store activity, so a failure while it starts shows up in this
        // run.
        Robolectric.buildActivity(DMNReferralStoreActivity.class, oStore).setup();
        show("SarbaDRSMgr_ShowStore: opened " + oStore.getComponent().getShortClassName());
    }
}
