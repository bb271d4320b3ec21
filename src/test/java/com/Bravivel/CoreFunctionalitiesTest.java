/*
 * Tests the core helpers that report to Unity under the object name "Core": the rate dialog, the
 * mute check and the media pickers. Each test plays the user's part through Robolectric, by
 * clicking or cancelling the latest AlertDialog or by answering a started activity with
 * receiveResult. Dialog answers are posted to the main looper, so they are read only after idle().
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import devicemedia.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoreFunctionalitiesTest extends PluginTest
{
    @Before
    public void init()
    {
        CoreFunctionalities.CoreFunctionalities_Init("Core");
    }

    /**
     * The package name given here is the one the store intent's market URI carries.
     */
    private AlertDialog showRateDialog()
    {
        CoreFunctionalities.CoreFunctionalities_ShowRateThisApp("Rate us", "Enjoying it?", "OK", "Later", "com.example.game");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogOkAnswersYesAndOpensTheStore()
    {
        showRateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Core/RateThisAppResult: YES", lastUnityMessage());
        Intent oStore = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, oStore.getAction());
        assertEquals("market://details?id=com.example.game", oStore.getDataString());
    }

    @Test
    public void rateDialogOkWithNoStoreInstalledStillAnswersYes()
    {
        // checkActivities(true) makes starting an activity that nothing resolves throw, as on a
        // device without a store. The answer must still be YES.
        shadowOf(activity.getApplication()).checkActivities(true);
        showRateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Core/RateThisAppResult: YES", lastUnityMessage());
    }

    @Test
    public void rateDialogCancelButtonAndBackAnswerNo()
    {
        showRateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // cancel() acts as the back key. Both this and the negative button answer NO, and neither
        // starts an activity.
        showRateDialog().cancel();
        idle();
        assertEquals("[Core/RateThisAppResult: NO, Core/RateThisAppResult: NO]", unityMessages().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void muteSwitchFollowsTheMusicVolume()
    {
        AudioManager oAudio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A music stream volume of 0 reads as muted, and a volume of 4 reads as not muted.
        oAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        CoreFunctionalities.CoreFunctionalities_DetectMuteSwitch();
        assertEquals("Core/Mute_State: true", lastUnityMessage());
        oAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        CoreFunctionalities.CoreFunctionalities_DetectMuteSwitch();
        assertEquals("Core/Mute_State: false", lastUnityMessage());
    }

    @Test
    public void pickersSendThePickedFilePathOrNothingWhenCancelled()
    {
        // With the media provider registered, the picked URI resolves to a path. The trailing
        // number 42 in the URI appears at the end of the path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        CoreFunctionalities.CoreFunctionalities_OpenImagePicker();
        Intent oPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, oPick.getAction());
        assertEquals("image/*", oPick.getType());
        shadowOf(activity).receiveResult(oPick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        assertEquals("Core/PickedResult: /storage/emulated/0/DCIM/42", lastUnityMessage());

        // Only the requested video type and the empty answer on cancel are checked for the movie
        // picker.
        CoreFunctionalities.CoreFunctionalities_OpenMoviePicker(30f);
        oPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", oPick.getType());
        // A cancelled pick still gets an answer, with an empty path.
        shadowOf(activity).receiveResult(oPick, Activity.RESULT_CANCELED, null);
        assertEquals("Core/PickedResult: ", lastUnityMessage());
    }

    @Test
    public void pickedItemThatNoProviderAnswersSendsAnEmptyPath()
    {
        CoreFunctionalities.CoreFunctionalities_OpenImagePicker();
        Intent oPick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No provider holds the authority "gone", so no path is found and an empty one is sent.
        shadowOf(activity).receiveResult(oPick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/images/42")));
        assertEquals("Core/PickedResult: ", lastUnityMessage());
    }

    @Test
    public void resultForAnotherRequestLeavesThePickerWaiting()
    {
        CoreFunctionalities.CoreFunctionalities_OpenImagePicker();
        // A request code other than SELECT_PHOTO is ignored, so the picker keeps waiting and
        // answers the later matching result.
        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        assertFalse(unityMessages().toString().contains("PickedResult"));
        activity.onActivityResult(CoreFunctionalities.SELECT_PHOTO, Activity.RESULT_CANCELED, null);
        assertEquals("Core/PickedResult: ", lastUnityMessage());
    }
}
