package com.mobilenetwork.referralstore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the referral store screen (an outside service, not rebuilt): an activity that opens
 * and shows one line saying it is the store.
 */
public class DMNReferralStoreActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView oText = new TextView(this);
        oText.setText("Referral store");
        setContentView(oText);
    }
}
