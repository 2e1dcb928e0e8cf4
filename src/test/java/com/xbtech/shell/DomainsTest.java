/*
 * Runs MainActivity and DomainVerifier under Robolectric against local PortalServer instances.
 * Each portal is started with options for the domains it serves, update info, a session cookie
 * name and challenged hosts. Tests call the WebViewClient directly with load errors and URL
 * checks, and read what the WebView last loaded through its shadow. Shell.settle comes wherever
 * background verification must finish before the next assertion.
 */
package com.xbtech.shell;

import static app.browser.VerificationStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import app.browser.DomainVerifier;
import app.browser.DomainVerifyTask;
import app.browser.UpdateInfo;
import app.browser.VerificationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** Load errors and their fallback, domain verification and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class DomainsTest {
    /**
     * Every portal a test starts, so the teardown stops all of them, including ones started midway
     * through a test.
     */
    private final List<PortalServer> portals = new ArrayList<>();

    @After
    public void stopPortals() {
        portals.forEach(PortalServer::stop);
    }

    private PortalServer portal(String... options) throws Exception {
        PortalServer p = Shell.portal(options);
        portals.add(p);
        return p;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static String shown(MainActivity a) {
        // The URL last requested through load or loadUrl, as the shadow recorded it.
        return shadowOf(a.web).getLastLoadedUrl();
    }

    /** The page's part: a load of url fails with code. */
    private static void fail(MainActivity a, String url, boolean mainFrame, int code) {
        // Calls the activity's WebViewClient the way WebView would on a failed request, with an
        // error that carries only a code and a fixed description.
        shadowOf(a.web).getWebViewClient().onReceivedError(a.web, Shell.request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        });
    }

    @Test
    public void verifiedHostGivesDomainsAndUpdateThenIsAllowed() throws Exception {
        portal("--domains", "portal.example,mirror.example", "--update", "2,2.0,/get.apk", "--cookie", "sid");
        MainActivity a = Shell.launch();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // false means the WebView keeps the navigation, so mirror.example was allowed by the list
        // the startup verification stored.
        assertFalse(client.shouldOverrideUrlLoading(a.web, Shell.request("https://mirror.example/x", true)));
        assertFalse(a.domains.isAllowed("unlisted.example"));
        // The portal's --cookie option reaches the push preferences through that same startup
        // verification.
        assertEquals("sid", prefs("push").getString("session_cookie", null));
        VerificationResult r = a.domains.verify("mirror.example");
        assertEquals(VERIFIED, r.status);
        // Domains come back in the order the portal listed them.
        assertEquals(Arrays.asList("portal.example", "mirror.example"), r.domains);
        assertEquals(new UpdateInfo(2, "2.0", "/get.apk"), r.info);
    }

    @Test
    public void updateDialogOpensPageOrPostpones() throws Exception {
        portal("--domains", "portal.example", "--update", "2,2.0,/get.apk");
        MainActivity a = Shell.launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The startup verification already raised the update dialog and set the flag that holds
        // the notification prompt back.
        assertTrue(d.isShowing() && a.suppressNotifyPrompt);
        assertTrue(shadowOf(d).getMessage().toString().contains("2.0"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started activity and the dialog state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The update path is resolved against the host's portal origin.
        assertEquals("https://portal.example/get.apk", i.getDataString());
        // Closing the dialog through the button clears the flag again.
        assertFalse(d.isShowing() || a.suppressNotifyPrompt);

        Shell.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Later records the offered version code and the current time.
        assertEquals(2, prefs("shell").getInt("update_later_code", -1));
        assertTrue(System.currentTimeMillis() - prefs("shell").getLong("update_later_at", 0) < 60000);
    }

    @Test
    public void listedErrorLoadsFallbackOnceVerified() throws Exception {
        portal("--domains", "portal.example");
        MainActivity a = Shell.launch();
        fail(a, "https://portal.example/p", true, WebViewClient.ERROR_HOST_LOOKUP);
        // Right after the error the start page is still the last load, because the fallback waits
        // for verification.
        assertEquals("https://portal.example/", shown(a));
        Shell.settle();
        // Once verification settles, the same path is loaded on the fallback host.
        assertEquals("https://portal.example/p", shown(a));
    }

    @Test
    public void verifierChallengedFailedUnreachable() throws Exception {
        PortalServer p = portal("--domains", "mirror.example", "--challenged", "challenged.example");
        DomainVerifier v = new DomainVerifier(RuntimeEnvironment.getApplication());
        assertEquals(CHALLENGED, v.verify("challenged.example").status);
        // Reached but not listed in its own config, so FAILED rather than UNREACHABLE.
        assertEquals(FAILED, v.verify("unlisted.example").status);
        // A host the test portal cannot route gives an IOException and therefore UNREACHABLE.
        assertEquals(UNREACHABLE, v.verify("nowhere.example").status);
        // Every host is asked at mirror.example, whose 200 lists only itself.
        System.setProperty("shell.origin", "http://mirror.example:" + p.port());
        assertEquals(FAILED, v.verify("portal.example").status);
        // A FAILED answer stores nothing, so mirror.example is still not allowed.
        assertFalse(v.isAllowed("mirror.example"));
        // Mode 0 asks its alternative host when the first is unreachable.
        System.setProperty("shell.origin", "http://%s:" + p.port());
        // nowhere.example cannot be reached, so the task answers with the verification of
        // mirror.example instead.
        Pair<?, ?> tried = (Pair<?, ?>) new DomainVerifyTask(v, "nowhere.example", 0, "mirror.example", 10000L).call();
        assertEquals(VERIFIED, ((VerificationResult) tried.getSecond()).status);
    }

    @Test
    public void unlistedCodeSubframeOrUntrustedHostLeftAlone() throws Exception {
        portal("--domains", "portal.example,mirror.example");
        MainActivity a = Shell.launch();
        // In turn: an error code outside errorCodes, a subframe failure, and a failure on a host
        // the test treats as untrusted. None of them may start a fallback.
        fail(a, "https://portal.example/p", true, WebViewClient.ERROR_BAD_URL);
        fail(a, "https://portal.example/p", false, WebViewClient.ERROR_HOST_LOOKUP);
        fail(a, "https://mirror.example/p", true, WebViewClient.ERROR_HOST_LOOKUP);
        Shell.settle();
        // The start page is still the last load, and no error view appeared.
        assertEquals("https://portal.example/", shown(a));
        assertEquals(View.GONE, a.errorView.getVisibility());
    }

    @Test
    public void failedFallbackShowsErrorViewWhoseRetryReloads() throws Exception {
        portal("--domains", "mirror.example");
        MainActivity a = Shell.launch();
        // Only mirror.example is listed, so verifying the fallback fails and the error view shows.
        fail(a, "https://portal.example/p", true, WebViewClient.ERROR_CONNECT);
        Shell.settle();
        assertEquals(View.VISIBLE, a.errorView.getVisibility());
        a.web.loadUrl("about:blank"); // the failed page
        a.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, a.errorView.getVisibility());
        // Retry hid the error view and loaded the start page again.
        assertEquals("https://portal.example/", shown(a));

        portal("--challenged", "portal.example"); // a challenged fallback still loads
        fail(a, "https://portal.example/q", true, WebViewClient.ERROR_TIMEOUT);
        Shell.settle();
        assertEquals("https://portal.example/q", shown(a));
    }

    @Test
    public void updateOfferedOnlyWhenNewerAndNotPostponed() throws Exception {
        portal("--domains", "portal.example", "--update", "2,2.0,/get.apk");
        long now = System.currentTimeMillis();
        // Later was chosen for the same version 23 hours ago, still inside the 24-hour hold.
        prefs("shell").edit().putInt("update_later_code", 2).putLong("update_later_at", now - 23 * 3600000L).commit();
        Shell.launch();
        // getShownDialogs counts across launches, so each assertion below expects the running
        // total.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        prefs("shell").edit().putLong("update_later_at", now - 25 * 3600000L).commit();
        Shell.launch();
        // At 25 hours the hold has lapsed and the dialog shows.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        prefs("shell").edit().putInt("update_later_code", 3).putLong("update_later_at", now).commit();
        Shell.launch();
        // A hold for version 3 does not cover the offered version 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        portal("--domains", "portal.example", "--update", "1,1.0,/old.apk");
        Shell.launch();
        // Version 1 is not newer than the installed app, so the total stays at 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
