package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

final class AndroidFile {
    /**
     * The document's whole text, read through the ContentResolver in the given encoding.
     */
    static String loadTextUri(final Context context, final Uri uri, final String encoding) throws IOException {
        // The text is read in 4096-character chunks until read returns -1, so a document of any
        // length comes in whole. An empty document gives "".
        final StringBuilder text = new StringBuilder();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             Reader reader = new InputStreamReader(in, encoding)) {
            final char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }
    /**
     * Writes the text in the given encoding to the document through the ContentResolver,
     * replacing what it held.
     */
    static void saveTextUri(final Context context, final Uri uri, final String text, final String encoding) throws IOException {
        // Mode "wt" truncates the document, so a shorter text written over a longer one leaves
        // none of the old tail behind.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(text.getBytes(encoding));
        }
    }
}
