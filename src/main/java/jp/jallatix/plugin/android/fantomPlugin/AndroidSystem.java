package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

final class AndroidSystem {
    /**
     * This is the authority of the system's external-storage documents provider.
     */
    static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    static boolean isNullOrEmpty(final String s) {
        return s == null || s.length() == 0;
    }
    /**
     * The file path behind a URI that a picker returned, or null when it has none: a file URI gives
     * its path, a primary external-storage document its place under the external storage
     * directory, and any other content URI its _data column, as the media store gives it.
     */
    static String getPathFromUri(final Context context, final Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
            // "primary:Docs/a.txt": the volume, then the path on it.
            final String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // A document ID without a colon, or one on a volume other than primary, has no path
            // here and gives null.
            if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
                return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
            }
            return null;
        }
        // Only the _data column is asked for. A provider that cannot answer the query returns
        // null.
        final Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // getColumnIndex gives -1 when the row has no _data column, and a result without rows
            // also gives null. The finally block closes the cursor on every return.
            final int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            cursor.close();
        }
    }
}
