package com.dmo.ampslib;

/**
 * Part of a small working replacement for the DMO asset library, which no registry serves here:
 * only the members that the plug-in calls. Hears how a catalog download ended.
 */
public interface DMOAssetManagerDelegateProtocol
{
    void assetManagerServerListDidFinishLoading();

    void assetManagerServerListDidFailWithError(Throwable error);
}
