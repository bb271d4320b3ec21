/*
 * Drives the download of the main expansion (OBB) file with the Google Play downloader library and
 * reports its progress to a GameObject. Init reads the expected size as decimal text from the raw
 * resource expansioninfo and builds the file name from the app version code. It deletes any
 * existing file whose size differs, so m_DownloadIsRequired ends false only when a file of the
 * expected size is present. StartDownload then creates and connects the client stub on the UI
 * thread, registers this object with MainActivity and asks the library to start
 * GooglePlayDownloaderService. The library answers through onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress, which forward states and progress as messages.
 * One instance is shared through GetInstance, and the stub, service proxy and paused flag it holds
 * are filled in by these steps, so PauseDownload does nothing until the service has connected.
 */
package com.Bravivel;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// -----------------------------------------------------------------------------------
//
// Manages the download state of the OBB game activity
//
// -----------------------------------------------------------------------------------
public class GooglePlayDownloader extends MainActivityCallback implements IDownloaderClient
{
    static final String LOGNAME = "GooglePlayDownloader";

    // Singleton elements
    private static GooglePlayDownloader ms_Instance = null;
    /**
     * Static, so the key stored by a successful Init is what GetPublicKey returns; it stays empty
     * until then.
     */
    private static String ms_PublicKey = "";
    /**
     * Empty until Init succeeds; once it is set, later Init calls return true at once.
     */
    private String m_GameObjectName = "";
    /**
     * Bare expansion file name from Helpers; the next field holds the full save path.
     */
    private String m_ObbFilename = "";
    private String m_OBBFullFilename = "";
    /**
     * False until Init runs. Init sets it true and clears it again when a matching file exists,
     * and STATE_COMPLETED also clears it.
     */
    private boolean m_DownloadIsRequired = false;
    /**
     * Proxy to the download service; it stays null until onServiceConnected, which is why
     * PauseDownload checks it.
     */
    private IDownloaderService m_RemoteService = null;
    /**
     * Created by StartDownload; OnStart and OnStop act on it only once it exists.
     */
    private IStub m_DownloaderClientStub = null;
    private boolean m_DownloadIsPaused = false;

    public static GooglePlayDownloader GetInstance()
    {
        if( ms_Instance == null )
            ms_Instance = new GooglePlayDownloader();
        return ms_Instance;
    }


    // ----------------------------------------------------------------------------
    //
    // Check if the expansion file has already been downloaded and it is valid
    //
    // ----------------------------------------------------------------------------
    public boolean IsAlreadyDowloaded()
    {
        // True when Init found a file of the expected size or a download has completed; it is also
        // true before Init runs, since the flag starts false.
        return !m_DownloadIsRequired;
    }


    // ----------------------------------------------------------------------------
    //
    // Returns the public key used to perform source license validation
    //
    // ----------------------------------------------------------------------------
    public String GetPublicKey()
    {
        return ms_PublicKey;
    }


    // ----------------------------------------------------------------------------
    //
    // Returns the full file name of the expansion
    //
    // ----------------------------------------------------------------------------
    public String GetExpansionFilename()
    {
        return m_OBBFullFilename;
    }


    // ---------------------------------------------------------------------------
    //
    // Initiates the library
    //
    // Returns false if the expansion info or the package information could not
    // be read
    //
    // ---------------------------------------------------------------------------
    public boolean Init( String ao_GameObjectName, String ao_PublicKey )
    {
        // A repeated call after a success returns true without re-reading anything or changing the
        // name or key. A failed call leaves the name empty, so it can be retried.
        if( m_GameObjectName.length() != 0 )
            return true;

        // A download is assumed to be needed until a matching file is found, and every failure
        // return below leaves the flag true.
        m_DownloadIsRequired = true;

        // Loading the project info
        int iResourceID = MainActivity.GetInstance().getResources().getIdentifier( "expansioninfo", "raw", MainActivity.GetInstance().getPackageName() );
        // getIdentifier returns 0 when no raw resource named expansioninfo exists.
        if( iResourceID <= 0 )
        {
            MainActivity.GetInstance().LogError( LOGNAME, "Failed to find the expansion info resource ID" );
            return false;
        }
        InputStream oInputStream = MainActivity.GetInstance().getResources().openRawResource( iResourceID );
        InputStreamReader oInputReader = new InputStreamReader( oInputStream );
        BufferedReader oReader = new BufferedReader( oInputReader );
        StringBuilder oStringBuilder = new StringBuilder();
        try
        {
            // Lines are joined without separators; readLine drops line endings, but any spaces in
            // the resource would make parseInt fail.
            for( ;; )
            {
                String oLine = oReader.readLine();
                if( oLine == null )
                    break;
                oStringBuilder.append( oLine );
            }
            oReader.close();
            oInputReader.close();
            oInputStream.close();
        }
        catch( IOException ao_Exception )
        {
            MainActivity.GetInstance().LogError( LOGNAME, "IO Exception: " + ao_Exception.getMessage() );
            return false;
        }

        MainActivity.GetInstance().Log( LOGNAME, "OBB info = " + oStringBuilder.toString() + " byte(s)" );

        String oDataString = oStringBuilder.toString();
        int iExpansionSize;
        try
        {
            // The resource must hold the expected size in bytes as a decimal int; any other text,
            // or a value beyond the int range, fails here.
            iExpansionSize = Integer.parseInt( oDataString );
        }
        catch( NumberFormatException ao_Exception )
        {
            MainActivity.GetInstance().LogError( LOGNAME, "Failed to extract the expansion info data" );
            return false;
        }

        // Checking some file stats
        try
        {
            // The version code chooses the file name, and the true argument selects the main
            // expansion file rather than the patch.
            PackageInfo oPackageInfo = MainActivity.GetInstance().getPackageManager().getPackageInfo( MainActivity.GetInstance().getPackageName(), 0 );
            m_ObbFilename = Helpers.getExpansionAPKFileName( MainActivity.GetInstance(), true, oPackageInfo.versionCode );

            // Search for the file if it has not yet been downloaded before
            MainActivity.GetInstance().Log( LOGNAME, "Looking for '" + m_ObbFilename +"'" );

            // Full path of the expansion file, which is also what GetExpansionFilename returns.
            m_OBBFullFilename = Helpers.generateSaveFileName( MainActivity.GetInstance(), m_ObbFilename );
            File oFile = new File( m_OBBFullFilename );
            if( oFile.exists() )
            {
                // Example: a 52428800-byte file checked against an expected 52428800 matches and
                // clears the flag, while a 52428000-byte file is deleted.
                int iFileLength = (int)oFile.length();
                if( iFileLength != iExpansionSize )
                {
                    MainActivity.GetInstance().Log( LOGNAME, "OBB Filesize mismatch ( " + Integer.toString( iFileLength ) + " != " + Integer.toString( iExpansionSize ) + " )" );
                    // The stale file is removed and the flag stays true, so StartDownload fetches
                    // it again.
                    oFile.delete();
                }
                else
                {
                    MainActivity.GetInstance().Log( LOGNAME, "OBB Filesize match! ( " + Integer.toString( iFileLength ) + " byte(s) )" );
                    // Marks the expansion as present, as does a completed download.
                    m_DownloadIsRequired = false;
                }
            }
            else
                MainActivity.GetInstance().Log( LOGNAME, "File not found. Must download it" );
        }
        catch( PackageManager.NameNotFoundException ao_Exception )
        {
            MainActivity.GetInstance().LogError( LOGNAME, "Failed to get package information: " + ao_Exception.getMessage() );
            return false;
        }

        // Name and key are stored last and only on success, so together they mark Init as done.
        m_GameObjectName = ao_GameObjectName;
        ms_PublicKey = ao_PublicKey;
        return true;
    }


    @Override
    public void onServiceConnected( Messenger ao_ServiceMessenger )
    {
        // Called by the library once the stub connects; the service receives the stub's messenger
        // so it can send states and progress back here. The stub already exists by then, because
        // StartDownload creates it before connecting.
        m_RemoteService = DownloaderServiceMarshaller.CreateProxy( ao_ServiceMessenger );
        m_RemoteService.onClientUpdated( m_DownloaderClientStub.getMessenger() );
    }


    @Override
    public void onDownloadStateChanged( int ai_NewState )
    {
        // An empty state means no NewState message is sent; only STATE_COMPLETED leaves it empty,
        // and that case sends DownloadFinished instead.
        String oNewState = "";
        MainActivity.GetInstance().Log( LOGNAME, "onDownloadStateChanged: " + Integer.toString( ai_NewState ) );

        switch( ai_NewState )
        {
            case IDownloaderClient.STATE_CONNECTING:
                oNewState = "CONNECTING";
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                // Only DOWNLOADING clears the paused flag. The four pause states below set it,
                // while SDCARD unavailable and the failure states leave it unchanged.
                m_DownloadIsPaused = false;
                oNewState = "DOWNLOADING";
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // Completion marks the file as present, so IsAlreadyDowloaded turns true and
                // StartDownload then returns at once.
                m_DownloadIsRequired = false;
                MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "DownloadFinished", "" );
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
                oNewState = "FETCHING_URL";
                break;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                oNewState = "ERROR:Failed to fetch URL";
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                m_DownloadIsPaused = true;
                oNewState = "PAUSED:Need cellular permission";
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                m_DownloadIsPaused = true;
                oNewState = "PAUSED:WIFI disabled, need cellular permission";
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                m_DownloadIsPaused = true;
                oNewState = "PAUSED:Paused by request";
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                m_DownloadIsPaused = true;
                oNewState = "PAUSED:Roaming";
                break;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                oNewState = "PAUSED:SDCARD unavailable";
                break;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                oNewState = "ERROR:Canceled";
                break;
            case IDownloaderClient.STATE_FAILED:
                oNewState = "ERROR:Unknown reason";
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                oNewState = "ERROR:Application is unlicensed";
                break;
            case IDownloaderClient.STATE_IDLE:
                oNewState = "IDLE";
                break;
            default:
                // Unlisted codes still reach the game; for example, state 42 sends "UNKNOWN:42".
                oNewState = "UNKNOWN:" + Integer.toString( ai_NewState );
        }

        if( oNewState.length() > 0 )
            MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "NewState", oNewState );
    }


    @Override
    public void onDownloadProgress( DownloadProgressInfo ao_ProgressInfo )
    {
        // Sent as four semicolon-separated fields: overall total, overall progress, time remaining
        // and current speed, for example "1000;250;3000;12.5".
        String oDownloadProgressString = Long.toString( ao_ProgressInfo.mOverallTotal ) + ";";
        oDownloadProgressString += Long.toString( ao_ProgressInfo.mOverallProgress ) + ";";
        oDownloadProgressString += Long.toString( ao_ProgressInfo.mTimeRemaining ) + ";";
        oDownloadProgressString += Float.toString( ao_ProgressInfo.mCurrentSpeed );

        MainActivity.GetInstance().SendUnityMessage( m_GameObjectName, "DownloadProgress", oDownloadProgressString );
    }


    // --------------------------------------------------
    //
    // Launch the download from the UI thread
    //
    // --------------------------------------------------
    public void StartDownload()
    {
        // Nothing starts when Init found a valid file; the flag is also false before Init has run,
        // so Init must come first.
        if( m_DownloadIsRequired == false )
            return;

        // Launch the downloader client on the UI thread
        m_DownloadIsPaused = false;
        // The stub is created, connected and registered and the service is started on the UI
        // thread.
        MainActivity.GetInstance().runOnUiThread( new Runnable() {
            public void run() {
                // This singleton is passed as the client, so the library's callbacks arrive at
                // onServiceConnected and the state and progress methods here.
                m_DownloaderClientStub = DownloaderClientMarshaller.CreateStub( GooglePlayDownloader.GetInstance(), GooglePlayDownloaderService.class );
                m_DownloaderClientStub.connect( MainActivity.GetInstance() );
                // Registering this object with MainActivity lets the overridden OnStart and OnStop
                // connect and disconnect the stub.
                MainActivity.GetInstance().RegisterCallback( GooglePlayDownloader.GetInstance() );

                Intent oIntentToLaunch, oLaunchIntent;
                try
                {
                    oLaunchIntent = MainActivity.GetInstance().getIntent();
                    // Copies the launch action and categories into a new intent for this activity,
                    // with NEW_TASK and CLEAR_TOP, so the pending intent reopens the game the way
                    // it was first launched.
                    oIntentToLaunch = new Intent( MainActivity.GetInstance(), MainActivity.GetInstance().getClass() );

                    oIntentToLaunch.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    oIntentToLaunch.setAction( oLaunchIntent.getAction() );
                    // getCategories returns null when the launch intent has no categories, hence
                    // the check.
                    if( oLaunchIntent.getCategories() != null )
                        for( String oCategory : oLaunchIntent.getCategories() )
                            oIntentToLaunch.addCategory( oCategory );
                    PendingIntent oPendingIntent = PendingIntent.getActivity( MainActivity.GetInstance(), 0, oIntentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT );

                    // A NameNotFoundException from this call is only printed; the game gets no
                    // message and the stub stays connected.
                    DownloaderClientMarshaller.startDownloadServiceIfRequired( MainActivity.GetInstance(), oPendingIntent, GooglePlayDownloaderService.class );
                }
                catch( PackageManager.NameNotFoundException ao_Exception )
                {
                    ao_Exception.printStackTrace();
                }
            }
        } );
    }


    // --------------------------------------------------
    //
    // Request whether the download is paused or not
    //
    // --------------------------------------------------
    public boolean IsDownloadPaused()
    {
        return m_DownloadIsPaused;
    }


    // --------------------------------------------------
    //
    // Pause or resume the current download
    //
    // --------------------------------------------------
    public void PauseDownload( boolean ab_Flag )
    {
        // Before onServiceConnected the call is ignored and the paused flag is left unchanged.
        if( m_RemoteService != null )
        {
            // The flag changes at once, before the service reports a state, and a later
            // onDownloadStateChanged can overwrite it.
            m_DownloadIsPaused = ab_Flag;
            if( ab_Flag == true )
                m_RemoteService.requestPauseDownload();
            else
                m_RemoteService.requestContinueDownload();
        }
    }


    // -------------------------------------------------------
    //
    // Connect to the download service to manage network requests
    //
    // -------------------------------------------------------
    @Override
    public void OnStart()
    {
        // Reconnects an existing stub when the activity starts, so the service can report to this
        // client again.
        if( m_DownloaderClientStub != null )
            m_DownloaderClientStub.connect( MainActivity.GetInstance() );
    }


    // --------------------------------------------------
    //
    // Disconnect from the downloads service to avoid any
    // more data downloads
    //
    // --------------------------------------------------
    @Override
    public void OnStop()
    {
        // Disconnects the stub when the activity stops, so no messages are sent to a stopped
        // activity.
        if( m_DownloaderClientStub != null )
            m_DownloaderClientStub.disconnect( MainActivity.GetInstance() );
    }


    // --------------------------------------------------
    //
    // Launch the OBB mounting activity
    //
    // --------------------------------------------------
    public void MountOBB()
    {
        Intent oIntent = new Intent( MainActivity.GetInstance(), GooglePlayDownloaderOBBMountingActivity.class );
        // The mounting activity receives the GameObject name in the GameObjectName extra, so it
        // can report to the same object.
        oIntent.putExtra( "GameObjectName", m_GameObjectName );
        MainActivity.GetInstance().startActivity( oIntent );
        // Replaces the default transition with the push_up_in and push_up_out anim resources,
        // which are looked up by name.
        MainActivity.GetInstance().overridePendingTransition( MainActivity.GetInstance().GetResourceID( "push_up_in", "anim" ), MainActivity.GetInstance().GetResourceID( "push_up_out", "anim" ) );
    }
}
