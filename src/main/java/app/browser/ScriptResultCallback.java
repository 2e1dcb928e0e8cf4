/*
 * Receives the string results of evaluateJavascript calls in two modes. Mode 0 treats the result
 * as the page language. It stores that language and the WebView user agent in the "push"
 * preferences, then asks for a messaging token when an app instance exists. Mode 1 gets the
 * dialog-closing result from BackPressCallback. When no dialog was clicked, it steps back in the
 * tab's history or closes the tab, or steps back in the main WebView, or finishes the activity on
 * a quick second press.
 */
package app.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.xbtech.shell.MainActivity;
import com.xbtech.shell.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONTokener;

/**
 * Mode 0 stores the user agent and page language for push and requests the messaging token;
 * mode 1 goes back in history or closes the tab when the page did not close a dialog itself.
 */
public final class ScriptResultCallback implements ValueCallback {
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds a push target string in mode 0 and the tab that was topmost when the script ran in
     * mode 1; it may be null in mode 1.
     */
    public final Object target;
    public ScriptResultCallback(MainActivity mainActivity, Object target, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                String pushTarget = (String) this.target;
                String scriptResult = (String) obj;
                String language;
                try {
                    // Results arrive JSON-encoded, so a JS string comes in quoted and is unquoted
                    // here; numbers, null or a parse error leave the language null.
                    Object nextValue = new JSONTokener(scriptResult).nextValue();
                    language = nextValue instanceof String ? (String) nextValue : null;
                } catch (Exception unused) {
                    language = null;
                }
                WebView webView = mainActivity.web;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                String userAgentString = webView.getSettings().getUserAgentString();
                Intrinsics.checkNotNullExpressionValue(userAgentString, "getUserAgentString(...)");
                // Nothing is stored and no token is requested unless at least one app instance
                // exists.
                if (!FirebaseApp.getApps(mainActivity).isEmpty()) {
                    Context applicationContext = mainActivity.getApplicationContext();
                    Intrinsics.checkNotNull(applicationContext);
                    SharedPreferences.Editor editor = applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE).edit();
                    editor.putString("user_agent", userAgentString);
                    if (language != null && !StringsKt.isBlank(language)) {
                        // Blank languages are skipped, and longer ones are cut to 16 characters.
                        editor.putString("language", StringsKt.take(language, 16));
                    }
                    editor.apply();
                    Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
                    TokenCallback tokenCallback = new TokenCallback(applicationContext, 0, pushTarget);
                    // The success handler runs on the main thread with the token and the app
                    // context.
                    tokenTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, tokenCallback::invoke);
                    tokenTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, error -> { });
                }
                break;
            default:
                String result = (String) obj;
                MainActivity activity = this.activity;
                // Stops if another tab has become topmost since the script started, or if the
                // script reported "true" because it clicked a dialog button itself.
                if (CollectionsKt.lastOrNull(activity.tabs) != this.target || Intrinsics.areEqual(result, "true")) {
                    return;
                }
                WebTab tab = (WebTab) CollectionsKt.lastOrNull(activity.tabs);
                if (tab != null) {
                    WebView tabWebView = tab.webView;
                    WebBackForwardList history = tabWebView.copyBackForwardList();
                    Intrinsics.checkNotNullExpressionValue(history, "copyBackForwardList(...)");
                    int currentIndex = history.getCurrentIndex();
                    int markedIndex = tab.historyIndex;
                    // A marker that is negative or above the current index allows another back
                    // step. Example: at index 3 with marker -1, the marker becomes 3 and the view
                    // goes to 2; the next press sees 3 > 2 and steps again.
                    if (markedIndex < 0 || markedIndex > currentIndex) {
                        int index = history.getCurrentIndex();
                        if (index > 0) {
                            WebHistoryItem previousItem = history.getItemAtIndex(index - 1);
                            // The view never steps back onto an about:blank entry; that case falls
                            // through to closing the tab.
                            if (!Intrinsics.areEqual(previousItem != null ? previousItem.getUrl() : null, "about:blank")) {
                                // If a page then loads forward (current 3 again, marker 2) with no
                                // tap to clear the marker, 2 ≤ 3 skips this branch and the tab
                                // closes.
                                tab.historyIndex = currentIndex;
                                tabWebView.goBack();
                                return;
                            }
                        }
                    }
                    // This is reached at index 0, at about:blank, or when the marker is at or
                    // below the current index.
                    activity.closeTab(tabWebView);
                    return;
                }
                WebView currentWeb = activity.web;
                if (currentWeb == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                if (currentWeb.canGoBack()) {
                    View view = activity.errorView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorView");
                        throw null;
                    }
                    // The error overlay is hidden before going back, so the previous page shows.
                    view.setVisibility(View.GONE);
                    WebView mainWebView = activity.web;
                    if (mainWebView != null) {
                        mainWebView.goBack();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                }
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // A second press within 2000 ms of the recorded one finishes the activity;
                // otherwise the time is recorded and a hint toast is shown.
                if (elapsedRealtime - activity.lastBackPressAt < 2000) {
                    activity.finish();
                    return;
                } else {
                    activity.lastBackPressAt = elapsedRealtime;
                    activity.showToast(R.string.press_back_again);
                    return;
                }
        }
    }
}
