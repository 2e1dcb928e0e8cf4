/*
 * Handles a WebView download start by opening http and https URLs in an external app and showing a
 * toast for any other scheme. Afterwards it may close the tab that started the download.
 */
package app.browser;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.xbtech.shell.MainActivity;
import com.xbtech.shell.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Hands http(s) downloads to an external app; a secondary tab that started the download may
 * then be closed.
 */
public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;
    public final WebView webView;
    public DownloadStartListener(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // A null URL fails here, before parsing.
        Intrinsics.checkNotNull(url);
        MainActivity mainActivity = this.activity;
        Uri parse = Uri.parse(url);
        if (Intrinsics.areEqual(parse.getScheme(), "http") || Intrinsics.areEqual(parse.getScheme(), "https")) {
            // Only the two web schemes are handed on, compared exactly as lowercase strings;
            // data:, blob: and other schemes get the toast instead.
            mainActivity.openExternal(new Intent("android.intent.action.VIEW", parse));
        } else {
            mainActivity.showToast(R.string.no_app);
        }
        WebView mainWeb = mainActivity.web;
        // The main WebView must be set already, even though it is only used for the identity check
        // below.
        if (mainWeb == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        WebView sourceView = this.webView;
        // The main WebView is never closed. A secondary tab closes only when
        // shouldCloseForDownload agrees, whichever branch ran above.
        if (sourceView != mainWeb && MainActivity.shouldCloseForDownload(sourceView, parse)) {
            mainActivity.closeTab(sourceView);
        }
    }
}
