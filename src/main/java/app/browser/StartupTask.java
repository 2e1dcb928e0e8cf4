/*
 * Runnable with two kinds of work. Kind 0 may show the notification permission request once per
 * session, and only under strict conditions. These are: API 33 or later, splash and error view
 * hidden, no tabs or custom view, an app instance present, the permission not yet granted,
 * prompting not suppressed, and a main page host that passes the domain check. Across launches it
 * asks at most twice, and the second ask comes at least three days after the first. Any other kind
 * hides the splash view and restores its alpha.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.xbtech.shell.MainActivity;
import com.xbtech.shell.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 may ask for the notification permission on an allowed site (at most twice, three days
 * apart); any other mode hides the splash view.
 */
public final class StartupTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public StartupTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Nothing happens when the activity is finishing or destroyed.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    View splash = mainActivity.splash;
                    if (splash == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("splash");
                        throw null;
                    }
                    // notifyPrompted holds the once-per-session limit; it is set only when a
                    // request actually goes out.
                    if (splash.getVisibility() != View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !mainActivity.notifyPrompted) {
                        // The prompt is held back while a secondary tab or fullscreen view is up,
                        // or when the permission is already granted.
                        if (!FirebaseApp.getApps(mainActivity).isEmpty() && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED && mainActivity.tabs.isEmpty() && mainActivity.customView == null) {
                            View errorView = mainActivity.errorView;
                            if (errorView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("errorView");
                                throw null;
                            }
                            if (errorView.getVisibility() != View.VISIBLE && !mainActivity.suppressNotifyPrompt) {
                                WebView webView = mainActivity.web;
                                if (webView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("web");
                                    throw null;
                                }
                                // The main page must have a URL with a host; any null along this
                                // chain skips the prompt.
                                String url = webView.getUrl();
                                if (url != null) {
                                    Uri parse = Uri.parse(url);
                                    if (parse != null) {
                                        String host = parse.getHost();
                                        if (host != null) {
                                            DomainVerifier domainVerifier = mainActivity.domains;
                                            if (domainVerifier == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("domains");
                                                throw null;
                                            }
                                            // Hosts that fail isAllowed are treated as having no
                                            // host, so the prompt is skipped.
                                            if (!domainVerifier.isAllowed(host)) {
                                                host = null;
                                            }
                                            if (host != null) {
                                                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("shell", Context.MODE_PRIVATE);
                                                int asks = sharedPreferences.getInt("notify_asks", 0);
                                                long currentTimeMillis = System.currentTimeMillis();
                                                // 259200000 ms is 3 days. With 0 asks the prompt
                                                // proceeds; with 1 ask it proceeds only if 3 days
                                                // have passed since notify_asked_at; at 2 it never
                                                // does.
                                                if (asks < 2 && (asks != 1 || currentTimeMillis - sharedPreferences.getLong("notify_asked_at", 0L) >= 259200000)) {
                                                    String sessionCookie = mainActivity.getSharedPreferences("push", Context.MODE_PRIVATE).getString("session_cookie", null);
                                                    // Without a stored session_cookie value, or when
                                                    // readCookie gives an empty string for the host's
                                                    // origin, the prompt still proceeds once "launches"
                                                    // is at least 2; otherwise it returns before
                                                    // anything is recorded, so a later run can try
                                                    // again.
                                                    if ((sessionCookie == null || WorkerPool.readCookie(WorkerPool.originUrl(host), sessionCookie).length() <= 0) && sharedPreferences.getInt("launches", 0) < 2) {
                                                        return;
                                                    }
                                                    mainActivity.notifyPrompted = true;
                                                    // The ask is counted and timed before any dialog
                                                    // shows, so declining the rationale or the system
                                                    // dialog still uses up one of the two asks.
                                                    sharedPreferences.edit().putInt("notify_asks", asks + 1).putLong("notify_asked_at", currentTimeMillis).apply();
                                                    // When the system wants a rationale, the request
                                                    // waits for the dialog's allow button; otherwise it
                                                    // is launched at once.
                                                    if (mainActivity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                                                        new AlertDialog.Builder(mainActivity).setTitle(R.string.notify_title).setMessage(R.string.notify_rationale).setPositiveButton(R.string.notify_allow, new NotificationPermissionListener(mainActivity)).setNegativeButton(R.string.notify_not_now, null).show();
                                                    } else {
                                                        mainActivity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                View splash = mainActivity.splash;
                if (splash == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("splash");
                    throw null;
                }
                // The splash is hidden first and its alpha is then reset to 1, so a later showing
                // starts fully opaque.
                splash.setVisibility(View.GONE);
                View splashView = mainActivity.splash;
                if (splashView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("splash");
                    throw null;
                }
                splashView.setAlpha(1.0f);
                break;
        }
    }
}
