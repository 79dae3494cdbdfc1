/*
 * Routes Android activity results back to callbacks registered from Unity. A caller registers a
 * UnityCallback under a string key with setListener, may store data for the request with setTag,
 * and starts an activity using one of the int request codes. onActivityResult then turns the
 * request code and result code into a plain string or JSON payload, stores it on the callback with
 * setResult and fires it with invoke. Both maps and the StringBuilder are static, so every request
 * shares them. Device-credential prompts also use a flag and a session ID tag, and both are reset
 * after each result.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AndroidResults {
    /**
     * String keys for the listener and tag maps. Each request has a result key; gallery, text load
     * and text save also have an error key, so failures can go to a different callback than
     * successes.
     */
    final class KEY {
        static final String RESULTS_RECOGNITION = "RESULTS_RECOGNITION";
        static final String RESULTS_WIFI_SETTINGS = "RESULTS_WIFI_SETTINGS";
        static final String RESULTS_BLUETOOTH_ENABLE = "RESULTS_BLUETOOTH_ENABLE";
        static final String RESULTS_GALLERY = "RESULTS_GALLERY";
        /**
         * This key's text is the same as GALLERY.ERROR_GALLERY_UNKNOWN, so the key and one of its
         * possible values are the same string.
         */
        static final String ERROR_GALLERY = "ERROR_GALLERY_UNKNOWN";
        static final String RESULTS_OPEN_DOCUMENT = "RESULTS_OPEN_DOCUMENT";
        static final String RESULTS_CREATE_DOCUMENT = "RESULTS_CREATE_DOCUMENT";
        static final String RESULTS_LOAD_TEXT = "RESULTS_LOAD_TEXT";
        static final String ERROR_LOAD_TEXT = "ERROR_LOAD_TEXT_UNKOWN";
        static final String RESULTS_SAVE_TEXT = "RESULTS_SAVE_TEXT";
        static final String ERROR_SAVE_TEXT = "ERROR_SAVE_TEXT_UNKOWN";
        static final String RESULTS_QR_ZXING = "RESULTS_QR_ZXING";
        static final String RESULTS_CONFIRM_DEVICE_CREDENTIALS = "RESULTS_CONFIRM_DEVICE_CREDENTIALS";
    };
    /**
     * Status values for open and create document. They are delivered under the same key as a
     * successful path, so the receiver must tell a path apart from these codes by the value.
     */
    final class DOCUMENT {
        public static final String ERROR_OPEN_DOCUMENT_UNKOWN = "ERROR_OPEN_DOCUMENT_UNKOWN";
        public static final String CANCEL_OPEN_DOCUMENT = "CANCEL_OPEN_DOCUMENT";
        public static final String ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE = "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE";
        public static final String ERROR_CREATE_DOCUMENT_UNKOWN = "ERROR_CREATE_DOCUMENT_UNKOWN";
        public static final String CANCEL_CREATE_DOCUMENT = "CANCEL_CREATE_DOCUMENT";
        public static final String ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE = "ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE";
    }
    /**
     * Gallery failure and cancel values. They go to KEY.ERROR_GALLERY, never to the
     * RESULTS_GALLERY listener.
     */
    final class GALLERY {
        public static final String ERROR_GALLERY_UNKNOWN = "ERROR_GALLERY_UNKNOWN";
        public static final String CANCEL_GALLERY = "CANCEL_GALLERY";
        public static final String ERROR_GALLERY_GET_PATH_FAILURE = "ERROR_GALLERY_GET_PATH_FAILURE";
    }
    /**
     * Bluetooth-enable outcomes. For a result code other than OK or CANCELED, the unknown-error
     * value is sent with ", resultCode = N" appended.
     */
    final class BLUETOOTH {
        public static final String SUCCESS_BLUETOOTH_ENABLE = "SUCCESS_BLUETOOTH_ENABLE";
        public static final String CANCEL_BLUETOOTH_ENABLE = "CANCEL_BLUETOOTH_ENABLE";
        public static final String ERROR_BLUETOOTH_ENABLE_UNKOWN = "ERROR_BLUETOOTH_ENABLE_UNKOWN";
        public static final String ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE = "ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE";
    }
    /**
     * Wi-Fi settings outcomes. A CANCELED result counts as the settings screen being closed, not
     * as an error.
     */
    final class WIFI {
        public static final String SUCCESS_WIFI_SETTINGS = "SUCCESS_WIFI_SETTINGS";
        public static final String CLOSED_WIFI_SETTINGS = "CLOSED_WIFI_SETTINGS";
        public static final String ERROR_WIFI_SETTINGS_UNKNOWN = "ERROR_WIFI_SETTINGS_UNKNOWN";
    }
    final class TEXT {
        public static final String CANCEL_LOAD_TEXT = "CANCEL_LOAD_TEXT";
        public static final String ERROR_LOAD_TEXT_UNKOWN = "ERROR_LOAD_TEXT_UNKOWN";
        public static final String CANCEL_SAVE_TEXT = "CANCEL_SAVE_TEXT";
        public static final String ERROR_SAVE_TEXT_UNKOWN = "ERROR_SAVE_TEXT_UNKOWN";
    }

    /**
     * Values for the "status" field of the credentials JSON. onActivityResult sends OK for
     * RESULT_OK and NG for any other result code.
     */
    final class CREDENTIALS {
        /**
         * Android Key Guard から得られる認証結果
         * （status, sessionID）のステータスが返る
         */
        public static final String OK = "SUCCESS_CREDENTIALS";
        public static final String NG = "UNAUTHORIZED_CREDENTIALS";
        public static final String ERROR_NOT_SUPPORTED = "ERROR_NOT_SUPPORTED";
    }
    /**
     * At most one callback per key, because setListener replaces any existing entry.
     */
    private final static Map<String, UnityCallback> ResultListeners = new HashMap<String, UnityCallback>();
    /**
     * Data for a request, stored under the same KEY strings. For example, the encoding for text
     * load, a map with "text" and "encoding" for text save, and the session ID for credentials.
     */
    private final static Map<String, Object> Tag = new HashMap<String, Object>();
    /**
     * Request codes matched by the switches in onActivityResult. They must stay distinct,
     * including IntentIntegrator.REQUEST_CODE, because Java rejects duplicate case labels.
     */
    static final int RESULTS_RECOGNITION = 1;
    static final int RESULTS_BLUETOOTH_ENABLE = 11;
    static final int RESULTS_WIFI_SETTINGS = 10;
    static final int RESULTS_GALLERY = 20;
    static final int RESULTS_OPEN_DOCUMENT = 21;
    static final int RESULTS_LOAD_TEXT = 22;
    static final int RESULTS_CREATE_DOCUMENT = 23;
    static final int RESULTS_SAVE_TEXT = 24;
    static final int RESULTS_QR_ZXING = IntentIntegrator.REQUEST_CODE;
    static final int RESULTS_CONFIRM_DEVICE_CREDENTIALS = 0x5a;
    /**
     * Scratch buffer for joining speech results. It is cleared before and after each use so no
     * text carries over to the next result.
     */
    private static final StringBuilder sb = new StringBuilder(128);
    static final void setTag(final String key,final Object obj) {
        Tag.put(key,obj);
    }
    /**
     * Returns the default only when the key is absent. A key stored with a null value returns
     * null, not the default.
     */
    static final Object getTag(final String key,final Object defaultValue) {
        return Tag.containsKey(key) ? Tag.get(key) : defaultValue;
    }
    /**
     * Writes only into a callback that is already registered; with no listener for the key, the
     * value is dropped. Each handler below calls this before invoke.
     */
    static final void setResult(final String key,final String value) {
        if (ResultListeners.containsKey(key)) {
            ResultListeners.get(key).returnValue = value;
        }
    }
    /**
     * Any callback already under the key is disposed before the new one replaces it, so a key
     * never holds two live callbacks.
     */
    static final void setListener(final String key,final String gameObject,final String methodName,final String returnValue) {
        releaseListener(key);
        UnityCallback callback = new UnityCallback(gameObject,methodName,returnValue);
        ResultListeners.put(key,callback);
    }
    /**
     * Same as the four-argument form, with an empty initial return value.
     */
    static final void setListener(final String key,final String gameObject,final String methodName) {
        setListener(key,gameObject,methodName,"");
    }
    /**
     * Does nothing when no listener is registered, so results for keys nobody listens to are lost.
     */
    static final void invoke(final String key) {
        if (ResultListeners.containsKey(key)) {
            ResultListeners.get(key).invoke();
        }
    }
    /**
     * Unlike releaseListener, this drops the callback without calling dispose.
     */
    static final void removeListener(final String key) {
        if (ResultListeners.containsKey(key)) {
            ResultListeners.remove(key);
        }
    }
    static final void releaseListener(final String key) {
        if (ResultListeners.containsKey(key)) {
            ResultListeners.get(key).dispose();
            ResultListeners.remove(key);
        }
    }
    /**
     * Disposes every callback, then empties both maps. Listeners and tags must be registered again
     * before any later request.
     */
    static final void release() {
        for(Map.Entry<String, UnityCallback> entry : ResultListeners.entrySet()) {
            entry.getValue().dispose();
        }
        ResultListeners.clear();
        Tag.clear();
    }

    /**
     * Gate for credential results. A credential result that arrives while this is false fires no
     * callback, but the session is still closed. volatile makes a write on one thread visible to
     * other threads.
     */
    static volatile boolean deviceCredentialsShowing = false;
    /**
     * Sets the session ID tag to "" instead of removing it, so a later getTag returns "" and not a
     * stale ID. The listener is removed without dispose.
     */
    static void deviceCredentialsSessionClose() {
        setTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
        removeListener(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
        deviceCredentialsShowing = false;
    }


    /**
     * Returns true when requestCode is handled here and false otherwise, so the caller can pass
     * other codes on. RESULT_OK goes to the first switch; every other result code goes to the
     * second.
     */
    static boolean onActivityResult(int requestCode, int resultCode, Intent data, Context context) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULTS_RECOGNITION: {
                    // If the recognizer supplied no results extra, no callback fires.
                    if (data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                        final List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        sb.setLength(0);
                        // Joins the candidates with newlines only between them. For example,
                        // ["hello", "hallo"] becomes "hello\nhallo", with no trailing newline.
                        for (final String s : list) {
                            if (sb.length() > 0) {
                            sb.append("\n");
                            }
                            sb.append(s);
                        }
                        setResult(KEY.RESULTS_RECOGNITION, sb.toString());
                        invoke(KEY.RESULTS_RECOGNITION);
                        sb.setLength(0);
                    }
                    break;
                }
                case RESULTS_BLUETOOTH_ENABLE: {
                    setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.SUCCESS_BLUETOOTH_ENABLE);
                    invoke(KEY.RESULTS_BLUETOOTH_ENABLE);
                    break;
                }
                case RESULTS_WIFI_SETTINGS: {
                    setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.SUCCESS_WIFI_SETTINGS);
                    invoke(KEY.RESULTS_WIFI_SETTINGS);
                    break;
                }

                case RESULTS_GALLERY: {
                    try {
                        Uri uri = data.getData();
                        String path = AndroidSystem.getPathFromUri(context, uri);
                        if (!AndroidSystem.isNullOrEmpty(path)) {
                            JSONObject json = new JSONObject();
                            json.put("path", path);
                            json.put("uri", uri.toString());
                            final AndroidImage.Info info = AndroidImage.getSize(path);
                            // Width and height are added only when AndroidImage reports no error;
                            // otherwise the JSON holds just path and uri.
                            if (AndroidSystem.isNullOrEmpty(info.error)) {
                                json.put("width", info.width);
                                json.put("height", info.height);
                            }
                            setResult(KEY.RESULTS_GALLERY, json.toString());
                            invoke(KEY.RESULTS_GALLERY);
                        } else {
                            // A path that cannot be resolved, and any exception, go to the error
                            // key. An exception's getMessage can be null.
                            setResult(KEY.ERROR_GALLERY, GALLERY.ERROR_GALLERY_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_GALLERY);
                        }
                    } catch (Exception er) {
                        setResult(KEY.ERROR_GALLERY, er.getMessage());
                        invoke(KEY.ERROR_GALLERY);
                    }
                    break;
                }

                // Every outcome is sent under the success key: a resolved path, the path-failure
                // code or an exception message. invoke comes after the try, so it runs on every
                // path.
                case RESULTS_OPEN_DOCUMENT: {
                    try {
                        Uri uri = data.getData();
                        String path = AndroidSystem.getPathFromUri(context, uri);
                        if (!AndroidSystem.isNullOrEmpty(path))
                            setResult(KEY.RESULTS_OPEN_DOCUMENT, path);
                        else
                            setResult(KEY.RESULTS_OPEN_DOCUMENT, DOCUMENT.ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE);
                    } catch (Exception er) {
                        setResult(KEY.RESULTS_OPEN_DOCUMENT, er.getMessage());
                    }
                    invoke(KEY.RESULTS_OPEN_DOCUMENT);
                    break;
                }

                case RESULTS_LOAD_TEXT: {
                    try {
                        // The encoding comes from the tag set before the picker started; it is
                        // "UTF-8" if none was stored.
                        final String text = AndroidFile.loadTextUri(context, data.getData(), (String) getTag(KEY.RESULTS_LOAD_TEXT, "UTF-8"));

                        // A null text is sent as "", so the listener gets a non-null string.
                        setResult(KEY.RESULTS_LOAD_TEXT, text != null ? text : "");
                        invoke(KEY.RESULTS_LOAD_TEXT);
                    } catch (Exception er) {
                        // toString includes the exception class name, whereas the document cases
                        // send only getMessage.
                        setResult(KEY.ERROR_LOAD_TEXT, er.toString());
                        invoke(KEY.ERROR_LOAD_TEXT);
                    }
                    break;
                }
                case RESULTS_SAVE_TEXT: {
                    try {
                        Uri uri = data.getData();

                        // Expects a map with "text" and "encoding" stored before the picker
                        // started. Without it, the file is not written and no callback fires.
                        Map<String, String> mapSavedata = (Map<String,String>) getTag(KEY.RESULTS_SAVE_TEXT, null);
                        if (mapSavedata != null) {
                            AndroidFile.saveTextUri(context, uri, mapSavedata.get("text"), mapSavedata.get("encoding"));

                            // Reports the part after a single colon. For example,
                            // "primary:Documents/a.txt" gives "Documents/a.txt", "a.txt" stays
                            // "a.txt", and "x:y:z" gives "x".
                            String[] args = uri.getLastPathSegment().split(":");
                            setResult(KEY.RESULTS_SAVE_TEXT, args.length == 2 ? args[1] : args[0]);
                            invoke(KEY.RESULTS_SAVE_TEXT);
                        }
                    } catch (Exception er) {
                        setResult(KEY.ERROR_SAVE_TEXT, er.toString());
                        invoke(KEY.ERROR_SAVE_TEXT);
                    }
                    break;
                }
                // Same handling as open document, with the create-document key and codes.
                case RESULTS_CREATE_DOCUMENT: {
                    try {
                        Uri uri = data.getData();
                        String path = AndroidSystem.getPathFromUri(context, uri);
                        if (!AndroidSystem.isNullOrEmpty(path))
                            setResult(KEY.RESULTS_CREATE_DOCUMENT, path);
                        else
                            setResult(KEY.RESULTS_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE);
                    } catch (Exception er) {
                        setResult(KEY.RESULTS_CREATE_DOCUMENT, er.getMessage());
                    }
                    invoke(KEY.RESULTS_CREATE_DOCUMENT);
                    break;
                }

                case RESULTS_QR_ZXING: {
                    try {
                        // The break inside the if leaves the switch, so the empty-result fallback
                        // below runs only when no content was read.
                        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        if (result != null && result.getContents() != null) {
                            setResult(KEY.RESULTS_QR_ZXING, result.getContents());
                            invoke(KEY.RESULTS_QR_ZXING);
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                    // A null result, null contents or a swallowed exception all send "" to the
                    // listener.
                    setResult(KEY.RESULTS_QR_ZXING, "");
                    invoke(KEY.RESULTS_QR_ZXING);
                    break;
                }

                case RESULTS_CONFIRM_DEVICE_CREDENTIALS: {
                    // Fires only while a prompt is marked as showing.
                    // deviceCredentialsSessionClose runs afterwards in every case and clears the
                    // flag, the session ID and the listener.
                    if (deviceCredentialsShowing) {
                        try {
                            String sessionID = (String) getTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
                            // With an empty session ID, or a JSON exception (which is swallowed),
                            // no callback fires, but the session is still closed.
                            if (!AndroidSystem.isNullOrEmpty(sessionID)) {
                                JSONObject json = new JSONObject();
                                json.put("status", CREDENTIALS.OK);
                                json.put("sessionID", sessionID);
                                setResult(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
                                invoke(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
                            }
                        } catch (Exception er) {
                        }
                    }
                    // すべて終了
                    deviceCredentialsSessionClose();
                    break;
                }

                default:
                    return false;
            }
        } else {
            switch (requestCode) {
                // A failed recognition fires no callback and keeps the listener registered.
                case RESULTS_RECOGNITION: {
                    break;
                }
                case RESULTS_BLUETOOTH_ENABLE: {
                    // For example, resultCode 2 gives "ERROR_BLUETOOTH_ENABLE_UNKOWN, resultCode =
                    // 2"; CANCELED gives the plain cancel code.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.CANCEL_BLUETOOTH_ENABLE);
                    }
                    else {
                        setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.ERROR_BLUETOOTH_ENABLE_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_BLUETOOTH_ENABLE);
                    break;
                }
                case RESULTS_WIFI_SETTINGS: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.CLOSED_WIFI_SETTINGS);
                    }
                    else {
                        setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.ERROR_WIFI_SETTINGS_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_WIFI_SETTINGS);
                    break;
                }
                // Cancel and unknown failures both go to the gallery error key, as on the success
                // path.
                case RESULTS_GALLERY: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_GALLERY, GALLERY.CANCEL_GALLERY);
                    }
                    else {
                        setResult(KEY.ERROR_GALLERY, GALLERY.ERROR_GALLERY_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_GALLERY);
                    break;
                }
                case RESULTS_OPEN_DOCUMENT: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.RESULTS_OPEN_DOCUMENT, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    }
                    else {
                        setResult(KEY.RESULTS_OPEN_DOCUMENT, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_OPEN_DOCUMENT);
                    break;
                }
                // Load-text cancel and failure go to the error key, never to RESULTS_LOAD_TEXT.
                case RESULTS_LOAD_TEXT: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_LOAD_TEXT, TEXT.CANCEL_LOAD_TEXT);
                    }
                    else {
                        setResult(KEY.ERROR_LOAD_TEXT, TEXT.ERROR_LOAD_TEXT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_LOAD_TEXT);
                    break;
                }
                case RESULTS_CREATE_DOCUMENT: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.RESULTS_CREATE_DOCUMENT, DOCUMENT.CANCEL_CREATE_DOCUMENT);
                    }
                    else {
                        setResult(KEY.RESULTS_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_CREATE_DOCUMENT);
                    break;
                }
                // Save-text cancel and failure go to the save error key; the tagged save data is
                // left in place.
                case RESULTS_SAVE_TEXT: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_SAVE_TEXT, TEXT.CANCEL_SAVE_TEXT);
                    } else {
                        setResult(KEY.ERROR_SAVE_TEXT, TEXT.ERROR_SAVE_TEXT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_SAVE_TEXT);
                    break;
                }
                // A cancelled scan sends "", the same as a scan with no contents.
                case RESULTS_QR_ZXING: {
                    setResult(KEY.RESULTS_QR_ZXING, "");
                    invoke(KEY.RESULTS_QR_ZXING);
                    break;
                }
                case RESULTS_CONFIRM_DEVICE_CREDENTIALS: {
                    // Activity.RESULT_CANCELED だけど
                    if (deviceCredentialsShowing) {
                        try {
                            String sessionID = (String) getTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
                            if (!AndroidSystem.isNullOrEmpty(sessionID)) {
                                JSONObject json = new JSONObject();
                                // Any result code other than RESULT_OK reports NG, including codes
                                // other than RESULT_CANCELED.
                                json.put("status", CREDENTIALS.NG);
                                json.put("sessionID", sessionID);
                                setResult(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
                                invoke(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
                            }
                        } catch (Exception er) {
                        }
                    }
                    // すべて終了
                    deviceCredentialsSessionClose();
                    break;
                }
                // Unknown request codes return false without touching any listener or tag.
                default:
                    return false;
            }
        }
        // Reached only after one of the handled cases broke out of its switch.
        return true;
    }
}
