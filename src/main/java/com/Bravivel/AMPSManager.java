package com.Bravivel;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.IOException;

/**
 * Singleton bridge between the DMO asset manager and a Unity GameObject. Every result goes back as
 * a Unity message whose payload starts with "Success:" or "Failed:".
 */
public class AMPSManager implements DMOAssetDownloaderDelegateProtocol, DMOAssetManagerDelegateProtocol
{
    static final String LOGNAME = "AMPSManager";

    // Singleton elements
    private static AMPSManager ms_Instance = null;
    private DMOAssetManager m_Manager = null;
    private String m_GameObjectName = "";
    private String m_WorkFolder = "";
    private String m_AssetFilename = "";
    private boolean m_LoadedAssetList = false;



    public static AMPSManager GetInstance()
    {
        if( ms_Instance == null )
            ms_Instance = new AMPSManager();
        return ms_Instance;
    }


    // --------------------------------------------------
    //
    // Plugin Initialization
    //
    // --------------------------------------------------
    public boolean SarbaAMPS_Init( String ao_GameObjectName, String ao_AppName, String ao_Version, String ao_Locale )
    {
        // A second Init returns false and keeps the first manager, GameObject and work folder.
        if( m_Manager != null )
            return false;
        // An empty app name or version is rejected before any state changes. The locale is not
        // checked.
        if( ao_AppName.length() == 0 || ao_Version.length() == 0 )
            return false;

        m_GameObjectName = ao_GameObjectName;

        // Assets are stored in the application's external files folder
        m_WorkFolder = MainActivity.GetInstance().getExternalFilesDir( null ).getAbsolutePath();

        // The manager receives the folder before the trailing slash is added. The paths below are
        // built by plain concatenation, so "/x/files" becomes "/x/files/" and the database is
        // "/x/files/AssetDB.dat".
        m_Manager = new DMOAssetManager( m_WorkFolder, ao_AppName, ao_Locale, "hq", ao_Version, MainActivity.GetInstance() );

        if( !m_WorkFolder.endsWith( "/" ) )
            m_WorkFolder = m_WorkFolder + "/";

        m_AssetFilename = m_WorkFolder + "AssetDB.dat";
        // This stays false unless the restore below succeeds. It later decides whether the catalog
        // is rebuilt and saved after a server download.
        m_LoadedAssetList = false;

        // Reload the local asset list
        try
        {
            m_Manager.restoreLocalAssetCatalogStateFromFileAtPath( m_AssetFilename );
            m_LoadedAssetList = true;
            // Only reached when the restore did not throw, so Unity gets the restored catalog
            // right away.
            SendCatalogInfo();
        }
        catch( IOException ao_Exception )
        {
            // It could not reload then maybe it does not exists
            // or it was deleted, anyways we get rid of it as soon as new data is available from the server
            // But it's still necessary to send an update catalog message so Unity knows the default value of the local
            // catalog
            MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "SarbaAMPS_CatalogUpdate", "Success:[]" );
        }

        return true;
    }


    // --------------------------------------------------
    //
    // Initiates the procedure to find out if there are new
    // assets available for download or overwrite
    //
    // --------------------------------------------------
    boolean SarbaAMPS_UpdateCatalog()
    {
        boolean bStatus = true;

        // Returns false without starting anything when not initialized, when offline, or when
        // getDownloadState() reports true. True only means the request was issued; the outcome
        // arrives through the delegate callbacks.
        if( m_Manager == null || !m_Manager.isNetworkReachable( MainActivity.GetInstance() ) || m_Manager.getDownloadState() )
            bStatus = false;
        else
            m_Manager.downloadAssetCatalogFromServerBuildAssetCatalog( !m_LoadedAssetList, this );

        return bStatus;
    }


    // --------------------------------------------------
    //
    // Request the download (or redownload) of an asset
    //
    // --------------------------------------------------
    boolean SarbaAMPS_DownloadAsset( String ao_AssetID, boolean ab_Force )
    {
        if( m_Manager == null || !m_Manager.isNetworkReachable( MainActivity.GetInstance() ) )
            return false;

        DMOAsset oAsset = m_Manager.assetNamed( ao_AssetID );

        // An ID unknown to the manager returns false and starts nothing.
        if( oAsset == null )
            return false;

        // Fetches when forced, when the local copy is not verified, or when the server has a newer
        // version. Otherwise it returns false and nothing is downloaded.
        if( ab_Force || !oAsset.isVerified() || m_Manager.serverHasNewerVersionForAssetNamed( ao_AssetID ) )
        {
            // The ID is passed twice. onAssetDownloadComplete looks the asset up by the string it
            // receives.
            m_Manager.downloadAssetNamed( ao_AssetID, m_Manager.latestVersionForAssetNamed( ao_AssetID ), ao_AssetID, this );
            return true;
        }

        return false;
    }


    // --------------------------------------------------
    //
    // Stops the downloads manager
    //
    // --------------------------------------------------
    void SarbaAMPS_StopDownloads()
    {
        if( m_Manager != null )
            m_Manager.stopAllDownloads();
    }


    // ---------------------------------------------------------------------------------------------
    //
    // This method is meant to look for both a server asset catalog and a local asset catalog
    // and send the resulting local catalog to Unity
    //
    // ---------------------------------------------------------------------------------------------
    void SendCatalogInfo()
    {
        // Basic checks for failure
        if( m_Manager == null || m_GameObjectName.length() == 0 )
            return;

        // Make a copy of the local catalog if there is a pending server copy
        if( m_Manager.getServerAssetCatalog().size() > 0 )
            m_Manager.appendNewServerAssetsToLocalAssetCatalog();

        // parse all the local asset information
        // JSON Format is like: [{"id":"id","file":"filepath","newversion":true|false}]
        String oJSONString = "Success:[";
        // The separator is empty before the first entry and "," after it, so there is no trailing
        // comma. An empty catalog yields "Success:[]", the same payload Init sends when nothing
        // could be restored.
        String oSeparator = "", oNewVersion, oFilename;
        for(String oAssetID : m_Manager.getCurrentLocalAssetCatalog().keySet()){
            DMOAsset oLocalAsset = m_Manager.assetNamed( oAssetID );
            oFilename = "";
            oNewVersion = "false";
            if( m_Manager.serverHasNewerVersionForAssetNamed(oAssetID) )
                oNewVersion = "true";
            // "file" stays "" until the asset is verified, which lets Unity tell catalogued assets
            // from downloaded ones.
            if( oLocalAsset.isVerified() )
                oFilename = m_WorkFolder + oLocalAsset.getFileName();

            String oAssetJSON = "{\"id\":\"" + oAssetID + "\",\"file\":\"" + oFilename + "\",\"newversion\":" + oNewVersion + "}";
            oJSONString += oSeparator + oAssetJSON;
            oSeparator = ",";
        }
        oJSONString += "]";

        // Send JSON info to unity
        MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "SarbaAMPS_CatalogUpdate", oJSONString );
    }


    // --------------------------------------------------
    //
    // Download of asset catalog finished successfully
    //
    // --------------------------------------------------
    @Override
    public void assetManagerServerListDidFinishLoading()
    {
        // Save the new asset catalog into a file for later use
        if( m_LoadedAssetList == false )
        {
            // Saved only when Init found no stored catalog, so a restored catalog is never
            // overwritten here.
            SaveAssetList();
        }

        SendCatalogInfo();
    }


    // --------------------------------------------------
    //
    // Download of asset catalog failed with error
    //
    // --------------------------------------------------
    @Override
    public void assetManagerServerListDidFailWithError( Throwable ao_Throwable )
    {
        // Error in the format: Failed:Reason_For_Failure
        String oErrorString = "Failed:" + ao_Throwable.getLocalizedMessage();
        // Failures use the same message name as successes. Unity tells them apart by the prefix.
        MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "SarbaAMPS_CatalogUpdate", oErrorString );
    }


    // --------------------------------------------------
    //
    // Save the asset list to a file
    //
    // --------------------------------------------------
    private void SaveAssetList()
    {
        if( m_Manager != null )
        {
            try
            {
                // A failed save is only logged. The next Init then finds no file and falls back to
                // "Success:[]".
                m_Manager.saveLocalAssetCatalogStateToFileAtPath( m_AssetFilename );
            }
            catch( IOException ao_Exception )
            {
                MainActivity.GetInstance().LogError( LOGNAME, "Failed to save Asset database: " + ao_Exception.getLocalizedMessage() );
            }
        }
    }


    // --------------------------------------------------
    //
    // Notification that an asset download has finished
    //
    // --------------------------------------------------
    @Override
    public void onAssetDownloadComplete( String ao_AssetID )
    {
        DMOAsset oAsset = m_Manager.assetNamed( ao_AssetID );
        // Marking the asset verified makes SendCatalogInfo report its path. It also makes
        // DownloadAsset skip it unless forced or a newer version exists.
        oAsset.setVerified( true );
        m_Manager.markDownloadStatusOfAssetNamed( ao_AssetID, true );

        // String JSON format: Success:{"id":"dsfshilk","file":"fullfilepath","newversion":false}
        String oAssetJSON = "Success:{\"id\":\"" + ao_AssetID + "\",\"file\":\"" + m_WorkFolder + oAsset.getFileName() + "\",\"newversion\":false}";
        // "newversion" is always false here because the latest version was just requested.
        MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "SarbaAMPS_AssetDownload", oAssetJSON );
    }

    // --------------------------------------------------
    //
    // Notification that a download has been cancelled
    //
    // --------------------------------------------------
    @Override
    public void onAssetDownloadCancelled( String ao_AssetID )
    {
        // Send a reply to unity whenever an asset download has been cancelled
        String oAssetJSON = "Failed:{\"id\":\"" + ao_AssetID + "\",\"reason\":\"Download was canceled\"}";
        // Cancellation shares the "SarbaAMPS_AssetDownload" message with success and failure. The
        // "Failed:" prefix marks it.
        MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "SarbaAMPS_AssetDownload", oAssetJSON );
    }


    // --------------------------------------------------
    //
    // Notification of an asset download progress
    //
    // --------------------------------------------------
    @Override
    public void onAssetDownloadProgressUpdate( String ao_AssetID, float af_Progress )
    {
        // Ignore this information
    }


    /**
     * Intentionally empty. Per-asset completion is reported by onAssetDownloadComplete.
     */
    @Override
    public void onAssetDownloadAllFinished()
    {
    }


    @Override
    public void onAssetDownloadStarted( String ao_AssetID )
    {
        // Ignore this information
    }


    // --------------------------------------------------
    //
    // Notification that an asset download has failed
    //
    // --------------------------------------------------
    @Override
    public void onAssetDownloadFailed( String ao_AssetID, Exception ao_Exception )
    {
        // Error in the format: Failed:{"id":"id","reason":"Reason_For_Failure"}
        String oAssetJSON = "Failed:{\"id\":\"" + ao_AssetID + "\",\"reason\":\"" + ao_Exception.getLocalizedMessage() + "\"}";
        MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "SarbaAMPS_AssetDownload", oAssetJSON );
    }


    // --------------------------------------------------
    //
    // Notification of total asset download progress
    //
    // --------------------------------------------------
    @Override
    public void onAssetDownloadTotalProgressUpdate( float af_Progress )
    {
        // Ignore this information
    }
}
