package app.browser;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Back navigation acts on the last WebTab in MainActivity.tabs; the two mutable fields are written
 * by EdgeTouchListener and ScriptResultCallback.
 */
public final class WebTab {
    public final LinearLayout container;
    public final TextView title;
    public final WebView webView;

    /** History index from which back last stepped back, or -1. */
    public int historyIndex = -1;

    /** Whether the current touch started inside a system gesture inset. */
    public boolean touchingEdge;

    public WebTab(LinearLayout linearLayout, TextView textView, WebView webView) {
        this.container = linearLayout;
        this.title = textView;
        this.webView = webView;
    }

}
