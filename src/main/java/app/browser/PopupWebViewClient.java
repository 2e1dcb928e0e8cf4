package app.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xbtech.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * WebViewClient for popup browser views created via {@code window.open()}.
 * Handles navigation interception using {@link MainActivity#overrideNavigation},
 * crash handling for popup WebViews, and host display in the popup title.
 *
 * @see MainWebViewClient for the primary browser's client
 * @see BrowserChromeClient for the creation of popup windows
 */
public final class PopupWebViewClient extends WebViewClient {

    /**
     * The activity hosting the popup.
     */
    public final MainActivity activity;

    /**
     * The web tab container for this popup.
     */
    public final WebTab popup;

    public PopupWebViewClient(WebTab popup, MainActivity activity) {
        super();
        this.activity = activity;
        this.popup = popup;
    }

    /**
     * Called when the popup WebView starts loading a page.
     * Uses {@link MainActivity#overrideNavigation} to determine if the navigation
     * should be stopped or the host shown in the popup title.
     *
     * @param view    the popup WebView
     * @param url     the URL being loaded
     * @param favicon the favicon for the page (may be null)
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }
        // The navigation check runs again at page start. A load that was not intercepted earlier
        // is stopped here if overrideNavigation claims it.
        if (!MainActivity.overrideNavigation(this.activity, view, uri)) {
            // A URL without a host shows an empty title, never null.
            this.popup.title.setText(uri.getHost() == null ? "" : uri.getHost());
        } else {
            view.stopLoading();
        }
    }

    /**
     * Called when the popup's renderer process crashes.
     * Closes the popup window.
     *
     * @param view   the popup WebView whose renderer crashed
     * @param detail detailed information about the crash
     * @return {@code true} to indicate the crash was handled
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        // Only this popup is closed, and the main browser keeps running. Returning true keeps the
        // app process alive.
        this.activity.closeWindow(view);
        return true;
    }

    /**
     * Called when the popup attempts to navigate to a new URL.
     * Main-frame requests are passed to {@link MainActivity#overrideNavigation}.
     *
     * @param view    the popup WebView
     * @param request the navigation request
     * @return {@code true} if the navigation was handled; {@code false} to allow it
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        if (!request.isForMainFrame()) {
            return false;
        }
        Uri url = request.getUrl();
        Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
        return MainActivity.overrideNavigation(this.activity, view, url);
    }
}
