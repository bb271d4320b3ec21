/*
 * Tests the expansion-file downloader, reported to Unity under the object name "Obb". It covers
 * how Init treats an existing file, the states a download reports as NewState messages, how its
 * service binding follows the activity's lifecycle, and the delayed load signal after mounting. A
 * new singleton is made before each test. The download service is created by Robolectric with its
 * binder registered for bindService, and startCommand is run by hand with the intent that
 * StartDownload started.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class GooglePlayDownloaderTest extends PluginTest
{
    /** The game as built with an expansion info that is not a number. */
    public static class BadInfoActivity extends MainActivity
    {
        @Override
        public Resources getResources()
        {
            Resources oResources = super.getResources();
            // Wraps the real assets, metrics and configuration, overriding only openRawResource.
            return new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), oResources.getConfiguration())
            {
                @Override
                public InputStream openRawResource(int ai_Id)
                {
                    return new ByteArrayInputStream("12 MB".getBytes());
                }
            };
        }
    }

    private GooglePlayDownloader m_Downloader;

    @Before
    public void newDownloader() throws Exception
    {
        resetSingleton(GooglePlayDownloader.class);
        m_Downloader = GooglePlayDownloader.GetInstance();
    }

    private File expansionFile(long al_Size) throws Exception
    {
        // Helpers.generateSaveFileName gives the path where the downloader looks for the main
        // expansion file of version 1 of com.Bravivel.
        File oFile = new File(Helpers.generateSaveFileName(activity, "main.1.com.Bravivel.obb"));
        oFile.getParentFile().mkdirs();
        RandomAccessFile oData = new RandomAccessFile(oFile, "rw");
        // setLength sizes the file without writing any data to it.
        oData.setLength(al_Size);
        oData.close();
        return oFile;
    }

    @Test
    public void initKeepsAFileOfTheRightSize() throws Exception
    {
        // 1048576 bytes (1 MiB) is the size Init keeps as complete, while the 1000-byte file in
        // the next test is deleted.
        File oFile = expansionFile(1048576);
        assertTrue(m_Downloader.Init("Obb", "KEY"));
        assertTrue(m_Downloader.IsAlreadyDowloaded());
        assertEquals(oFile.getPath(), m_Downloader.GetExpansionFilename());
        assertEquals("KEY", m_Downloader.GetPublicKey());
    }

    @Test
    public void initDeletesAFileOfAWrongSize() throws Exception
    {
        File oFile = expansionFile(1000);
        assertTrue(m_Downloader.Init("Obb", "KEY"));
        assertFalse(oFile.exists());
        assertFalse(m_Downloader.IsAlreadyDowloaded());
    }

    @Test
    public void initFailsWhenTheExpansionInfoIsNotANumber()
    {
        Robolectric.buildActivity(BadInfoActivity.class).setup();
        assertFalse(m_Downloader.Init("Obb", "KEY"));
    }

    @Test
    public void downloadReportsItsStatesAndReconnectsWithTheActivity()
    {
        assertTrue(m_Downloader.Init("Obb", "KEY"));
        ServiceController<GooglePlayDownloaderService> oService = Robolectric.buildService(GooglePlayDownloaderService.class).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, GooglePlayDownloaderService.class), oService.get().onBind(null));

        m_Downloader.StartDownload();
        idle();
        Intent oStarted = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GooglePlayDownloaderService.class.getName(), oStarted.getComponent().getClassName());
        oService.withIntent(oStarted).startCommand(0, 1);
        idle();
        // The service goes from IDLE to FETCHING_URL and then reports the unlicensed error, so no
        // data is downloaded here.
        assertEquals(Arrays.asList("Obb/NewState: IDLE", "Obb/NewState: FETCHING_URL", "Obb/NewState: ERROR:Application is unlicensed"), unityMessages());

        m_Downloader.PauseDownload(true);
        idle();
        assertEquals("Obb/NewState: PAUSED:Paused by request", lastUnityMessage());
        assertTrue(m_Downloader.IsDownloadPaused());

        // Stopping the activity unbinds the service and restarting it binds again, so the
        // downloader follows MainActivity's lifecycle.
        controller.pause().stop();
        assertEquals(0, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        controller.restart();
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void mountingTellsUnityToLoadAfter350Milliseconds()
    {
        m_Downloader.Init("Obb", "KEY");
        m_Downloader.MountOBB();
        Intent oMount = shadowOf(activity).getNextStartedActivity();
        ActivityController<GooglePlayDownloaderOBBMountingActivity> oMounting =
                Robolectric.buildActivity(GooglePlayDownloaderOBBMountingActivity.class, oMount).create();

        // Nothing has been sent at 349 ms, and one more millisecond brings the message, so the
        // delay is exactly 350 ms. After sending it, the mounting activity finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(349, TimeUnit.MILLISECONDS);
        assertEquals(null, lastUnityMessage());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals("Obb/CanLoadLevel: ", lastUnityMessage());
        assertTrue(oMounting.get().isFinishing());
    }
}
