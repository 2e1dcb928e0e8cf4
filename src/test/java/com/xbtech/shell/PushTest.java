/*
 * Checks, under Robolectric and against a local portal, when the activity asks for the
 * notification permission and what push registration sends. The prompt is driven by running
 * startupTask by hand and tuned through the notify_asks, notify_asked_at and launches preferences.
 * Registration is driven by handing a language to the last evaluated JavaScript callback, which
 * belongs to the activity's language script. Each test starts with no cookies and a portal that
 * lists portal.example and names sid as its session cookie.
 */
package com.xbtech.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import app.browser.WorkerPool;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** The notification prompt and push registration with the portal. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    private static final long DAY = 86400000L;
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = Shell.portal("--domains", "portal.example", "--cookie", "sid");
        // No cookie from an earlier test may count as a session.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void tearDown() {
        if (portal != null) {
            portal.stop();
        }
    }

    @Test
    public void promptAsksOnceAfterSplashAndAnswerRegisters() throws Exception {
        // One earlier launch, so onCreate makes this the second.
        MainActivity a = start(1);
        a.startupTask.run();
        // The splash is still visible, so the startup task asks nothing yet.
        assertNull("splash still up", shadowOf(a).getLastRequestedPermission());
        // Finishing the page starts the language script. Its callback is kept to compare with the
        // one a permission answer starts.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.web.getUrl());
        ValueCallback<String> first = shadowOf(a.web).getLastEvaluatedJavascriptCallback();
        // Advancing the main looper three seconds lets the pending prompt reach the permission
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(POST, r.requestedPermissions[0]);
        assertEquals(1, asks(a));
        shell(a).edit().putInt("notify_asks", 0).commit();
        a.startupTask.run();
        // Resetting the stored count shows that the once-per-activity guard holds without relying
        // on that count.
        assertEquals("once per activity", 0, asks(a));
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Even a denied answer runs the language script again, which leads to a registration.
        assertNotSame(first, shadowOf(a.web).getLastEvaluatedJavascriptCallback());
        play(a, "\"de-DE\"");
        assertEquals(1, portal.registrations.size());
        assertEquals("portal.example", portal.registrations.get(0).host);
    }

    @Test
    public void languageScriptSendsTokenWithUserAgentLanguageAndCookie() throws Exception {
        MainActivity a = start(0);
        CookieManager.getInstance().setCookie(WorkerPool.originUrl("portal.example"), "sid=s1");
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.web.getUrl());
        play(a, "\"de-DE\"");
        assertEquals(1, portal.registrations.size());
        PortalServer.Registration r = portal.registrations.get(0);
        assertEquals("portal.example", r.host);
        assertEquals("sid=s1", r.cookie);
        JSONObject body = new JSONObject(r.body);
        // The user agent sent is the WebView's own, and the language arrives without its JSON
        // quotes.
        assertEquals(a.web.getSettings().getUserAgentString(), body.getString("user_agent"));
        assertEquals("de-DE", body.getString("language"));
        assertFalse(body.getString("token").isEmpty());
    }

    @Test
    public void noPromptWhenGrantedTabCustomViewErrorViewOrAskedTooOften() throws Exception {
        MainActivity a = ready(1);
        shadowOf(a.getApplication()).grantPermissions(POST);
        quiet(a, 0, "granted");
        shadowOf(a.getApplication()).denyPermissions(POST);
        // A null entry is enough to make the tab list non-empty.
        a.tabs.add(null);
        quiet(a, 0, "tab open");
        a.tabs.clear();
        a.customView = new View(a);
        quiet(a, 0, "custom view");
        a.customView = null;
        a.errorView.setVisibility(View.VISIBLE);
        quiet(a, 0, "error view");
        a.errorView.setVisibility(View.GONE);
        long now = System.currentTimeMillis();
        // Two asks stop the prompt no matter how long ago they were.
        shell(a).edit().putInt("notify_asks", 2).putLong("notify_asked_at", now - 30 * DAY).commit();
        quiet(a, 2, "two asks");
        // After one ask, fewer than three days since then blocks the next.
        shell(a).edit().putInt("notify_asks", 1).putLong("notify_asked_at", now - 2 * DAY).commit();
        quiet(a, 1, "under three days");
        shell(a).edit().putLong("notify_asked_at", now - 3 * DAY - 60000L).commit();
        // Three days and a minute later, the second ask goes out.
        asked(a, 2);
    }

    @Test
    public void noAskCountedWithoutSessionCookieUnderTwoLaunches() throws Exception {
        MainActivity a = ready(0);
        // ready(0) makes this the first launch, and without the sid cookie no ask is made or
        // counted.
        quiet(a, 0, "one launch, no session cookie");
        CookieManager.getInstance().setCookie(WorkerPool.originUrl("portal.example"), "sid=s1");
        asked(a, 1);
    }

    @Test
    public void rationalePositiveButtonSendsRequest() throws Exception {
        MainActivity a = ready(1);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(POST, true);
        // With a rationale due, the task counts an ask and shows a dialog instead of requesting at
        // once.
        a.startupTask.run();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(1, asks(a));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(POST, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void unchangedRegistrationNotSentTwice() throws Exception {
        MainActivity a = start(0);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.web.getUrl());
        play(a, "\"de-DE\"");
        // The same token, user agent, language and cookie give the same hash, so the second call
        // sends nothing.
        play(a, "\"de-DE\"");
        assertEquals(1, portal.registrations.size());
        // A new language changes the hash and is sent.
        play(a, "\"fr-FR\"");
        assertEquals(2, portal.registrations.size());
    }

    @Test
    public void nullHostRegistersWithEachTrustedDomain() throws Exception {
        MainActivity a = start(0);
        // The main view now shows a host outside the allowed list, so the answer registers with
        // every trusted domain. Only the one this portal serves records it.
        a.web.loadUrl("https://unlisted.example/");
        a.onNotificationPermissionResult();
        play(a, "\"de-DE\"");
        assertEquals(1, portal.registrations.size());
        assertEquals("portal.example", portal.registrations.get(0).host);
    }

    /** Launches with the given earlier launch count and lets verification finish. */
    private static MainActivity start(int launches) throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("shell", 0);
        // commit writes synchronously, before onCreate reads the count and adds this launch.
        prefs.edit().putInt("launches", launches).commit();
        return Shell.launch();
    }

    private static MainActivity ready(int launches) throws Exception {
        MainActivity a = start(launches);
        // Hides the splash so it does not hold the startup task back.
        a.splash.setVisibility(View.GONE);
        return a;
    }

    private static void play(MainActivity a, String language) throws Exception {
        // Delivers the value JSON-encoded, as evaluateJavascript would.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(language);
        Shell.settle();
        Shell.settle();
    }

    private static void quiet(MainActivity a, int asks, String why) {
        // Runs the startup task, then expects no permission request and the given stored count.
        a.startupTask.run();
        assertNull(why, shadowOf(a).getLastRequestedPermission());
        assertEquals(why, asks, asks(a));
    }

    private static void asked(MainActivity a, int asks) {
        a.startupTask.run();
        assertEquals(POST, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(asks, asks(a));
    }

    private static SharedPreferences shell(MainActivity a) {
        return a.getSharedPreferences("shell", 0);
    }

    private static int asks(MainActivity a) {
        return shell(a).getInt("notify_asks", 0);
    }
}
