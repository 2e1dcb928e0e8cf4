/*
 * Routes two kinds of activity results back to the activity. Kind 0 delivers a file chooser
 * outcome to the pending WebView callback. Any other kind takes the Boolean from the permission
 * dialog and defers to onNotificationPermissionResult.
 */
package app.browser;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import com.xbtech.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/** Handles completions of the WebView file chooser and of the runtime-permission dialog. */
public final class FileChooserHandler {
    public final int kind;
    public final MainActivity activity;
    public FileChooserHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    public final void dispatch(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                ActivityResult result = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(result, "result");
                ValueCallback valueCallback = mainActivity.filePathCallback;
                if (valueCallback != null) {
                    // parseResult turns the result code and intent into the Uri array the page
                    // expects; for a cancelled chooser this gives null.
                    valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
                }
                // Cleared even when no callback was pending, so the next chooser starts with no
                // stale callback and none is answered twice.
                mainActivity.filePathCallback = null;
                break;
            default:
                ((Boolean) obj).booleanValue();
                mainActivity.onNotificationPermissionResult();
                break;
        }
    }
}
