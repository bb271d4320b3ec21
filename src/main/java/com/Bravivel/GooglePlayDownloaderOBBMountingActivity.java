/*
 * Waits briefly after creation, then tells the Unity object named by the intent's "GameObjectName"
 * extra that it can load a level, and closes itself. Every step goes through the MainActivity
 * singleton, so that activity must already exist.
 */
package com.Bravivel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class GooglePlayDownloaderOBBMountingActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Runnable oTask = new Runnable()
        {
            @Override
            public void run()
            {
                final String oGameObjectName = getIntent().getStringExtra("GameObjectName");

                MainActivity.GetInstance().SendUnityMessage(oGameObjectName, "CanLoadLevel", "");

                finish();
                // This must follow finish() to replace the default exit animation. Both animation
                // IDs are looked up by name at run time, and a name with no matching resource
                // yields 0.
                overridePendingTransition(
                       MainActivity.GetInstance().GetResourceID("push_down_in", "anim"),   // Open animation
                       MainActivity.GetInstance().GetResourceID("push_down_out", "anim")); // Close animation
            }
        };

        new Handler().postDelayed(oTask, 350);   // Wait 350ms before notifying Unity.
    }
}
