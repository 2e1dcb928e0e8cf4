package com.xbtech.shell;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import app.browser.WorkerPool;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.robolectric.Robolectric;

import portal.PortalServer;

/** Test helper: the portal stand-in behind the shell.origin setting, and waiting for background work. */
final class Shell {
    /** An origin given on the command line (the README's run) is kept and no stand-in is started. */
    static final String GIVEN_ORIGIN = System.getProperty("shell.origin");

    private Shell() {
    }

    static PortalServer portal(String... options) throws IOException {
        if (GIVEN_ORIGIN != null) {
            return null;
        }
        String[] args = new String[options.length + 1];
        args[0] = "0";
        System.arraycopy(options, 0, args, 1, options.length);
        PortalServer portal = PortalServer.start(args);
        System.setProperty("shell.origin", "http://%s:" + portal.port());
        return portal;
    }

    /** Starts MainActivity and lets its start-up verification finish. */
    static MainActivity launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    /** Runs the shell's worker thread and the main looper until both have nothing left to do. */
    static void settle() throws InterruptedException, ExecutionException {
        for (int i = 0; i < 10; i++) {
            WorkerPool.executor.submit(() -> { }).get();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A navigation request as a page would make it. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
