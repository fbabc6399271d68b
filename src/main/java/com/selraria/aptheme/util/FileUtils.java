package com.selraria.aptheme.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    /**
     * File-system path of the file a Uri names: a file: Uri's path, or the _data column that the
     * content: Uri's provider returns; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        // Only the _data column is read. A provider without that column gives null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // moveToFirst is false on an empty result, which also gives null. Only the
                    // first row is used.
                    if (index != -1 && cursor.moveToFirst())
                        return cursor.getString(index);
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
