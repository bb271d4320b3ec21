/*
 * Keeps one lazily created, process-wide instance that starts the Kochava tracker. Initialization
 * records the Unity object name, then builds the tracker on MainActivity's UI thread, so the
 * tracker field stays null until that posted task runs.
 */
package com.Bravivel;

import com.kochava.android.tracker.Feature;

public class KochavaManager
{
    static final String LOGNAME = "KochavaManager";

    private static KochavaManager ms_Instance = null;

    private Feature m_KochavaTracker;
    private String  m_GameObjectName;

    public KochavaManager()
    {
        m_KochavaTracker = null;
        m_GameObjectName = "";
    }

    public static KochavaManager GetInstance()
    {
        if( null == ms_Instance )
        {
            ms_Instance = new KochavaManager();
        }

        return ms_Instance;
    }

    public void SarbaKochava_Init(final String ao_GameObject, final String ao_Key)
    {
        // An empty key skips everything, leaving the tracker null and the object name unchanged. A
        // null key throws here.
        if( ao_Key.length() > 0 )
        {
            m_GameObjectName = ao_GameObject;

            MainActivity.GetInstance().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    m_KochavaTracker = new Feature( MainActivity.GetInstance(), ao_Key );
                }
            } );
        }
    }
}
