/*
 * Lets other apps read a file through a copy of it. getFileUri copies the file into the ejoy_share
 * folder under the cache dir and builds a content Uri whose authority is the package name plus
 * .ejoyfileprovider and whose one path segment is the copy's name. openFile turns that segment
 * back into the same path, so both sides must agree on folder and naming. A Uri only opens while
 * its copy is still on disk. There is no row access: the other provider calls return null or 0.
 */
package com.torbenix.ejoysdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Serves read-only copies of files, made in its own folder of the app's cache, to the apps that a
 * share hands their content Uri to.
 */
public class EjoyFileProvider extends ContentProvider {
    private static final String TAG = "EjoyFileProvider";
    private static final String AUTHORITY_SUFFIX = ".ejoyfileprovider";
    private static final String DIR = "ejoy_share";

    /**
     * Copies the file into the provider's folder; null when the copy fails.
     */
    public static Uri getFileUri(Context context, File file) {
        // Copies sit in one flat folder named after the source's file name. Two sources both
        // called shot.png share one copy, and the later one overwrites the earlier through
        // REPLACE_EXISTING.
        File copy = new File(new File(context.getCacheDir(), DIR), file.getName());
        try {
            // The result of mkdirs is ignored: if the folder is missing, Files.copy throws an
            // IOException and the method returns null.
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LogUtil.e(TAG, "copy fail: " + e);
            return null;
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(copy.getName())
                .build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment names the copy. The requested mode is ignored, so the file
        // always opens read-only, and a copy that is gone throws FileNotFoundException.
        File file = new File(new File(getContext().getCacheDir(), DIR), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        // Nothing needs setting up, since each call finds the folder from the context.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
