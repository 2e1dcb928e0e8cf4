/*
 * On click, asks the activity to close the tab whose WebView was given at construction, whichever
 * view was clicked.
 */
package app.browser;

import android.view.View;
import android.webkit.WebView;

import com.xbtech.shell.MainActivity;

/** Closes the given tab when clicked. */
public final class WebViewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final WebView webView;
    public WebViewClickListener(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public final void onClick(View view) {
        this.activity.closeTab(this.webView);
    }
}
