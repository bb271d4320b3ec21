package com.dmo.ampslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of a small working replacement for the DMO asset library, which no registry serves here:
 * only the members that the plug-in calls. Keeps the server's catalog and the local one, and
 * fetches over HTTP from the asset server whose base address is the system property "amps.server"
 * (for instance http://127.0.0.1:8080): the catalog from &lt;server&gt;/&lt;app&gt;/catalog.json,
 * a JSON array of {"id", "version", "file"}, and each asset from &lt;server&gt;/&lt;app&gt;/&lt;file&gt;,
 * saved in the work folder. Delegates are called on the download's own thread.
 */
public class DMOAssetManager
{
    public static final String SERVER_PROPERTY = "amps.server";
    private static final int TIMEOUT = 15000;

    private final File mWorkFolder;
    private final String mAppName;
    private final String mQuery;
    private final Map<String, DMOAsset> mServerCatalog = new LinkedHashMap<String, DMOAsset>();
    private final Map<String, DMOAsset> mLocalCatalog = new LinkedHashMap<String, DMOAsset>();
    private final List<Download> mDownloads = new ArrayList<Download>();
    private volatile boolean mCatalogLoading = false;

    private static class Download
    {
        final String mTag;
        final DMOAssetDownloaderDelegateProtocol mDelegate;
        volatile HttpURLConnection mConnection;

        Download(String tag, DMOAssetDownloaderDelegateProtocol delegate)
        {
            mTag = tag;
            mDelegate = delegate;
        }
    }

    public DMOAssetManager(String workFolder, String appName, String locale, String quality, String version, Context context)
    {
        mWorkFolder = new File(workFolder);
        mAppName = appName;
        mQuery = "?locale=" + locale + "&quality=" + quality + "&version=" + version;
    }

    public boolean isNetworkReachable(Context context)
    {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while the catalog or an asset is being downloaded. */
    public synchronized boolean getDownloadState()
    {
        return mCatalogLoading || !mDownloads.isEmpty();
    }

    /** Fetches the server's catalog; when build is true the local catalog gets the assets it lacks. */
    public void downloadAssetCatalogFromServerBuildAssetCatalog(final boolean build, final DMOAssetManagerDelegateProtocol delegate)
    {
        mCatalogLoading = true;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ByteArrayOutputStream catalog = new ByteArrayOutputStream();
                    fetch("catalog.json" + mQuery, catalog, null);
                    parseCatalog(catalog.toString("UTF-8"), mServerCatalog);
                    if (build)
                        appendNewServerAssetsToLocalAssetCatalog();
                }
                catch (Exception e)
                {
                    mCatalogLoading = false;
                    delegate.assetManagerServerListDidFailWithError(e);
                    return;
                }
                mCatalogLoading = false;
                delegate.assetManagerServerListDidFinishLoading();
            }
        }).start();
    }

    public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException
    {
        JSONArray catalog = new JSONArray();
        try
        {
            for (DMOAsset asset : mLocalCatalog.values())
                catalog.put(asset.toJSON());
        }
        catch (JSONException e)
        {
            throw new IOException(e.getMessage());
        }
        OutputStream out = new FileOutputStream(path);
        out.write(catalog.toString().getBytes("UTF-8"));
        out.close();
    }

    public void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException
    {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(data);
        in.close();
        parseCatalog(new String(data, "UTF-8"), mLocalCatalog);
    }

    private static void parseCatalog(String json, Map<String, DMOAsset> catalog) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray(json);
            catalog.clear();
            for (int i = 0; i < array.length(); ++i)
            {
                DMOAsset asset = new DMOAsset(array.getJSONObject(i));
                catalog.put(asset.mId, asset);
            }
        }
        catch (JSONException e)
        {
            throw new IOException("Bad asset catalog: " + e.getMessage());
        }
    }

    /** The local catalog's asset, or null. */
    public DMOAsset assetNamed(String name)
    {
        return mLocalCatalog.get(name);
    }

    public boolean serverHasNewerVersionForAssetNamed(String name)
    {
        DMOAsset server = mServerCatalog.get(name), local = mLocalCatalog.get(name);
        return server != null && local != null && server.mVersion > local.mVersion;
    }

    public int latestVersionForAssetNamed(String name)
    {
        DMOAsset server = mServerCatalog.get(name);
        return server != null ? server.mVersion : mLocalCatalog.get(name).mVersion;
    }

    public Map<String, DMOAsset> getServerAssetCatalog()
    {
        return mServerCatalog;
    }

    public Map<String, DMOAsset> getCurrentLocalAssetCatalog()
    {
        return mLocalCatalog;
    }

    public void appendNewServerAssetsToLocalAssetCatalog()
    {
        for (DMOAsset asset : mServerCatalog.values())
            if (!mLocalCatalog.containsKey(asset.mId))
                mLocalCatalog.put(asset.mId, new DMOAsset(asset));
    }

    public void markDownloadStatusOfAssetNamed(String name, boolean downloaded)
    {
        assetNamed(name).setVerified(downloaded);
    }

    /** Fetches the asset's file into the work folder; the local asset then has that version. */
    public void downloadAssetNamed(final String name, final int version, final String tag, final DMOAssetDownloaderDelegateProtocol delegate)
    {
        final Download download = new Download(tag, delegate);
        synchronized (this)
        {
            mDownloads.add(download);
        }
        new Thread(new Runnable()
        {
            public void run()
            {
                DMOAsset asset = assetNamed(name);
                File file = new File(mWorkFolder, asset.getFileName());
                delegate.onAssetDownloadStarted(tag);
                try
                {
                    fetch(asset.getFileName(), new FileOutputStream(file), download);
                    if (finish(download))
                    {
                        asset.mVersion = version;
                        delegate.onAssetDownloadComplete(tag);
                    }
                    else
                        file.delete();
                }
                catch (Exception e)
                {
                    file.delete();
                    if (finish(download))
                        delegate.onAssetDownloadFailed(tag, e);
                }
                if (!getDownloadState())
                    delegate.onAssetDownloadAllFinished();
            }
        }).start();
    }

    /** Cancels every running asset download; each one's delegate hears onAssetDownloadCancelled. */
    public synchronized void stopAllDownloads()
    {
        for (Download download : mDownloads)
        {
            if (download.mConnection != null)
                download.mConnection.disconnect();
            download.mDelegate.onAssetDownloadCancelled(download.mTag);
        }
        mDownloads.clear();
    }

    /** False when the download was cancelled meanwhile. */
    private synchronized boolean finish(Download download)
    {
        return mDownloads.remove(download);
    }

    private void fetch(String path, OutputStream out, Download download) throws IOException
    {
        try
        {
            String server = System.getProperty(SERVER_PROPERTY);
            if (server == null)
                throw new IOException("No asset server set in " + SERVER_PROPERTY);
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + mAppName + "/" + path).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (download != null)
                download.mConnection = connection;
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            InputStream in = connection.getInputStream();
            float length = connection.getContentLength(), done = 0;
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, read);
                done += read;
                if (download != null && length > 0)
                    download.mDelegate.onAssetDownloadProgressUpdate(download.mTag, done / length);
            }
            in.close();
        }
        finally
        {
            out.close();
        }
    }
}
