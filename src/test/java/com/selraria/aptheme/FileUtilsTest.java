/*
 * Robolectric test showing that getPath resolves a content: Uri through a registered provider's
 * _data column. GalleryProvider answers every query with one row whose data path is built from the
 * Uri's last segment, so the expected path follows directly from the Uri.
 */
package com.selraria.aptheme;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selraria.aptheme.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** A picker's provider, as a gallery app serves its images. */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true tells the framework that the provider loaded successfully.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // MediaColumns.DATA is the _data column that getPath looks up. Because _id comes
            // first, the lookup has to find the column by name rather than by position.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {7, "/storage/emulated/0/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * getPath never writes through the provider, so insert, delete and update only return null
         * or zero rows changed.
         */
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

    @Test
    public void contentUri_givesDataColumn() {
        // Registers the provider under the authority used in the Uri, so the resolver's query
        // reaches it.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.example");
        assertEquals("/storage/emulated/0/DCIM/photo7.jpg",
                FileUtils.getPath(RuntimeEnvironment.getApplication(), Uri.parse("content://gallery.example/images/photo7")));
    }
}
