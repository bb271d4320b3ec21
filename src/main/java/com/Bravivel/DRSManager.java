/*
 * Singleton that stores a GameObject name and opens the referral store screen by starting
 * DMNReferralStoreActivity from MainActivity. SarbaDRSMgr_Init only records the name, and
 * SarbaDRSMgr_ShowStore does not read it, so the store opens whether or not Init has run.
 */
package com.Bravivel;

import android.content.Intent;

import com.mobilenetwork.referralstore.DMNReferralStoreActivity;

public class DRSManager
{
    static final String LOGNAME = "DRSManager";

    // Singleton elements
    private static DRSManager ms_Instance = null;
    private String m_DRSGameObjectName = "";

    public static DRSManager GetInstance()
    {
        if( ms_Instance == null )
            ms_Instance = new DRSManager();
        return ms_Instance;
    }


    // Name of the DRS GameObject
    public void SarbaDRSMgr_Init( String ao_GameObject )
    {
        m_DRSGameObjectName = ao_GameObject;
    }


    // --------------------------------------------------
    //
    // Shows the app store
    //
    // --------------------------------------------------
    public void SarbaDRSMgr_ShowStore()
    {
        Intent oIntent = new Intent( MainActivity.GetInstance(), DMNReferralStoreActivity.class );
        MainActivity.GetInstance().startActivity( oIntent );
    }
}
