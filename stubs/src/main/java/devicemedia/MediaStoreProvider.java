package devicemedia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

/**
 * Stand-in for the device's media store (the host's, not rebuilt), registered under the authority
 * "media" by the example and the tests: a query for an item's columns answers the file path
 * /storage/emulated/0/DCIM/&lt;the item's id&gt; in each.
 */
public class MediaStoreProvider extends ContentProvider
{
    public boolean onCreate()
    {
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        Arrays.fill(row, "/storage/emulated/0/DCIM/" + uri.getLastPathSegment());
        cursor.addRow(row);
        return cursor;
    }

    public String getType(Uri uri)
    {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
