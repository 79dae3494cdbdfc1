/*
 * Runs each AndroidPlugin job end to end under Robolectric. A launcher is called as C# would call
 * it, the screen it started is answered through AndroidPluginActivity, and the messages
 * UnityPlayer recorded are compared as "object method value" strings. answer also fills started,
 * which assertStarted reads, so assertStarted must come after answer. AndroidResults and the
 * recorded messages are static and shared by all tests, which is why tearDown clears them.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Each job as Unity runs it: a launcher, the screen's answer through the activity, the message. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    /**
     * Kept so a test can drive the activity's life cycle, as the last test does with destroy.
     */
    private ActivityController<AndroidPluginActivity> controller;
    private AndroidPluginActivity activity;
    /**
     * The screen that answer took most recently; null until answer runs.
     */
    private IntentForResult started;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start screens and
        // receive their results.
        controller = Robolectric.buildActivity(AndroidPluginActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Listeners, tags and the showing flag live in static fields; without this, one test's
        // listener could answer another test's result.
        AndroidResults.release();
        AndroidResults.deviceCredentialsShowing = false;
        UnityPlayer.messages.clear();
    }

    /** Answers the screen that was started last, as the user would, and returns what Unity got. */
    private List<String> answer(int resultCode, Intent data) {
        // Takes the oldest screen started for a result and not yet taken; receiveResult then
        // routes the answer through the activity's onActivityResult with that screen's request
        // code.
        started = shadowOf(activity).getNextStartedActivityForResult();
        // Cleared first so that only the messages this answer causes are returned.
        UnityPlayer.messages.clear();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        List<String> sent = new ArrayList<String>();
        for (String[] message : UnityPlayer.messages) {
            // For example, object Voice, method OnSpeech and value hello\nworld become "Voice
            // OnSpeech hello\nworld".
            sent.add(String.join(" ", message));
        }
        return sent;
    }

    private void assertStarted(String action, int requestCode) {
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
    }

    /**
     * Creates or replaces the file in the app's files directory, UTF-8 encoded, and returns it so
     * a file URI can point at it.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void speechRecognition() {
        AndroidPlugin.startSpeechRecognizer("Voice", "OnSpeech");
        // The two matches come back as one value joined by a newline.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(asList("hello", "world")));
        assertEquals(asList("Voice OnSpeech hello\nworld"), answer(Activity.RESULT_OK, data));
        assertStarted(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, AndroidResults.RESULTS_RECOGNITION);
    }

    @Test
    public void bluetoothEnable() {
        // Robolectric's default adapter is present, so the prompt is started instead of the error
        // being sent at once.
        AndroidPlugin.startBluetoothEnable("Radio", "OnBluetooth");
        assertEquals(asList("Radio OnBluetooth SUCCESS_BLUETOOTH_ENABLE"), answer(Activity.RESULT_OK, null));
        assertStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE, AndroidResults.RESULTS_BLUETOOTH_ENABLE);
    }

    @Test
    public void wifiSettings() {
        AndroidPlugin.openWifiSettings("Radio", "OnWifi");
        assertEquals(asList("Radio OnWifi SUCCESS_WIFI_SETTINGS"), answer(Activity.RESULT_OK, null));
        assertStarted(Settings.ACTION_WIFI_SETTINGS, AndroidResults.RESULTS_WIFI_SETTINGS);
    }

    @Test
    public void gallery() throws Exception {
        // This is an actual 3 by 2 PNG, because its header is read to get the width and height.
        File png = new File(activity.getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AndroidPlugin.openGallery("Album", "OnPick", "OnError");
        Uri uri = Uri.fromFile(png);
        // JSONObject writes each / as \/, so the expected path and URI are escaped the same way.
        assertEquals(asList("Album OnPick {\"path\":\"" + png.getPath().replace("/", "\\/") + "\",\"uri\":\"" + uri.toString().replace("/", "\\/")
                + "\",\"width\":3,\"height\":2}"), answer(Activity.RESULT_OK, new Intent().setData(uri)));
        assertStarted(Intent.ACTION_PICK, AndroidResults.RESULTS_GALLERY);
    }

    @Test
    public void openDocument() {
        AndroidPlugin.openDocument("Files", "OnOpen", "application/pdf");
        // Document ID primary:Download/b.pdf maps to Download/b.pdf under the external storage
        // directory.
        Uri uri = DocumentsContract.buildDocumentUri(AndroidSystem.EXTERNAL_STORAGE_DOCUMENTS, "primary:Download/b.pdf");
        assertEquals(asList("Files OnOpen " + new File(Environment.getExternalStorageDirectory(), "Download/b.pdf")),
                answer(Activity.RESULT_OK, new Intent().setData(uri)));
        assertStarted(Intent.ACTION_OPEN_DOCUMENT, AndroidResults.RESULTS_OPEN_DOCUMENT);
        assertEquals("application/pdf", started.intent.getType());
    }

    @Test
    public void createDocument() {
        AndroidPlugin.createDocument("Files", "OnCreate", "c.csv", "text/csv");
        // A file URI is delivered as its path, /sdcard/c.csv.
        assertEquals(asList("Files OnCreate /sdcard/c.csv"), answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/c.csv"))));
        assertStarted(Intent.ACTION_CREATE_DOCUMENT, AndroidResults.RESULTS_CREATE_DOCUMENT);
        assertEquals("c.csv", started.intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void loadText() throws Exception {
        File file = write("l.txt", "line 1\nline 2");
        AndroidPlugin.loadText("Notes", "OnLoad", "OnError", "UTF-8");
        // The newline survives, so Unity gets both lines as one value.
        assertEquals(asList("Notes OnLoad line 1\nline 2"), answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))));
        assertStarted(Intent.ACTION_OPEN_DOCUMENT, AndroidResults.RESULTS_LOAD_TEXT);
    }

    @Test
    public void saveText() throws Exception {
        // The older text is longer than the new one, so any bytes left from it would show in the
        // file afterwards.
        File file = write("s.txt", "an older, longer text");
        AndroidPlugin.saveText("Notes", "OnSave", "OnError", "s.txt", "new text", "UTF-8");
        assertEquals(asList("Notes OnSave s.txt"), answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))));
        assertStarted(Intent.ACTION_CREATE_DOCUMENT, AndroidResults.RESULTS_SAVE_TEXT);
        assertEquals("s.txt", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Only the new text remains in the file.
        assertEquals("new text", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void qrScan() {
        // Registers a package for the SCAN intent so that it resolves and IntentIntegrator starts
        // it.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        AndroidPlugin.startQRCodeScanner("Scanner", "OnScan");
        Intent data = new Intent().putExtra("SCAN_RESULT", "QR text").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // Only SCAN_RESULT reaches Unity; the format extra is not part of the value.
        assertEquals(asList("Scanner OnScan QR text"), answer(Activity.RESULT_OK, data));
        assertStarted("com.google.zxing.client.android.SCAN", AndroidResults.RESULTS_QR_ZXING);
    }

    @Test
    public void deviceCredentials() {
        // On a secure device createConfirmDeviceCredentialIntent returns an intent, so a screen is
        // started.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        AndroidPlugin.showDeviceCredentials("Lock", "OnAuth", "s1", "Title", "Description");
        assertEquals(asList("Lock OnAuth {\"status\":\"SUCCESS_CREDENTIALS\",\"sessionID\":\"s1\"}"), answer(Activity.RESULT_OK, null));
        assertEquals(AndroidResults.RESULTS_CONFIRM_DEVICE_CREDENTIALS, started.requestCode);
        // Answering ends the session, so the flag is false again.
        assertFalse(AndroidResults.deviceCredentialsShowing);
    }

    @Test
    public void cancelAndUnknownResultCodesAreToldApart() {
        // Each row holds a launcher, its message for RESULT_CANCELED and its message for an
        // unknown code; where a launcher takes two methods, M is the error method, so these
        // messages go there.
        Object[][] jobs = {
            { (Runnable) () -> AndroidPlugin.startBluetoothEnable("O", "M"), "CANCEL_BLUETOOTH_ENABLE", "ERROR_BLUETOOTH_ENABLE_UNKOWN" },
            { (Runnable) () -> AndroidPlugin.openWifiSettings("O", "M"), "CLOSED_WIFI_SETTINGS", "ERROR_WIFI_SETTINGS_UNKNOWN" },
            { (Runnable) () -> AndroidPlugin.openGallery("O", "R", "M"), "CANCEL_GALLERY", "ERROR_GALLERY_UNKNOWN" },
            { (Runnable) () -> AndroidPlugin.openDocument("O", "M", "*/*"), "CANCEL_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT_UNKOWN" },
            { (Runnable) () -> AndroidPlugin.createDocument("O", "M", "a", "*/*"), "CANCEL_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_UNKOWN" },
            { (Runnable) () -> AndroidPlugin.loadText("O", "R", "M", "UTF-8"), "CANCEL_LOAD_TEXT", "ERROR_LOAD_TEXT_UNKOWN" },
            { (Runnable) () -> AndroidPlugin.saveText("O", "R", "M", "a", "t", "UTF-8"), "CANCEL_SAVE_TEXT", "ERROR_SAVE_TEXT_UNKOWN" },
        };
        // Each job is launched twice because answer takes the screen it answers. Code 2 is neither
        // RESULT_OK (-1) nor RESULT_CANCELED (0), and it is appended to the message as ",
        // resultCode = 2".
        for (Object[] job : jobs) {
            ((Runnable) job[0]).run();
            assertEquals(asList("O M " + job[1]), answer(Activity.RESULT_CANCELED, null));
            ((Runnable) job[0]).run();
            assertEquals(asList("O M " + job[2] + ", resultCode = 2"), answer(2, null));
        }
    }

    @Test
    public void recognitionWithoutResultsSendsNothing() {
        AndroidPlugin.startSpeechRecognizer("Voice", "OnSpeech");
        // An OK answer without EXTRA_RESULTS, and a cancel, both send nothing at all.
        assertEquals(emptyList(), answer(Activity.RESULT_OK, new Intent()));
        AndroidPlugin.startSpeechRecognizer("Voice", "OnSpeech");
        assertEquals(emptyList(), answer(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void noBluetoothAdapterIsReportedAtOnce() {
        // Makes getDefaultAdapter return null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AndroidPlugin.startBluetoothEnable("Radio", "OnBluetooth");
        // No screen was started; the error was already sent during the launcher call.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE", UnityPlayer.messages.get(0)[2]);
    }

    @Test
    public void credentialsNotSupportedCancelledOrWithoutSessionID() {
        // The device is not yet secure, so nothing is started and ERROR_NOT_SUPPORTED goes out
        // with the session ID.
        AndroidPlugin.showDeviceCredentials("Lock", "OnAuth", "s2", "Title", "Description");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("{\"status\":\"ERROR_NOT_SUPPORTED\",\"sessionID\":\"s2\"}", UnityPlayer.messages.get(0)[2]);
        assertFalse(AndroidResults.deviceCredentialsShowing);

        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        AndroidPlugin.showDeviceCredentials("Lock", "OnAuth", "s3", "Title", "Description");
        // Cancelling the check is reported as UNAUTHORIZED_CREDENTIALS.
        assertEquals(asList("Lock OnAuth {\"status\":\"UNAUTHORIZED_CREDENTIALS\",\"sessionID\":\"s3\"}"), answer(Activity.RESULT_CANCELED, null));
        // With an empty session ID, even an OK answer sends no message.
        AndroidPlugin.showDeviceCredentials("Lock", "OnAuth", "", "Title", "Description");
        assertEquals(emptyList(), answer(Activity.RESULT_OK, null));
        assertFalse(AndroidResults.deviceCredentialsShowing);
    }

    @Test
    public void activityPassesOtherRequestCodesOnAndReleasesOnDestroy() {
        // Request code 99 is not a plugin job, so onActivityResult returns false and the activity
        // hands the result to Unity's own handler.
        assertFalse(AndroidResults.onActivityResult(99, Activity.RESULT_OK, null, activity));
        assertFalse(AndroidResults.onActivityResult(99, Activity.RESULT_CANCELED, null, activity));
        AndroidPlugin.openWifiSettings("Radio", "OnWifi");
        // Destroy calls AndroidResults.release, so the Wi-Fi listener is gone and the late result
        // sends nothing.
        controller.destroy();
        AndroidResults.onActivityResult(AndroidResults.RESULTS_WIFI_SETTINGS, Activity.RESULT_OK, null, activity);
        assertEquals(emptyList(), UnityPlayer.messages);
    }
}
