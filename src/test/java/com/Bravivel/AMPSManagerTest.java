/*
 * Tests the asset manager against the local file server from assetserver, whose address each test
 * writes into the "amps.server" property. Each test starts with a new manager singleton and stops
 * the server afterward. Catalog and asset answers come back as "Amps/…" Unity messages from
 * another thread, so the tests wait for them with awaitUnityMessage. Saved state lives in the
 * activity's external files folder, with the catalog in AssetDB.dat and each asset as its id plus
 * ".bundle", which lets a new manager be checked for restoring the catalog.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import assetserver.AssetServer;

public class AMPSManagerTest extends PluginTest
{
    /**
     * The catalog as served for the app name "Bravivel". Each entry's file is empty until that
     * asset is downloaded, after which it holds the local path.
     */
    private static final String CATALOG = "Success:[{\"id\":\"level2\",\"file\":\"\",\"newversion\":false},{\"id\":\"music\",\"file\":\"\",\"newversion\":false}]";

    private HttpServer m_Server;
    private String m_Folder;

    @Before
    public void startServer() throws Exception
    {
        m_Server = AssetServer.start(new File("stubs/assetserver"));
        System.setProperty("amps.server", AssetServer.address(m_Server));
        // Reset after the property is set, so that no manager left over from an earlier test keeps
        // its state.
        resetSingleton(AMPSManager.class);
        // Ends with a slash so that file names can be appended directly.
        m_Folder = activity.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    @After
    public void stopServer()
    {
        m_Server.stop(0);
    }

    /** Init, then the catalog from the server. */
    private AMPSManager updatedManager() throws Exception
    {
        AMPSManager oManager = AMPSManager.GetInstance();
        assertTrue(oManager.SarbaAMPS_Init("Amps", "Bravivel", "1.0", "en"));
        assertTrue(oManager.SarbaAMPS_UpdateCatalog());
        // Waits for the success reply, then clears the log so that callers see only the messages
        // their own steps cause.
        awaitUnityMessage("Amps/SarbaAMPS_CatalogUpdate: Success:[{");
        ShadowLog.clear();
        return oManager;
    }

    @Test
    public void initWithoutStoredCatalogSendsAnEmptyOneAndNeedsAnAppName()
    {
        // Init fails with an empty app name. With a name and nothing stored, it sends an empty
        // catalog right away.
        assertFalse(AMPSManager.GetInstance().SarbaAMPS_Init("Amps", "", "1.0", "en"));
        assertTrue(AMPSManager.GetInstance().SarbaAMPS_Init("Amps", "Bravivel", "1.0", "en"));
        assertEquals("Amps/SarbaAMPS_CatalogUpdate: Success:[]", lastUnityMessage());
    }

    @Test
    public void updatedCatalogIsSentSavedAndRestored() throws Exception
    {
        AMPSManager.GetInstance().SarbaAMPS_Init("Amps", "Bravivel", "1.0", "en");
        assertTrue(AMPSManager.GetInstance().SarbaAMPS_UpdateCatalog());
        assertEquals("Amps/SarbaAMPS_CatalogUpdate: " + CATALOG, awaitUnityMessage("Amps/SarbaAMPS_CatalogUpdate: Success:[{"));
        assertTrue(new File(m_Folder + "AssetDB.dat").isFile());

        // A new manager that never calls UpdateCatalog still sends the full catalog on Init, which
        // shows it was read back from AssetDB.dat.
        resetSingleton(AMPSManager.class);
        ShadowLog.clear();
        AMPSManager.GetInstance().SarbaAMPS_Init("Amps", "Bravivel", "1.0", "en");
        assertEquals("Amps/SarbaAMPS_CatalogUpdate: " + CATALOG, lastUnityMessage());
    }

    @Test
    public void downloadedAssetIsSavedAndListedWithItsFile() throws Exception
    {
        AMPSManager oManager = updatedManager();
        // An id that is not in the catalog is refused at once.
        assertFalse(oManager.SarbaAMPS_DownloadAsset("nothing", false));
        assertTrue(oManager.SarbaAMPS_DownloadAsset("level2", false));
        assertEquals("Amps/SarbaAMPS_AssetDownload: Success:{\"id\":\"level2\",\"file\":\"" + m_Folder + "level2.bundle\",\"newversion\":false}",
                awaitUnityMessage("Amps/SarbaAMPS_AssetDownload: "));
        assertEquals("level 2 asset bundle\n", new String(Files.readAllBytes(new File(m_Folder + "level2.bundle").toPath())));
        // Once level2 has been downloaded, asking for it again returns false.
        assertFalse(oManager.SarbaAMPS_DownloadAsset("level2", false));

        // After a new update, the catalog entry for level2 still carries the downloaded file's
        // path.
        assertTrue(oManager.SarbaAMPS_UpdateCatalog());
        assertTrue(awaitUnityMessage("Amps/SarbaAMPS_CatalogUpdate: ").contains("{\"id\":\"level2\",\"file\":\"" + m_Folder + "level2.bundle\",\"newversion\":false}"));
    }

    @Test
    public void serverErrorFailsTheCatalogUpdate() throws Exception
    {
        // The server has no files for this app name, so it answers 404 and the update reports
        // Failed with that status.
        assertTrue(AMPSManager.GetInstance().SarbaAMPS_Init("Amps", "NoSuchGame", "1.0", "en"));
        assertTrue(AMPSManager.GetInstance().SarbaAMPS_UpdateCatalog());
        assertTrue(awaitUnityMessage("Amps/SarbaAMPS_CatalogUpdate: Failed:").contains("HTTP 404"));
    }

    @Test
    public void stoppingADownloadSendsTheCancelMessage() throws Exception
    {
        AMPSManager oManager = updatedManager();
        // This socket accepts the connection but never answers, so the download stays in progress
        // and can be cancelled.
        ServerSocket oSilentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("amps.server", "http://127.0.0.1:" + oSilentServer.getLocalPort());
        assertTrue(oManager.SarbaAMPS_DownloadAsset("music", true));
        Socket oRequest = oSilentServer.accept();
        oManager.SarbaAMPS_StopDownloads();
        // Checked without waiting, so StopDownloads sends the cancel message before it returns.
        assertEquals("Amps/SarbaAMPS_AssetDownload: Failed:{\"id\":\"music\",\"reason\":\"Download was canceled\"}", lastUnityMessage());
        // After 300 ms there is still only one message: the aborted request produces no second
        // reply.
        Thread.sleep(300);
        assertEquals(1, unityMessages().size());
        oRequest.close();
        oSilentServer.close();
    }

    @Test
    public void offlineCatalogUpdateIsRefused()
    {
        assertTrue(AMPSManager.GetInstance().SarbaAMPS_Init("Amps", "Bravivel", "1.0", "en"));
        // A null active network means offline, and UpdateCatalog then returns false instead of
        // trying the server.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AMPSManager.GetInstance().SarbaAMPS_UpdateCatalog());
    }
}
