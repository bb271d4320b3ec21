package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Part of a small working replacement for Google's APK-expansion downloader library, which no registry
 * serves here: only the members that the plug-in calls. Names and places of the expansion files.
 */
public class Helpers
{
    /** "main.&lt;versionCode&gt;.&lt;package&gt;.obb", or "patch." for the patch file. */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** The file's full path in the application's OBB folder, Android/obb/&lt;package&gt; on the shared storage. */
    public static String generateSaveFileName(Context context, String fileName)
    {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName() + File.separator + fileName;
    }
}
