/*
 * Calls AndroidResults.onActivityResult directly, without launchers or an activity, to check how
 * picked URIs become the values Unity receives. Listeners and tags are set by hand, and that is
 * all a delivery needs here. A small content provider answers media queries with a path the test
 * chooses, so the _data lookup in AndroidSystem.getPathFromUri is exercised. The Shift_JIS test
 * shows that a save followed by a load returns the same text.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs the Android classes used here, including ContentResolver queries and
 * BitmapFactory header reads, on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidResultsTest {
    /** A media provider whose every row has the _data path the test gives it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so a test can change it between deliveries; every query returns one row with this
         * value, whatever the URI or projection.
         */
        static String data;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { data });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The application is the Context handed to onActivityResult.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AndroidResults.release();
        UnityPlayer.messages.clear();
    }

    /** Delivers an OK result with the URI for the request code, and returns what Unity got. */
    private String[] deliver(int requestCode, Uri uri) {
        UnityPlayer.messages.clear();
        // The intent carries only the URI, as a picker's answer does.
        AndroidResults.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri), context);
        // Exactly one message per delivery, or the test fails.
        assertEquals(1, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(0);
    }

    @Test
    public void openDocumentDeliversThePathOrThePathFailure() {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_OPEN_DOCUMENT, "Doc", "OnOpen");
        assertArrayEquals(new String[] { "Doc", "OnOpen", "/sdcard/a.txt" },
                deliver(AndroidResults.RESULTS_OPEN_DOCUMENT, Uri.parse("file:///sdcard/a.txt")));
        Uri document = DocumentsContract.buildDocumentUri(AndroidSystem.EXTERNAL_STORAGE_DOCUMENTS, "primary:Docs/a.txt");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Docs/a.txt").getPath(),
                deliver(AndroidResults.RESULTS_OPEN_DOCUMENT, document)[2]);
        assertEquals(AndroidResults.DOCUMENT.ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE,
                deliver(AndroidResults.RESULTS_OPEN_DOCUMENT, Uri.parse("content://nothing/1"))[2]);
    }

    @Test
    public void galleryDeliversTheSizeOnlyOfAnImage() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_GALLERY, "Gallery", "OnPick");
        File png = new File(context.getFilesDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 7 by 5 PNG; only the size from its header is expected back.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaProvider.data = png.getPath();
        JSONObject json = new JSONObject(deliver(AndroidResults.RESULTS_GALLERY, Uri.parse("content://media.test/7"))[2]);
        assertEquals(png.getPath(), json.getString("path"));
        assertEquals("content://media.test/7", json.getString("uri"));
        assertEquals(7, json.getInt("width"));
        assertEquals(5, json.getInt("height"));

        File text = new File(context.getFilesDir(), "a.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no image".getBytes("UTF-8"));
        }
        MediaProvider.data = text.getPath();
        json = new JSONObject(deliver(AndroidResults.RESULTS_GALLERY, Uri.parse("content://media.test/8"))[2]);
        assertEquals(text.getPath(), json.getString("path"));
        // A text file is not an image: the path is still delivered, but width and height are left
        // out.
        assertFalse(json.has("width") || json.has("height"));
    }

    @Test
    public void savedShiftJisTextLoadsBackTheSame() {
        Uri uri = Uri.fromFile(new File(context.getFilesDir(), "メモ.txt"));
        Map<String, String> save = new HashMap<String, String>();
        save.put("text", "こんにちは、世界\n");
        save.put("encoding", "Shift_JIS");
        // Tags and listeners are set directly, just as saveText and loadText would set them.
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_SAVE_TEXT, save);
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_LOAD_TEXT, "Shift_JIS");
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_SAVE_TEXT, "Text", "OnSave");
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_LOAD_TEXT, "Text", "OnLoad");
        assertArrayEquals(new String[] { "Text", "OnSave", "メモ.txt" }, deliver(AndroidResults.RESULTS_SAVE_TEXT, uri));
        // Eight Japanese characters at two bytes each, plus one byte for the newline: 8 × 2 + 1 =
        // 17.
        assertEquals(17, new File(uri.getPath()).length()); // two bytes a character in Shift_JIS
        // Reading with the same encoding returns the exact text, newline included.
        assertArrayEquals(new String[] { "Text", "OnLoad", "こんにちは、世界\n" }, deliver(AndroidResults.RESULTS_LOAD_TEXT, uri));
    }
}
