/*
 * Starts the system screens a Unity game asks for from C#: speech recognition, the Bluetooth
 * enable prompt, Wi-Fi settings, the image gallery, the document open and create pickers, text
 * load and save, a QR scanner and the device credential check. Each launcher first records in
 * AndroidResults where its answer must go, then starts the screen on Unity's current activity. The
 * answer comes back later through that activity's onActivityResult, which AndroidPluginActivity
 * hands to AndroidResults. Two launchers can answer at once without any screen: Bluetooth when
 * there is no adapter, and credentials when there is no secure lock screen. In both cases the
 * launcher calls setResult and then invoke itself.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The calls Unity's C# makes: each registers the Unity object and method(s) that receive the
 * result, sets the tag its branch in AndroidResults reads, and starts the system screen with the
 * request code of that branch.
 */
public final class AndroidPlugin {
    /**
     * Starts on UnityPlayer.currentActivity, so the result returns to that activity, and the
     * request code tells AndroidResults which job it belongs to.
     */
    private static void start(final Intent intent, final int requestCode) {
        UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);
    }
    private static Intent document(final String action, final String mimeType, final String fileName) {
        final Intent intent = new Intent(action);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
        // AndroidFile later reads and writes through the ContentResolver.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // Both open launchers pass null here, so they add no EXTRA_TITLE; for a create, fileName
        // is the name the picker suggests.
        if (fileName != null) {
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
        }
        return intent;
    }

    public static void startSpeechRecognizer(final String gameObject, final String methodName) {
        // The listener is set before the screen starts, so it is already in place whenever the
        // answer arrives.
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_RECOGNITION, gameObject, methodName);
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model is for open speech rather than search phrases; AndroidPluginTest
        // shows several matches reaching Unity as one newline-joined value.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        start(intent, AndroidResults.RESULTS_RECOGNITION);
    }
    public static void startBluetoothEnable(final String gameObject, final String methodName) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_BLUETOOTH_ENABLE, gameObject, methodName);
        // getDefaultAdapter returns null on a device without Bluetooth; the error is then stored
        // and sent at once through the listener set just above, and no screen is started.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            AndroidResults.setResult(AndroidResults.KEY.RESULTS_BLUETOOTH_ENABLE, AndroidResults.BLUETOOTH.ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE);
            AndroidResults.invoke(AndroidResults.KEY.RESULTS_BLUETOOTH_ENABLE);
            return;
        }
        start(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), AndroidResults.RESULTS_BLUETOOTH_ENABLE);
    }
    public static void openWifiSettings(final String gameObject, final String methodName) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_WIFI_SETTINGS, gameObject, methodName);
        // The settings screen is started for a result only so that its closing comes back with
        // this request code.
        start(new Intent(Settings.ACTION_WIFI_SETTINGS), AndroidResults.RESULTS_WIFI_SETTINGS);
    }
    public static void openGallery(final String gameObject, final String resultMethodName, final String errorMethodName) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_GALLERY, gameObject, resultMethodName);
        // The two listeners sit under separate keys: a pick goes to resultMethodName, while
        // AndroidPluginTest shows a cancel or unknown result code going to errorMethodName.
        AndroidResults.setListener(AndroidResults.KEY.ERROR_GALLERY, gameObject, errorMethodName);
        start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), AndroidResults.RESULTS_GALLERY);
    }
    public static void openDocument(final String gameObject, final String methodName, final String mimeType) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_OPEN_DOCUMENT, gameObject, methodName);
        start(document(Intent.ACTION_OPEN_DOCUMENT, mimeType, null), AndroidResults.RESULTS_OPEN_DOCUMENT);
    }
    public static void createDocument(final String gameObject, final String methodName, final String fileName, final String mimeType) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_CREATE_DOCUMENT, gameObject, methodName);
        start(document(Intent.ACTION_CREATE_DOCUMENT, mimeType, fileName), AndroidResults.RESULTS_CREATE_DOCUMENT);
    }
    public static void loadText(final String gameObject, final String resultMethodName, final String errorMethodName, final String encoding) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_LOAD_TEXT, gameObject, resultMethodName);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_LOAD_TEXT, gameObject, errorMethodName);
        // The encoding waits as the RESULTS_LOAD_TEXT tag until the user has picked a file, when
        // it is needed to decode the text.
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_LOAD_TEXT, encoding);
        start(document(Intent.ACTION_OPEN_DOCUMENT, "text/*", null), AndroidResults.RESULTS_LOAD_TEXT);
    }
    public static void saveText(final String gameObject, final String resultMethodName, final String errorMethodName,
                                final String fileName, final String text, final String encoding) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_SAVE_TEXT, gameObject, resultMethodName);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_SAVE_TEXT, gameObject, errorMethodName);
        // The text stays in memory with its encoding until the user chooses where to save; the
        // keys "text" and "encoding" are the ones AndroidResultsTest also uses, so both sides must
        // change together.
        final Map<String, String> saveData = new HashMap<String, String>();
        saveData.put("text", text);
        saveData.put("encoding", encoding);
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_SAVE_TEXT, saveData);
        // The type is always text/plain, whatever fileName ends in; AndroidPluginTest shows the
        // chosen document being overwritten with the new text alone.
        start(document(Intent.ACTION_CREATE_DOCUMENT, "text/plain", fileName), AndroidResults.RESULTS_SAVE_TEXT);
    }
    /** The scanner is started with IntentIntegrator's request code, RESULTS_QR_ZXING. */
    public static void startQRCodeScanner(final String gameObject, final String methodName) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_QR_ZXING, gameObject, methodName);
        // initiateScan starts the scanner on the current activity, so its answer arrives through
        // the same onActivityResult as the others.
        new IntentIntegrator(UnityPlayer.currentActivity).initiateScan();
    }
    /**
     * Without a secure lock screen there is nothing to confirm: ERROR_NOT_SUPPORTED is delivered at
     * once and the session is closed.
     */
    public static void showDeviceCredentials(final String gameObject, final String methodName, final String sessionID,
                                             final String title, final String description) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, gameObject, methodName);
        final KeyguardManager keyguardManager = (KeyguardManager) UnityPlayer.currentActivity.getSystemService(Context.KEYGUARD_SERVICE);
        final Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(title, description);
        if (intent != null) {
            // The session ID rides along as the tag so the answer's JSON can name it, and the
            // showing flag stays true while the screen is up; AndroidPluginTest finds it false
            // again once the screen is answered.
            AndroidResults.setTag(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, sessionID);
            AndroidResults.deviceCredentialsShowing = true;
            start(intent, AndroidResults.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
            return;
        }
        // Builds {"status":"ERROR_NOT_SUPPORTED","sessionID":...}; any exception from building or
        // sending is caught here, so the line below still runs.
        try {
            final JSONObject json = new JSONObject();
            json.put("status", AndroidResults.CREDENTIALS.ERROR_NOT_SUPPORTED);
            json.put("sessionID", sessionID);
            AndroidResults.setResult(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
            AndroidResults.invoke(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
        } catch (Exception er) {
        }
        // Reached whether or not the message went out, because the catch above ends without
        // rethrowing.
        AndroidResults.deviceCredentialsSessionClose();
    }
}
