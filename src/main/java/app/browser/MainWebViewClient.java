package app.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xbtech.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Primary WebViewClient for the main shell browser.
 * Handles page lifecycle (start, finish), navigation interception,
 * error handling, SSL error cancellation, renderer crash recovery,
 * and history state updates.
 *
 * @see BrowserChromeClient for the companion WebChromeClient
 * @see MainActivity for navigation methods delegated to
 */
public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Called when the WebView's history is updated due to a page load or reload.
     * Updates the currentUrl if the URL starts with "http", refreshes the UI,
     * saves state and reschedules the startup task.
     *
     * @param view       the WebView whose history was updated
     * @param url        the updated URL
     * @param isReload   whether this is a reload
     */
    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity activity = this.activity;
        // Only URLs that pass the http check become currentUrl. Other URLs still refresh the UI
        // and the saved state.
        if (url != null && StringsKt.startsWith(url, "http", false)) {
            activity.currentUrl = url;
        }
        activity.updateUi();
        activity.saveState();
        View content = activity.content;
        if (content == null) {
            Intrinsics.throwUninitializedPropertyAccessException("content");
        }
        // Removing before reposting keeps one pending run: startupTask fires 2000 ms after the
        // latest history update or page finish. Events 1.5 s apart keep pushing it back.
        content.removeCallbacks(activity.startupTask);
        content.postDelayed(activity.startupTask, 2000L);
    }

    /**
     * Called when the WebView finishes loading a page.
     * Hides the progress bar, flushes cookies, saves state and reschedules the startup task.
     *
     * @param view the WebView that finished loading
     * @param url  the final URL that was loaded
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity activity = this.activity;
        View progressBar = activity.progress;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
        }
        progressBar.setVisibility(View.GONE);
        // Runs even when onProgressChanged never reached 80.
        MainActivity.updateProgress(activity);
        // Writes cookies to persistent storage now, so they survive if the process ends before
        // WebView flushes on its own.
        CookieManager.getInstance().flush();
        activity.saveState();
        View content = activity.content;
        if (content == null) {
            Intrinsics.throwUninitializedPropertyAccessException("content");
        }
        content.removeCallbacks(activity.startupTask);
        content.postDelayed(activity.startupTask, 2000L);
    }

    /**
     * Called when the WebView starts loading a page.
     * Shows the progress bar and refreshes UI state.
     *
     * @param view    the WebView that started loading
     * @param url     the URL being loaded
     * @param favicon the favicon for the page (may be null)
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity activity = this.activity;
        View progressBar = activity.progress;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
        }
        progressBar.setVisibility(View.VISIBLE);
        activity.updateUi();
    }

    /**
     * Called when a resource fails to load (e.g., network error).
     * If the main frame failed with one of the listed error codes and the
     * host is trusted, loads the fallback URL.
     *
     * @param view    the WebView that received the error
     * @param request the request that failed
     * @param error   details of the load error
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        // Only main-frame failures with a listed error code are handled. Subresource errors and
        // other codes are left to WebView.
        if (request.isForMainFrame() && MainActivity.errorCodes.contains(error.getErrorCode())) {
            MainActivity activity = this.activity;
            DomainVerifier domainVerifier = activity.domains;
            if (domainVerifier == null) {
                Intrinsics.throwUninitializedPropertyAccessException("domains");
            }
            // The fallback is used only for trusted hosts. getHost() can be null and is passed to
            // isTrusted as is.
            if (domainVerifier.isTrusted(request.getUrl().getHost())) {
                Uri url = request.getUrl();
                Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
                activity.loadFallback(MainActivity.toFallbackUrl(url));
            }
        }
    }

    /**
     * Called when an SSL/TLS error occurs. Always cancels the handler
     * (never allows insecure content). If the failing host is trusted, loads
     * the fallback URL.
     *
     * @param view    the WebView that received the SSL error
     * @param handler the SSL error handler to cancel or proceed
     * @param error   the SSL error details
     */
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(error, "error");
        // Cancelled on every error and before anything else. proceed() is never called here, so
        // the failing page does not load.
        handler.cancel();
        Uri failingUri = Uri.parse(error.getUrl());
        MainActivity activity = this.activity;
        DomainVerifier domainVerifier = activity.domains;
        if (domainVerifier == null) {
            Intrinsics.throwUninitializedPropertyAccessException("domains");
        }
        if (domainVerifier.isTrusted(failingUri.getHost())) {
            activity.loadFallback(MainActivity.toFallbackUrl(failingUri));
        }
    }

    /**
     * Called when the renderer process of the WebView crashes.
     * On the first crash, marks the renderer as crashed, removes the WebView
     * and recreates the activity.
     *
     * @param view   the WebView whose renderer crashed
     * @param detail detailed information about the crash
     * @return {@code true} to indicate the crash was handled
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        MainActivity activity = this.activity;
        // Only the first crash is handled. While rendererCrashed is set, later calls just return
        // true.
        if (!activity.rendererCrashed) {
            activity.rendererCrashed = true;
            ViewGroup viewGroup = activity.content;
            if (viewGroup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("content");
            }
            WebView webView = activity.web;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
            }
            // The dead WebView is taken out of the hierarchy. Returning true keeps the app process
            // alive, but that WebView cannot be used again.
            viewGroup.removeView(webView);
            activity.recreate();
        }
        return true;
    }

    /**
     * Called when a page is about to navigate to a new URL.
     * Only intercepts main-frame (top-level) navigation requests;
     * sub-frame navigations are allowed to proceed normally.
     *
     * @param view    the WebView where the navigation originates
     * @param request the navigation request metadata
     * @return {@code true} if the navigation was blocked or handled;
     *         {@code false} to allow it to proceed
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Sub-frame navigations return false and load normally. Only top-level ones go to the
        // activity.
        if (!request.isForMainFrame()) {
            return false;
        }
        Uri url = request.getUrl();
        Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
        return this.activity.overrideUrl(view, url);
    }
}
