package app.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.xbtech.shell.MainActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONTokener;

/**
 * Mode 0 stores the user agent and page language for push and requests the messaging token;
 * mode 1 goes back in history or closes the tab when the page did not close a dialog itself.
 */
public final class ScriptResultCallback implements ValueCallback {
    public final int mode;
    public final MainActivity activity;
    public final Object target;
    public ScriptResultCallback(MainActivity mainActivity, Object obj, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.target = obj;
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
                    // evaluateJavascript hands back a JSON-encoded value; tokenizing unwraps a
                    // quoted string, while null, numbers or a parse error leave language null.
                    Object nextValue = new JSONTokener(scriptResult).nextValue();
                    language = nextValue instanceof String ? (String) nextValue : null;
                } catch (Exception unused) {
                    language = null;
                }
                ExecutorService executor = WorkerPool.executor;
                WebView webView = mainActivity.web;
                if (webView == null) {
                    Y0.g_2.g("web");
                    throw null;
                }
                String userAgentString = webView.getSettings().getUserAgentString();
                Y0.g_2.d(userAgentString, "getUserAgentString(...)");
                if (!m0.g_2.b().isEmpty()) {
                    Context applicationContext = mainActivity.getApplicationContext();
                    Y0.g_2.b(applicationContext);
                    // The user agent is written on every run; a blank or missing language keeps
                    // whatever was stored before.
                    SharedPreferences.Editor editor = applicationContext.getSharedPreferences("push", 0).edit();
                    editor.putString("user_agent", userAgentString);
                    if (language != null && !f1.e_2.G(language)) {
                        editor.putString("language", f1.e_2.N(16, language));
                    }
                    editor.apply();
                    J0.c_2 messagingStore = FirebaseMessaging.m;
                    FirebaseMessaging instance;
                    synchronized (FirebaseMessaging.class) {
                        instance = FirebaseMessaging.getInstance(m0.g_2.c());
                    }
                    l0.n_2 tokenTask;
                    // With the API disabled the task fails at once, so only the failure listener
                    // runs and no token is passed on.
                    if (instance.d.i()) {
                        tokenTask = m0.b_2.o(new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
                    } else {
                        l0.h_2 completionSource = new l0.h_2();
                        H0.n_2 tokenRunnable = new H0.n_2(instance, 1, completionSource);
                        instance.g.execute(tokenRunnable);
                        tokenTask = completionSource.a;
                    }
                    // A token that arrives goes to TokenCallback with pushTarget; both listeners
                    // run through the same executor.
                    TokenCallback tokenCallback = new TokenCallback(applicationContext, 0, pushTarget);
                    C.b_2 successListener = new C.b_2(11, tokenCallback);
                    E.r mainExecutor = l0.i_2.a;
                    tokenTask.c(mainExecutor, successListener);
                    tokenTask.b(mainExecutor, new C0.h_2(9));
                }
                break;
            default:
                String result = (String) obj;
                MainActivity activity = this.activity;
                // A result for a tab that is no longer last is dropped, since tabs may change
                // while the script runs; "true" means the page closed a dialog and the back press
                // is used up.
                if (O0.c_2.J(activity.tabs) != this.target || Y0.g_2.a(result, "true")) {
                    return;
                }
                WebTab tab = (WebTab) O0.c_2.J(activity.tabs);
                if (tab != null) {
                    WebView tabWebView = tab.webView;
                    WebBackForwardList history = tabWebView.copyBackForwardList();
                    Y0.g_2.d(history, "copyBackForwardList(...)");
                    int currentIndex = history.getCurrentIndex();
                    int markedIndex = tab.historyIndex;
                    // A marker above the current index means the last back moved, so stepping back
                    // goes on; e.g. marker 3 and current 2 go back again, while marker 3 and
                    // current 3 mean the page did not move and the tab closes.
                    if (markedIndex < 0 || markedIndex > currentIndex) {
                        int index = history.getCurrentIndex();
                        if (index > 0) {
                            WebHistoryItem previousItem = history.getItemAtIndex(index - 1);
                            // The tab closes rather than go back onto an about:blank entry.
                            if (!Y0.g_2.a(previousItem != null ? previousItem.getUrl() : null, "about:blank")) {
                                tab.historyIndex = currentIndex;
                                tabWebView.goBack();
                                return;
                            }
                        }
                    }
                    activity.closeTab(tabWebView);
                    return;
                }
                WebView currentWeb = activity.web;
                if (currentWeb == null) {
                    Y0.g_2.g("web");
                    throw null;
                }
                // The error view is hidden first so it does not cover the previous page.
                if (currentWeb.canGoBack()) {
                    View view = activity.errorView;
                    if (view == null) {
                        Y0.g_2.g("errorView");
                        throw null;
                    }
                    view.setVisibility(8);
                    WebView mainWebView = activity.web;
                    if (mainWebView != null) {
                        mainWebView.goBack();
                        return;
                    } else {
                        Y0.g_2.g("web");
                        throw null;
                    }
                }
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Elapsed realtime is not affected by wall-clock changes; two backs 1500 ms apart
                // finish the activity, while 2500 ms apart show the toast again and restart the
                // window.
                if (elapsedRealtime - activity.lastBackPressAt < 2000) {
                    activity.finish();
                    return;
                } else {
                    activity.lastBackPressAt = elapsedRealtime;
                    activity.showToast(2131492905);
                    return;
                }
        }
    }
}
