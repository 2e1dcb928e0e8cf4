package com.xbtech.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import app.browser.BackPressCallback;
import app.browser.ByteFunction;
import app.browser.FunctionAdapter;
import app.browser.WebTab;

import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** The browser jobs of MainActivity, played through the web view clients as a page would. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private PortalServer portal;
    private MainActivity a;

    @Before
    public void startPortal() throws Exception {
        portal = Shell.portal("--domains", "portal.example,mirror.example");
    }

    @After
    public void stopPortal() {
        if (portal != null) {
            portal.stop();
        }
    }

    @Test
    public void launchCountsAndLoadsTheStartPageThenTheSplashFades() throws Exception {
        prefs().edit().putString("url", "https://elsewhere.example/x").apply();
        a = launch();
        assertEquals("https://portal.example/", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        chrome(a.web).onProgressChanged(a.web, 80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, a.splash.getVisibility());
        assertEquals(1f, a.splash.getAlpha(), 0f);
        Shell.settle();

        prefs().edit().putString("url", "https://mirror.example/inbox").apply();
        assertEquals("https://mirror.example/inbox", shadowOf(launch().web).getLastLoadedUrl());
        assertEquals(2, prefs().getInt("launches", 0));
    }

    @Test
    public void progressFollowsOnlyTheMainViewAndTheUrlIsSaved() {
        a = launch();
        WebViewClient client = client(a.web);
        client.onPageStarted(a.web, "https://portal.example/", null);
        assertEquals(View.VISIBLE, a.progress.getVisibility());
        chrome(a.web).onProgressChanged(new WebView(a), 50);
        assertEquals(0, a.progress.getProgress());
        chrome(a.web).onProgressChanged(a.web, 50);
        assertEquals(50, a.progress.getProgress());
        client.doUpdateVisitedHistory(a.web, "https://portal.example/inbox", false);
        client.doUpdateVisitedHistory(a.web, "about:blank", false);
        assertEquals("https://portal.example/inbox", prefs().getString("url", null));
        client.onPageFinished(a.web, "https://portal.example/inbox");
        assertEquals(View.GONE, a.progress.getVisibility());
    }

    @Test
    public void linksStayOnAllowedHostsAndTheRestGoToOtherApps() {
        a = launch();
        WebViewClient client = client(a.web);
        assertFalse(client.shouldOverrideUrlLoading(a.web, Shell.request("https://portal.example/a", true)));
        assertFalse(client.shouldOverrideUrlLoading(a.web, Shell.request("https://ads.example/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(a.web, Shell.request("https://other.example/", true)));
        assertEquals("https://other.example/", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.web, Shell.request("mailto:a@portal.example", true)));
        assertEquals("mailto:a@portal.example", nextStarted().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(a.web, Shell.request("market://details", true)));
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void windowOpenMakesAPopupThatClosesByButtonScriptOrCrash() {
        a = launch();
        WebView popup = openPopup();
        WebTab tab = a.tabs.get(0);
        assertTrue(popup.getSettings().supportMultipleWindows() && popup.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, a.popupLayer.getVisibility());
        client(popup).onPageStarted(popup, "https://other.example/page", null);
        assertEquals("other.example", tab.title.getText().toString());
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, Shell.request("tel:123", true)));
        assertEquals("tel:123", nextStarted().getDataString());
        ((LinearLayout) tab.container.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(a.tabs.isEmpty());
        assertEquals(View.GONE, a.popupLayer.getVisibility());

        popup = openPopup();
        chrome(popup).onCloseWindow(popup);
        chrome(a.web).onCloseWindow(a.web);
        assertTrue(a.tabs.isEmpty());
        assertSame(a.content, a.web.getParent());

        popup = openPopup();
        assertTrue(client(popup).onRenderProcessGone(popup, crash()));
        assertTrue(a.tabs.isEmpty());
    }

    @Test
    public void backLeavesVideoThenAsksThePageThenGoesBackThenExitsOnASecondPress() {
        a = launch();
        int[] hidden = {0};
        chrome(a.web).onShowCustomView(new View(a), () -> hidden[0]++);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertNull(a.customView);
        assertEquals(1, hidden[0]);
        assertNull(shadowOf(a.web).getLastEvaluatedJavascript());

        backAnswered(a.web, "true");
        assertEquals(0, shadowOf(a.web).getGoBackInvocations());
        shadowOf(a.web).setCanGoBack(true);
        backAnswered(a.web, "false");
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());

        shadowOf(a.web).setCanGoBack(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        backAnswered(a.web, "false");
        assertEquals(a.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        backAnswered(a.web, "false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void backInATabGoesOnWhileHistoryMovesAndClosesAtBlankOrWhenItStops() {
        a = launch();
        WebView popup = openPopup();
        for (String url : new String[] {"about:blank", "https://portal.example/1", "https://portal.example/2"}) {
            shadowOf(popup).pushEntryToHistory(url);
        }
        backAnswered(popup, "false");
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        assertEquals(2, a.tabs.get(0).historyIndex);
        backAnswered(popup, "false");
        assertTrue("closed rather than going back onto about:blank", a.tabs.isEmpty());

        popup = openPopup();
        shadowOf(popup).pushEntryToHistory("https://portal.example/1");
        shadowOf(popup).pushEntryToHistory("https://portal.example/2");
        a.tabs.get(0).historyIndex = 1;
        backAnswered(popup, "false");
        assertEquals("the last back did not move the page", 0, shadowOf(popup).getGoBackInvocations());
        assertTrue(a.tabs.isEmpty());
    }

    @Test
    public void downloadsGoToAnAppAndCloseAPopupOpenedOnlyForThem() {
        a = launch();
        for (String shown : new String[] {"about:blank", "https://portal.example/f.pdf"}) {
            WebView popup = openPopup();
            popup.loadUrl(shown);
            shadowOf(popup).getDownloadListener().onDownloadStart("https://portal.example/f.pdf", "", "", "application/pdf", 1);
            assertEquals("https://portal.example/f.pdf", nextStarted().getDataString());
            assertTrue(a.tabs.isEmpty());
        }

        WebView popup = openPopup();
        popup.loadUrl("https://portal.example/page");
        shadowOf(popup).getDownloadListener().onDownloadStart("https://portal.example/g.pdf", "", "", "application/pdf", 1);
        assertEquals(1, a.tabs.size());

        nextStarted();
        shadowOf(a.web).getDownloadListener().onDownloadStart("blob:https://portal.example/1", "", "", "", 1);
        assertNull(nextStarted());
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    /** The device's WebView parses a chooser's result; Robolectric has no WebView to do it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class DeviceWebView {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = DeviceWebView.class)
    public void fileChooserAnswersThePageOnceAndAnEarlierRequestGetsNull() {
        a = launch();
        List<String> answers = new ArrayList<>();
        assertTrue(chrome(a.web).onShowFileChooser(a.web, files -> answers.add("first " + Arrays.toString(files)), chooser()));
        assertTrue(chrome(a.web).onShowFileChooser(a.web, files -> answers.add("second " + Arrays.toString(files)), chooser()));
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/2")));
        assertEquals(Arrays.asList("first null", "second [content://files/1]"), answers);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome(a.web).onShowFileChooser(a.web, files -> answers.add("third"), chooser()));
        assertNull(a.filePathCallback);
    }

    @Test
    public void fullscreenVideoShowsOneCustomViewAndHidesIt() {
        a = launch();
        View video = new View(a);
        int[] refused = {0};
        chrome(a.web).onShowCustomView(video, () -> { });
        chrome(a.web).onShowCustomView(new View(a), () -> refused[0]++);
        assertEquals(1, refused[0]);
        assertSame(video, a.fullscreenLayer.getChildAt(0));
        assertEquals(1, a.fullscreenLayer.getChildCount());
        assertEquals(View.VISIBLE, a.fullscreenLayer.getVisibility());
        chrome(a.web).onHideCustomView();
        assertEquals(0, a.fullscreenLayer.getChildCount());
        assertEquals(View.GONE, a.fullscreenLayer.getVisibility());
    }

    @Test
    public void pagePermissionsAreDenied() {
        a = launch();
        boolean[] answer = {true, true};
        chrome(a.web).onGeolocationPermissionsShowPrompt("https://portal.example", (origin, allow, retain) -> {
            answer[0] = allow;
            answer[1] = retain;
        });
        assertFalse(answer[0] || answer[1]);
        boolean[] denied = {false};
        chrome(a.web).onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://portal.example"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void aRendererCrashRemovesTheMainViewOnce() {
        a = launch();
        WebView web = a.web;
        assertTrue(client(web).onRenderProcessGone(web, crash()));
        assertTrue(a.rendererCrashed);
        assertNull(web.getParent());
        a.content.addView(web);
        assertTrue(client(web).onRenderProcessGone(web, crash()));
        assertSame("a second crash is left alone", a.content, web.getParent());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void libraryResidueWorksOnTheRealTypes() {
        assertSame(Dispatchers.getDefault(), new ByteFunction(1).invoke(Dispatchers.getDefault()));
        assertNull(new ByteFunction(1).invoke(new CoroutineName("other")));

        String today = HeartBeatInfoStorage.formatDate(System.currentTimeMillis());
        Preferences.Key<Set<String>> recent = PreferencesKeys.stringSetKey("recent");
        Preferences.Key<Set<String>> old = PreferencesKeys.stringSetKey("old");
        MutablePreferences store = new MutablePreferences(new LinkedHashMap<>(), false);
        store.set(recent, new HashSet<>(Arrays.asList(today, "2020-01-01")));
        store.set(old, new HashSet<>(Arrays.asList("2020-01-01")));
        store.set(PreferencesKeys.stringKey("name"), "kept");
        new ByteFunction(2).invoke(store);
        assertEquals(Set.of(today), store.get(recent));
        assertFalse(store.contains(old));
        assertEquals("kept", store.get(PreferencesKeys.stringKey("name")));
        assertEquals(Long.valueOf(1), store.get(HeartBeatInfoStorage.HEART_BEAT_COUNT));

        new BackPressCallback(null, today).invoke(store);
        assertEquals(today, store.get(HeartBeatInfoStorage.LAST_SENT_DATE));
        assertFalse(store.contains(recent));
        new ByteFunction(2).invoke(store);
        assertFalse("no set holds today: the count goes", store.contains(HeartBeatInfoStorage.HEART_BEAT_COUNT));

        Mutex mutex = MutexKt.Mutex(true);
        Continuation<Object> waiter = new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) { }
        };
        new FunctionAdapter(mutex, 1, new CancellableContinuationImpl(waiter, 1)).invoke(new Throwable());
        assertFalse(mutex.isLocked());
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shell", 0);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    private static WebChromeClient chrome(WebView view) {
        return shadowOf(view).getWebChromeClient();
    }

    private void backAnswered(WebView view, String pageResult) {
        a.getOnBackPressedDispatcher().onBackPressed();
        ((ValueCallback<String>) shadowOf(view).getLastEvaluatedJavascriptCallback()).onReceiveValue(pageResult);
    }

    private WebView openPopup() {
        WebView.WebViewTransport transport = a.web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(chrome(a.web).onCreateWindow(a.web, false, true, message));
        return transport.getWebView();
    }

    private static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }
}
