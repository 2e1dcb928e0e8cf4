/*
 * Acts as a Kotlin one-argument function whose behaviour is picked by the constructor used. Mode 0
 * is built from the activity and handles a back press. If a fullscreen custom view is shown, it
 * only leaves that view. Otherwise it runs a script in the topmost tab's WebView, or in the main
 * one, and hands the script's result to ScriptResultCallback mode 1, which decides the navigation.
 * Mode 1 writes a date string into a heartbeat preferences set.
 */
package app.browser;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;
import com.xbtech.shell.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Back handling: a fullscreen custom view is left first; otherwise the page is asked to close its
 * topmost visible dialog through a minimize or close button, and the script's result decides
 * whether history navigation follows. */
public final class BackPressCallback implements Function1 {
    /**
     * 0 for back handling and 1 for the preferences edit, fixed by whichever constructor ran;
     * invoke switches on it.
     */
    public final int mode;
    /**
     * Holds the activity in mode 0 and the date string in mode 1; invoke casts it to match the
     * mode.
     */
    public final Object target;

    @Override
    public final Object invoke(Object obj) {
        Object target = this.target;
        switch (this.mode) {
            case 0:
                OnBackPressedCallback callback = (OnBackPressedCallback) obj;
                Intrinsics.checkNotNullParameter(callback, "$this$addCallback");
                MainActivity mainActivity = (MainActivity) target;
                // A showing custom view takes priority, so this back press only exits it and no
                // page script runs.
                if (mainActivity.customView != null) {
                    // The callback is read before hideCustomView runs, so the one saved when the
                    // view was shown is the one told it was hidden.
                    WebChromeClient.CustomViewCallback customViewCallback = mainActivity.customViewCallback;
                    mainActivity.hideCustomView();
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                    }
                } else {
                    // The last entry of tabs is treated as the topmost tab. When the list is
                    // empty, tab stays null and the main WebView is used, which throws if web was
                    // never set.
                    WebTab tab = (WebTab) CollectionsKt.lastOrNull(mainActivity.tabs);
                    WebView webView;
                    if (tab != null) {
                        webView = tab.webView;
                    } else {
                        webView = mainActivity.web;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                    }
                    // The script scans visible dialog-like layers from the last match backward. In
                    // each layer it prefers a button matching MIN over one matching CLOSE, and
                    // otherwise tries the layer's sibling buttons unless the parent is body or
                    // html. It clicks the first hit and returns true; no hit or any exception
                    // returns false. The tab, null for the main view, goes with the result so the
                    // callback can check it is still on top.
                    webView.evaluateJavascript("(function(){try{\nvar vis=function(e){var r=e.getBoundingClientRect();if(r.width<1||r.height<1)return false;var s=getComputedStyle(e);return s.visibility!=='hidden'&&s.display!=='none';};\nvar lab=function(e){return((e.getAttribute('aria-label')||e.getAttribute('title')||'')+' '+(e.textContent||'')).trim().toLowerCase();};\nvar pick=function(bs,re){for(var j=0;j<bs.length;j++){if(re.test(lab(bs[j])))return bs[j];}return null;};\nvar MIN=/\\bminimi[sz]e\\b/,CLOSE=/\\b(close|tutup|isara|cerrar|fechar)\\b|\u0111\u00f3ng|\u5173\u95ed|\u95dc\u9589|\u0e1b\u0e34\u0e14|^[\u00d7\u2715]$/;\nvar layers=[].slice.call(document.querySelectorAll('[role=\"dialog\"],[aria-modal=\"true\"],aside[aria-hidden=\"false\"]')).filter(vis);\nfor(var i=layers.length-1;i>=0;i--){var L=layers[i];var bs=[].slice.call(L.querySelectorAll('button,[role=\"button\"]')).filter(vis);\nvar b=pick(bs,MIN)||pick(bs,CLOSE);\nif(!b){var P=L.parentElement;if(P&&P!==document.body&&P!==document.documentElement){b=pick([].slice.call(P.children).filter(function(e){return e!==L&&e.matches('button,[role=\"button\"]')&&vis(e);}),CLOSE);}}\nif(b){b.click();return true;}}\n}catch(e){}return false;})()", new ScriptResultCallback(mainActivity, tab, 1));
                }
                return Unit.INSTANCE;
            default:
                MutablePreferences receiver = (MutablePreferences) obj;
                Preferences.Key key = HeartBeatInfoStorage.LAST_SENT_DATE;
                String value = (String) target;
                receiver.set(key, value);
                // The same value is first stored as the last-sent date and then passed to
                // removeDate on the same preferences object; this branch returns null, not Unit.
                HeartBeatInfoStorage.removeDate(receiver, value);
                return null;
        }
    }

    public BackPressCallback(MainActivity mainActivity) {
        this.mode = 0;
        this.target = mainActivity;
    }

    public BackPressCallback(HeartBeatInfoStorage owner, String str) {
        this.mode = 1;
        this.target = str;
    }
}
