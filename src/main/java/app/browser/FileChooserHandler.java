package app.browser;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.xbtech.shell.MainActivity;

/** Handles completions of the WebView file chooser and of the runtime-permission dialog. */
public final class FileChooserHandler {
    public final int kind;
    public final MainActivity activity;
    public FileChooserHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    /**
     * Kind 0 takes the chooser's activity result; any other kind casts obj to Boolean and notifies
     * the activity whatever the value.
     */
    public final void dispatch(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                d.a_2 result = (d.a_2) obj;
                Y0.g_2.e(result, "result");
                ValueCallback valueCallback = mainActivity.filePathCallback;
                if (valueCallback != null) {
                    valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.a, result.b));
                }
                // Cleared even when it was already null, so each chooser request gets at most one
                // answer and a later request starts fresh.
                mainActivity.filePathCallback = null;
                break;
            default:
                ((Boolean) obj).booleanValue();
                mainActivity.onNotificationPermissionResult();
                break;
        }
    }
}
