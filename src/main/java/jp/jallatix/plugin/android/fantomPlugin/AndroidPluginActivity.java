package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity's player activity, handing the results of the screens that AndroidPlugin starts to
 * AndroidResults.
 */
public class AndroidPluginActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // False means the request code is not one of AndroidResults', so results meant for others
        // still reach the superclass.
        if (!AndroidResults.onActivityResult(requestCode, resultCode, data, this)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onDestroy() {
        // After release, a result that arrives late sends nothing to Unity.
        AndroidResults.release();
        super.onDestroy();
    }
}
