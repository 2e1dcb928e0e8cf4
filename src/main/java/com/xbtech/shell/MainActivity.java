/*
 * Hosts the portal in one WebView and steers it with domain verification. onCreate picks the saved
 * page when its host is still allowed, otherwise the first trusted domain, loads it at once and
 * verifies that host in the background. That answer can lead to an update dialog. loadFallback
 * verifies the next trusted domain before loading it and shows the error view when that fails.
 * Popups live as WebTab entries in the popup layer and fullscreen video in its own layer. The
 * first page on an allowed host runs the language script that feeds push registration.
 */
package com.xbtech.shell;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.browser.ActionClickListener;
import app.browser.BackPressCallback;
import app.browser.BrowserChromeClient;
import app.browser.DomainVerifier;
import app.browser.DomainVerifyTask;
import app.browser.DownloadStartListener;
import app.browser.FileChooserHandler;
import app.browser.MainWebViewClient;
import app.browser.OpenUrlListener;
import app.browser.ScriptResultCallback;
import app.browser.StartupTask;
import app.browser.TrustedDomains;
import app.browser.UpdateInfo;
import app.browser.UpdateLaterListener;
import app.browser.VerificationResult;
import app.browser.VerificationStatus;
import app.browser.WebTab;
import app.browser.WorkerPool;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

/** The shell's one screen: the portal in a WebView, with popups, fullscreen video and prompts. */
public class MainActivity extends ComponentActivity {
    /** Main-frame load errors that send a trusted host to its fallback domain. */
    public static final Set<Integer> errorCodes = new HashSet<>(Arrays.asList(
            WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));

    public ViewGroup content;
    public WebView web;
    public ProgressBar progress;
    public View splash;
    public View errorView;
    public ViewGroup popupLayer;
    public ViewGroup fullscreenLayer;
    /**
     * Open popups in creation order. closeTab matches them by WebView identity, and updateUi shows
     * the popup layer only while this list is non-empty.
     */
    public final List<WebTab> tabs = new ArrayList<>();
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Registered as field initialisers because activity-result launchers must be registered before
     * the activity is started. Both results go to FileChooserHandler, told apart by its second
     * argument.
     */
    public final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new FileChooserHandler(this, 0)::dispatch);
    public final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new FileChooserHandler(this, 1)::dispatch);
    public final StartupTask startupTask = new StartupTask(this, 0);
    public DomainVerifier domains;
    public String currentUrl;
    /**
     * The URL last passed to load, kept apart from currentUrl, which is what saveState writes.
     */
    public String lastLoad;
    public boolean rendererCrashed;
    public boolean notifyPrompted;
    public boolean suppressNotifyPrompt;
    public long lastBackPressAt;
    /**
     * Makes updateProgress start the splash fade once, not on every progress callback.
     */
    private boolean splashFading;
    /**
     * Set once the language script has run for an allowed host, so updateProgress runs it at most
     * once per activity.
     */
    private boolean languageAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        content = findViewById(R.id.content);
        web = findViewById(R.id.web);
        progress = findViewById(R.id.progress);
        splash = findViewById(R.id.splash);
        errorView = findViewById(R.id.error_view);
        popupLayer = findViewById(R.id.popup_layer);
        fullscreenLayer = findViewById(R.id.fullscreen_layer);
        findViewById(R.id.retry).setOnClickListener(new ActionClickListener(this));
        FirebaseApp.initializeApp(this);
        domains = new DomainVerifier(this);
        configureWebView(web);
        web.setWebViewClient(new MainWebViewClient(this));
        // Bound to this activity as lifecycle owner, so the back callback goes away when the
        // activity is destroyed.
        OnBackPressedDispatcherKt.addCallback(getOnBackPressedDispatcher(), this, true, new BackPressCallback(this));

        SharedPreferences prefs = getSharedPreferences("shell", MODE_PRIVATE);
        // The stored count includes this launch.
        prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply();
        String saved = prefs.getString("url", null);
        String start = saved != null && domains.isAllowed(Uri.parse(saved).getHost())
                ? saved : "https://" + TrustedDomains.trustedDomains.get(0) + "/";
        load(start);
        Uri startUri = Uri.parse(start);
        // The page is loaded before verification answers, so the first paint does not wait for the
        // portal. The fallback host goes along as the alternative to ask.
        verify(startUri.getHost(), 0, Uri.parse(toFallbackUrl(startUri)).getHost(), start);
    }

    public void configureWebView(WebView v) {
        WebSettings settings = v.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        // These let page scripts open new windows, which WebView reports to the chrome client set
        // below.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        v.setWebChromeClient(new BrowserChromeClient(this));
        v.setDownloadListener(new DownloadStartListener(this, v));
    }

    public int dp(int n) {
        // Rounds to the nearest pixel: at density 1.5, dp(3) is 4.5 and becomes 5.
        return Math.round(n * getResources().getDisplayMetrics().density);
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void openExternal(Intent intent) {
        try {
            // An intent that no installed app handles shows a toast instead of throwing.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.no_app);
        }
    }

    public void load(String url) {
        // Remembered before loading, and the error view is hidden, so a new load clears an earlier
        // failure.
        lastLoad = url;
        errorView.setVisibility(View.GONE);
        web.loadUrl(url);
    }

    public void updateUi() {
        popupLayer.setVisibility(tabs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void hideCustomView() {
        // Nothing to do when no custom view is shown, so a repeated hide has no effect.
        if (customView == null) {
            return;
        }
        fullscreenLayer.removeView(customView);
        fullscreenLayer.setVisibility(View.GONE);
        customView = null;
        customViewCallback = null;
        updateUi();
    }

    public void closeTab(WebView view) {
        for (WebTab tab : tabs) {
            if (tab.webView == view) {
                // The loop returns right after the removal, so the iterator never advances past
                // it, which would throw ConcurrentModificationException.
                tabs.remove(tab);
                popupLayer.removeView(tab.container);
                // The popup's WebView is destroyed here, and callers must not use it afterwards.
                view.destroy();
                updateUi();
                return;
            }
        }
    }

    /** Closes the popup holding the view; the main view is no tab and stays. */
    public void closeWindow(WebView view) {
        closeTab(view);
    }

    public void saveState() {
        getSharedPreferences("shell", MODE_PRIVATE).edit().putString("url", currentUrl).apply();
    }

    /** Whatever the answer, the token goes to the portal of the page shown (each trusted one if none). */
    public void onNotificationPermissionResult() {
        String host = shownHost();
        // A page on a host that is not allowed passes null, which stands for every trusted domain.
        askLanguage(domains.isAllowed(host) ? host : null);
    }

    public boolean overrideUrl(WebView view, Uri uri) {
        // Returning true keeps the URL out of the WebView. Non-web schemes are handed off first,
        // then allowed http(s) hosts load in place and any other host opens in another app.
        if (overrideNavigation(this, view, uri)) {
            return true;
        }
        if (domains.isAllowed(uri.getHost())) {
            return false;
        }
        openExternal(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    /** Hands a URL that is not http(s) to another app; http(s) stays in the view. */
    public static boolean overrideNavigation(MainActivity activity, WebView view, Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        activity.openExternal(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    /** The same URL on the next trusted domain, the last one wrapping round to the first. */
    public static String toFallbackUrl(Uri uri) {
        List<?> hosts = TrustedDomains.trustedDomains;
        // indexOf gives -1 for a host not in the list, which maps to index 0. With two domains,
        // the second maps to (1 + 1) % 2 = 0, the first.
        String next = (String) hosts.get((hosts.indexOf(uri.getHost()) + 1) % hosts.size());
        // Only the authority changes, so path, query and fragment are kept, while any port or user
        // info of the old authority is dropped.
        return uri.buildUpon().authority(next).build().toString();
    }

    /** Loads the fallback once its host verifies; else the error view offers a retry. */
    public void loadFallback(String url) {
        // Passes mode 1 and no alternative host. The load itself waits for onVerified.
        verify(Uri.parse(url).getHost(), 1, null, url);
    }

    /** Whether a popup shows nothing of its own besides the download it started. */
    public static boolean shouldCloseForDownload(WebView view, Uri uri) {
        String url = view.getUrl();
        return url == null || url.equals("about:blank") || url.equals(uri.toString());
    }

    public static void updateProgress(MainActivity activity) {
        // Fades the splash over 300 ms once, and runs StartupTask with kind 1 when the fade ends.
        if (!activity.splashFading && activity.splash.getVisibility() == View.VISIBLE) {
            activity.splashFading = true;
            activity.splash.animate().alpha(0f).setDuration(300L).withEndAction(new StartupTask(activity, 1));
        }
        // Waits until the main view shows an allowed host, then runs the script once for that
        // host.
        if (!activity.languageAsked) {
            String host = activity.shownHost();
            if (activity.domains.isAllowed(host)) {
                activity.languageAsked = true;
                activity.askLanguage(host);
            }
        }
    }

    /** The host of the page the main view shows, or null. */
    private String shownHost() {
        String url = web.getUrl();
        return url == null ? null : Uri.parse(url).getHost();
    }

    private void askLanguage(String host) {
        // Gives the page's lang attribute, or the browser language when that is empty.
        // evaluateJavascript hands the result over JSON-encoded, so de-DE arrives wrapped in
        // quotes.
        web.evaluateJavascript("document.documentElement.lang||navigator.language",
                new ScriptResultCallback(this, host, 0));
    }

    private void verify(String host, int mode, String alt, String url) {
        DomainVerifyTask task = new DomainVerifyTask(domains, host, mode, alt, 10000L);
        // task.call runs on the single worker thread with the 10000 ms passed to the task. Its
        // answer is posted back to the main thread because onVerified touches views.
        WorkerPool.executor.execute(() -> {
            Pair<?, ?> pair = (Pair<?, ?>) task.call();
            runOnUiThread(() -> onVerified(host, pair, url));
        });
    }

    private void onVerified(String host, Pair<?, ?> pair, String url) {
        // The answer can arrive after the activity is gone, and then no view is touched.
        if (isDestroyed()) {
            return;
        }
        VerificationResult result = (VerificationResult) pair.getSecond();
        // When the pair's first element is 1, a challenged host loads just as a verified one does,
        // and anything else shows the error view. Otherwise only a verified answer that carries
        // update info goes on to offerUpdate.
        if ((Integer) pair.getFirst() == 1) {
            if (result.status == VerificationStatus.VERIFIED || result.status == VerificationStatus.CHALLENGED) {
                load(url);
            } else {
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (result.status == VerificationStatus.VERIFIED && result.info != null) {
            offerUpdate(host, result.info);
        }
    }

    private void offerUpdate(String host, UpdateInfo info) {
        SharedPreferences prefs = getSharedPreferences("shell", MODE_PRIVATE);
        // A Later choice holds only for the same version code and for 24 hours (86400000 ms).
        // Saved 23 hours ago it still hides the dialog; saved 25 hours ago it no longer does.
        boolean postponed = prefs.getInt("update_later_code", -1) == info.code
                && System.currentTimeMillis() - prefs.getLong("update_later_at", 0L) < 86400000L;
        // An offer no newer than the installed version is dropped. When the package lookup fails,
        // versionCode gives Integer.MAX_VALUE, so no update is offered then.
        if (info.code <= versionCode() || postponed) {
            return;
        }
        // Set while the dialog is up and cleared by its dismiss listener, whichever button closed
        // it.
        suppressNotifyPrompt = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_message, info.name))
                .setPositiveButton(R.string.update_now, new OpenUrlListener(this, host, info))
                .setNegativeButton(R.string.update_later, new UpdateLaterListener(prefs, info))
                .setOnDismissListener(dialog -> suppressNotifyPrompt = false)
                .show();
    }

    private int versionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MAX_VALUE;
        }
    }
}
