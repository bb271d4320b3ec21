/*
 * Static bridge that lets the game open a rate-this-app dialog, read the music volume and open
 * gallery pickers, with results sent back as messages to the GameObject name stored by
 * CoreFunctionalities_Init. Results go through MainActivity.SendUnityMessage under the names
 * RateThisAppResult, Mute_State and PickedResult, so Init should run first; until then the target
 * name is null. Each picker request registers one shared PickerCallback with MainActivity and
 * starts a pick activity on the UI thread. The activity result returns to that callback, which
 * turns the picked content URI into a file path. The static flag msb_WaitingForPicker is set when
 * a picker launches and cleared once its result is handled, so the callback ignores results it did
 * not ask for.
 */
package com.Bravivel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;

public class CoreFunctionalities
{
    // Variables
    private static boolean msb_WaitingForPicker = false;
    /**
     * Request codes given to startActivityForResult; PickerCallback only handles results that
     * carry SELECT_PHOTO or SELECT_VIDEO.
     */
    protected static final int SELECT_PHOTO = 0x55005500;
    protected static final int SELECT_VIDEO = 0x55005501;
    /**
     * One callback instance is shared by both pickers and created lazily on the first open.
     */
    private static PickerCallback mso_PickerCallback = null;
    /**
     * Target of every message this class sends; it stays null until CoreFunctionalities_Init runs.
     */
    private static String m_CoreFunctionalitiesGO;


    // ----------------------------------------------------------------------------
    //
    // Initiate the engine. The GameObject serves as a callback for messages
    //
    // ----------------------------------------------------------------------------
    public static void CoreFunctionalities_Init( String ao_GameObjectName )
    {
        // Overwrites any earlier name, so later results, including those of a picker that is
        // already open, go to the new object.
        m_CoreFunctionalitiesGO = ao_GameObjectName;
    }


    // --------------------------------------------------
    //
    // Show a dialog asking the user to rate the app
    //
    // --------------------------------------------------
    public static void CoreFunctionalities_ShowRateThisApp( final String ao_Title, final String ao_Message, final String ao_OKText, final String ao_CancelText, final String ao_AppID )
    {
        // The dialog is built and shown on the UI thread; the final parameters are captured by the
        // Runnable and the listeners.
        MainActivity.GetInstance().runOnUiThread( new Runnable() {
            public void run() {
                AlertDialog.Builder oDialogBuilder = new AlertDialog.Builder( MainActivity.GetInstance() );
                oDialogBuilder.setMessage( ao_Message );
                oDialogBuilder.setTitle( ao_Title );
                oDialogBuilder.setPositiveButton( ao_OKText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface ao_Dialog, int ai_Which )
                    {
                        // YES is sent before the store is opened, so the game receives YES even
                        // when no store app can handle the intent.
                        MainActivity.GetInstance().SendUnityMessage( m_CoreFunctionalitiesGO, "RateThisAppResult", "YES" );

                        try
                        {
                            // The market scheme with details?id=<AppID> opens the store listing
                            // for that package; if no installed app handles it,
                            // ActivityNotFoundException is only logged.
                            MainActivity.GetInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ao_AppID)));
                        }
                        catch( ActivityNotFoundException ao_Exception )
                        {
                            MainActivity.GetInstance().LogError( "CoreFunctionalities", "No app store: " + ao_Exception.getMessage() );
                        }
                        ao_Dialog.dismiss();
                    }
                } );
                oDialogBuilder.setNegativeButton( ao_CancelText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface ao_Dialog, int ai_Which )
                    {
                        MainActivity.GetInstance().SendUnityMessage( m_CoreFunctionalitiesGO, "RateThisAppResult", "NO" );

                        ao_Dialog.dismiss();
                    }
                } );
                // Back or an outside tap cancels the dialog without a button click, so this
                // listener also reports NO; without it the game would get no answer.
                oDialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface ao_Dialog )
                    {
                        MainActivity.GetInstance().SendUnityMessage( m_CoreFunctionalitiesGO, "RateThisAppResult", "NO" );

                        ao_Dialog.dismiss();
                    }
                } );

                AlertDialog oDialog = oDialogBuilder.create();
                oDialog.show();
            }
        } );
    }


    // --------------------------------------------------
    //
    // Returns the current status of the mute switch
    //
    // --------------------------------------------------
    public static void CoreFunctionalities_DetectMuteSwitch()
    {
        // Reads the media stream volume rather than a hardware switch. A volume of 0 sends "true"
        // and any other level sends "false", as a message rather than a return value.
        AudioManager audioManager = (AudioManager)MainActivity.GetInstance().getSystemService( Context.AUDIO_SERVICE );
        if( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 )
        {
            MainActivity.GetInstance().SendUnityMessage( m_CoreFunctionalitiesGO, "Mute_State", "true" );
        }
        else
        {
            MainActivity.GetInstance().SendUnityMessage( m_CoreFunctionalitiesGO, "Mute_State", "false" );
        }
    }


    // --------------------------------------------------
    //
    // Open a picker to let the user choose a movie
    // from the gallery
    //
    // --------------------------------------------------
    public static boolean CoreFunctionalities_OpenMoviePicker( float af_MovieLength )
    {
        if( mso_PickerCallback == null )
            mso_PickerCallback = new PickerCallback();
        // The same instance is registered again on each open.
        MainActivity.GetInstance().RegisterCallback( mso_PickerCallback );

        MainActivity.GetInstance().runOnUiThread( new Runnable() {
            public void run() {
                // The flag is set on the UI thread just before launch, and the callback drops any
                // result while the flag is false.
                msb_WaitingForPicker = true;
                Intent oMoviePickerIntent = new Intent( Intent.ACTION_PICK );
                oMoviePickerIntent.setType( "video/*" );

                MainActivity.GetInstance().startActivityForResult( oMoviePickerIntent, SELECT_PHOTO );
            }
        } );

        // Returns true at once; the chosen path arrives later as a PickedResult message.
        return true;
    }


    // --------------------------------------------------
    //
    // Open a dialog to let the user choose an image from
    // the gallery. Edition is not possible now.
    //
    // --------------------------------------------------
    public static boolean CoreFunctionalities_OpenImagePicker()
    {
        if( mso_PickerCallback == null )
            mso_PickerCallback = new PickerCallback();
        MainActivity.GetInstance().RegisterCallback( mso_PickerCallback );

        MainActivity.GetInstance().runOnUiThread( new Runnable() {
            public void run() {
                msb_WaitingForPicker = true;
                Intent oPhotoPickerIntent = new Intent( Intent.ACTION_PICK );
                oPhotoPickerIntent.setType( "image/*" );
                MainActivity.GetInstance().startActivityForResult( oPhotoPickerIntent, SELECT_PHOTO );
            }
        } );

        return true;
    }


    //*******************************************************************************************
    //
    // Specialization of the MainActivity callback for this class
    //
    //*******************************************************************************************
    protected static class PickerCallback extends MainActivityCallback
    {
        /**
         * The waiting flag filters out results when no picker is pending, and the request code
         * filters out results of other requests.
         */
        public void OnActivityResult( int ai_RequestCode, int ai_ResultCode, Intent ao_Data )
        {
            if( msb_WaitingForPicker == false )
                return;
            if( ai_RequestCode == SELECT_PHOTO || ai_RequestCode == SELECT_VIDEO )
            {
                // For now we just get the picked file path
                if( ai_ResultCode == Activity.RESULT_OK )
                {
                    Uri oPickedURI = ao_Data.getData();
                    // Asks for the MediaStore DATA column, the file path behind the content URI;
                    // the query runs on whatever URI was picked, image or video.
                    String[] oFilePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor oCursor = MainActivity.GetInstance().getContentResolver().query( oPickedURI, oFilePathColumn, null, null, null );
                    // No cursor, no row or no path column reports "", as a cancel does.
                    String oPickedPath = "";
                    if( oCursor != null )
                    {
                        try
                        {
                            int iColumnIndex = oCursor.getColumnIndex( oFilePathColumn[0] );
                            // Only the first row is read; getColumnIndex returns -1 when the
                            // provider has no such column, which leaves the path empty.
                            if( oCursor.moveToFirst() && iColumnIndex >= 0 )
                                oPickedPath = oCursor.getString( iColumnIndex );
                        }
                        finally
                        {
                            // Closed in finally so the cursor is released even if reading the row
                            // throws.
                            oCursor.close();
                        }
                    }

                    // Example: a RESULT_OK pick whose row holds /sdcard/DCIM/a.jpg sends
                    // PickedResult with that path, while a cancelled pick sends an empty string.
                    MainActivity.GetInstance().SendUnityMessage( m_CoreFunctionalitiesGO, "PickedResult", oPickedPath );
                }
                else
                    MainActivity.GetInstance().SendUnityMessage( m_CoreFunctionalitiesGO, "PickedResult", "" );

                // Cleared only for the two picker codes, so an unrelated result leaves a pending
                // picker still waiting.
                msb_WaitingForPicker = false;
            }
        }
    }
}
