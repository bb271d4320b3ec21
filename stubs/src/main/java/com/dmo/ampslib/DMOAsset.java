package com.dmo.ampslib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of a small working replacement for the DMO asset library, which no registry serves here:
 * only the members that the plug-in calls. One asset of a catalog: id, version and file name, and whether
 * the local copy is verified.
 */
public class DMOAsset
{
    final String mId;
    final String mFileName;
    int mVersion;
    private boolean mVerified;

    DMOAsset(JSONObject json) throws JSONException
    {
        mId = json.getString("id");
        mFileName = json.getString("file");
        mVersion = json.getInt("version");
        mVerified = json.optBoolean("verified");
    }

    DMOAsset(DMOAsset other)
    {
        mId = other.mId;
        mFileName = other.mFileName;
        mVersion = other.mVersion;
    }

    JSONObject toJSON() throws JSONException
    {
        return new JSONObject().put("id", mId).put("file", mFileName).put("version", mVersion).put("verified", mVerified);
    }

    public boolean isVerified()
    {
        return mVerified;
    }

    public void setVerified(boolean verified)
    {
        mVerified = verified;
    }

    public String getFileName()
    {
        return mFileName;
    }
}
