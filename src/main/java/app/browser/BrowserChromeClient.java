package app.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xbtech.shell.MainActivity;
import com.xbtech.shell.R;

import androidx.activity.result.ActivityResultLauncher;
import kotlin.jvm.internal.Intrinsics;

/**
 * WebChromeClient implementation for the main shell browser.
 * Handles file chooser requests, geolocation and other permission requests,
 * popup creation, fullscreen video playback, and progress indication.
 *
 * @see MainWebViewClient for the WebViewClient companion
 */
public final class BrowserChromeClient extends WebChromeClient {

    /**
     * The activity that hosts this browser chrome client.
     */
    public final MainActivity activity;

    /**
     * Creates a new browser chrome client for the given activity.
     *
     * @param activity the host activity
     */
    public BrowserChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Returns a 1x1 transparent bitmap as the default video poster.
     *
     * @return a minimal transparent bitmap
     */
    @Override
    public final Bitmap getDefaultVideoPoster() {
        // A new ARGB_8888 bitmap starts with every pixel zero, which is fully transparent. Video
        // elements without a poster therefore show nothing instead of a placeholder image.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        return bitmap;
    }

    /**
     * Handles JavaScript {@code window.close()} by closing the popup that
     * holds the given WebView.
     *
     * @param window the WebView that was closed
     */
    @Override
    public final void onCloseWindow(WebView window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Delegates to the activity, which owns the tab list and the popup layer.
        activity.closeWindow(window);
    }

    /**
     * Creates a new popup window for JavaScript {@code window.open()} calls.
     * Creates a child WebView, wraps it in a WebTab with a title bar,
     * and attaches it to the popup layer.
     *
     * @param view     the WebView that initiated the popup
     * @param dialog   whether the popup is a dialog
     * @param userGesture whether the popup was triggered by a user gesture
     * @param resultMsg the message to send the new WebView transport to
     * @return {@code true} if the popup was created successfully
     */
    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
            Message resultMsg) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(resultMsg, "resultMsg");
        // WebView delivers the new window's transport in resultMsg.obj. Anything else leaves
        // nowhere to hand a WebView to, so the request is refused with false.
        Object obj = resultMsg.obj;
        WebView.WebViewTransport transport = obj instanceof WebView.WebViewTransport
                ? (WebView.WebViewTransport) obj
                : null;
        if (transport == null) {
            return false;
        }
        MainActivity activity = this.activity;
        // The child has nothing loaded yet. WebView loads the popup's target into it only after
        // the message is sent.
        WebView child = new WebView(activity);
        // Opaque black, the same colour as the root it sits in.
        child.setBackgroundColor(Color.BLACK);
        // Gives the popup the same settings as the main browser before anything loads in it.
        activity.configureWebView(child);

        TextView title = new TextView(activity);
        title.setTextColor(activity.getColor(R.color.shell_text));
        title.setTextSize(14.0f);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);

        TypedValue outValue = new TypedValue();
        // With resolveRefs true, outValue.resourceId holds the theme's borderless ripple drawable,
        // which becomes the close button background.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(R.drawable.ic_close);
        closeButton.setBackgroundResource(outValue.resourceId);
        closeButton.setContentDescription(activity.getString(R.string.close_popup));
        closeButton.setOnClickListener(new WebViewClickListener(activity, child));

        LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(activity.getColor(R.color.shell_panel));
        // A 48x44 dp button inside a 44 dp tall bar. dp() converts to pixels for the current
        // density.
        titleBar.addView(closeButton, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(44)));

        // Width 0 with weight 1 lets the title take whatever width the button leaves, ellipsized
        // at the end.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        titleParams.setMarginEnd(activity.dp(16));
        titleBar.addView(title, titleParams);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        // A clickable root consumes touches so they do not fall through to views under the popup
        // layer.
        root.setClickable(true);
        root.addView(titleBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)));
        // Height 0 with weight 1 makes the WebView fill everything below the 44 dp title bar.
        root.addView(child, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        WebTab webTab = new WebTab(root, title, child);
        child.setWebViewClient(new PopupWebViewClient(webTab, activity));
        child.setOnTouchListener(new EdgeTouchListener(webTab, activity));

        ViewGroup popupLayer = activity.popupLayer;
        if (popupLayer == null) {
            // Throws UninitializedPropertyAccessException, so popupLayer must be set before any
            // page can open a window.
            Intrinsics.throwUninitializedPropertyAccessException("popupLayer");
        }
        popupLayer.addView(root, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // The tab is registered and the UI refreshed before the transport is sent, so the tab list
        // already holds the popup when loading begins.
        activity.tabs.add(webTab);
        activity.updateUi();
        // setWebView must come before sendToTarget, which lets WebView continue window.open() with
        // the child. Returning true confirms the window exists.
        transport.setWebView(child);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Denies geolocation permission.
     *
     * @param origin   the origin requesting geolocation
     * @param callback the geolocation callback
     */
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // allow=false and retain=false. The denial is not remembered, so the origin is asked again
        // on its next request and denied again.
        callback.invoke(origin, false, false);
    }

    /**
     * Exits fullscreen mode when the HTML5 video player hides the custom view.
     */
    @Override
    public final void onHideCustomView() {
        activity.hideCustomView();
    }

    /**
     * Denies every permission request from web pages.
     *
     * @param request the permission request from the web page
     */
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        request.deny();
    }

    /**
     * Updates the progress bar when the active WebView loads progress changes.
     * Only responds to progress from the active WebView (ignores inactive tabs).
     * Calls {@link MainActivity#updateProgress(MainActivity)} once progress reaches 80%.
     *
     * @param view    the WebView reporting progress
     * @param progress the loading progress percentage (0-100)
     */
    @Override
    public final void onProgressChanged(WebView view, int progress) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity activity = this.activity;
        WebView web = activity.web;
        if (web == null) {
            // Throws if web was never set. After that, progress from any WebView other than the
            // active one is ignored.
            Intrinsics.throwUninitializedPropertyAccessException("web");
        }
        if (view != web) {
            return;
        }
        ProgressBar progressBar = activity.progress;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
        }
        progressBar.setProgress(progress);
        // From 80 upward the activity's progress state is updated without waiting for
        // onPageFinished.
        if (progress >= 80) {
            MainActivity.updateProgress(activity);
        }
    }

    /**
     * Shows the fullscreen custom view for HTML5 video playback by attaching
     * it to the fullscreen layer. A second custom view is rejected while one is shown.
     *
     * @param view     the custom view to display
     * @param callback the callback to invoke when exiting fullscreen
     */
    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(callback, "callback");
        MainActivity activity = this.activity;
        // Only one fullscreen view at a time. A second request is declined by reporting it hidden
        // at once, and the view already shown stays in place.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // Stored before attaching, so hideCustomView can find this view and its callback.
        activity.customView = view;
        activity.customViewCallback = callback;
        ViewGroup fullscreenLayer = activity.fullscreenLayer;
        if (fullscreenLayer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fullscreenLayer");
        }
        fullscreenLayer.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenLayer.setVisibility(View.VISIBLE);
        activity.updateUi();
    }

    /**
     * Handles {@code <input type="file">} requests by launching the system file
     * picker. A pending earlier callback is answered with {@code null} first.
     *
     * @param webView         the WebView that initiated the file chooser
     * @param filePathCallback the callback to deliver the file URIs
     * @param fileChooserParams the parameters for the file chooser intent
     * @return {@code true} if the file chooser was successfully launched
     */
    @Override
    public final boolean onShowFileChooser(WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        MainActivity activity = this.activity;
        ValueCallback<Uri[]> existingCallback = activity.filePathCallback;
        // Each file chooser callback must be answered once. The earlier request gets null, meaning
        // no files, before its callback is replaced.
        if (existingCallback != null) {
            existingCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        try {
            ActivityResultLauncher<Intent> fileChooserLauncher = activity.fileChooserLauncher;
            Intent createIntent = fileChooserParams.createIntent();
            Intrinsics.checkNotNullExpressionValue(createIntent, "createIntent(...)");
            fileChooserLauncher.launch(createIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, the stored callback is dropped. A later request
            // then does not answer the callback of this one, which was declined with false.
            activity.filePathCallback = null;
            return false;
        }
    }
}
