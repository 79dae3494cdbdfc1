package jp.jallatix.plugin.android.fantomPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does Unity's part for two jobs: starts the player activity, calls two launchers as C# does, and
 * answers each screen as the user would; the Unity stand-in prints what UnitySendMessage gets.
 * Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // setup() brings the activity up so it can start screens and take their results.
        AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
        // getNextStartedActivity hands back the launched intent, and receiveResult finds the
        // request code from that intent.
        ShadowActivity screens = shadowOf(activity);

        // Unity receives "Notes", "OnTextLoaded", "Hello from notes.txt", and then "Voice",
        // "OnSpeech", "good morning".
        File file = new File(activity.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "Hello from notes.txt".getBytes("UTF-8"));
        // C#: plugin.CallStatic("loadText", "Notes", "OnTextLoaded", "OnTextError", "UTF-8");
        AndroidPlugin.loadText("Notes", "OnTextLoaded", "OnTextError", "UTF-8");
        // The user picks the file.
        screens.receiveResult(screens.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // C#: plugin.CallStatic("startSpeechRecognizer", "Voice", "OnSpeech");
        AndroidPlugin.startSpeechRecognizer("Voice", "OnSpeech");
        // The user says something.
        screens.receiveResult(screens.getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("good morning"))));
    }
}
