/*
 * Holds the shell's network plumbing: one worker thread, the mapping from a host to its portal
 * origin, and push-token registration. checkDomain builds a hash of everything it would send and
 * skips the POST when the host last accepted the same hash. It records the hash only on a 2xx
 * answer, so a failed attempt is tried again on the next call.
 */
package app.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** The shell's background thread, the portal's address and the push registration it sends. */
public final class WorkerPool {
    /**
     * A single thread, so queued verifications and registrations run one at a time in submission
     * order and never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WorkerPool() {
    }

    /** https://host, or the format in the shell.origin property (such as http://%s:8080). */
    public static String originUrl(String host) {
        return String.format(System.getProperty("shell.origin", "https://%s"), host);
    }

    /** A connection to the path on the host's portal, with the shell's timeouts. */
    static HttpURLConnection connect(String host, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(originUrl(host) + path).openConnection();
        // Both limits are 10 seconds. A host that does not answer in time surfaces as an
        // IOException, which verify reports as UNREACHABLE and checkDomain gives up on.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /** The value of the named cookie for the URL, or "" when there is none. */
    public static String readCookie(String url, String name) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // After the split an entry looks like " sid=s1". eq > 0 skips pieces with no '='
                // or an empty name, and a value that itself contains '=' is kept whole after the
                // first one.
                int eq = cookie.indexOf('=');
                if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                    return cookie.substring(eq + 1).trim();
                }
            }
        }
        return "";
    }

    /**
     * Registers the push token with the host's portal, or with each trusted domain when host is
     * null. A registration that the host already took unchanged is not sent again.
     */
    public static void checkDomain(Context context, String host, String token) {
        if (host == null) {
            FunctionAdapter register = new FunctionAdapter(context, 0, token);
            for (Object domain : TrustedDomains.trustedDomains) {
                register.invoke(domain);
            }
            return;
        }
        SharedPreferences push = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String userAgent = push.getString("user_agent", "");
        String language = push.getString("language", "");
        String cookieName = push.getString("session_cookie", null);
        // The cookie name comes from the portal config saved by verification. Without it no cookie
        // is read, hashed or sent.
        String cookie = cookieName == null ? "" : readCookie(originUrl(host), cookieName);
        // Any change to the token, user agent, language or cookie value changes the hash. For
        // example, fr-FR arriving after de-DE is sent again, while a repeat of de-DE is skipped.
        String hash = sha256(token + "\n" + userAgent + "\n" + language + "\n" + cookie);
        if (hash.equals(push.getString("registered_" + host, null))) {
            return;
        }
        try {
            HttpURLConnection connection = connect(host, "/push/register");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookieName + "=" + cookie);
            }
            String body = new JSONObject().put("token", token).put("user_agent", userAgent).put("language", language).toString();
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 200 && code < 300) {
                // Stored per host only on success. Other status codes keep the old hash, so the
                // next call retries.
                push.edit().putString("registered_" + host, hash).apply();
            }
        } catch (IOException | JSONException e) {
            // Not registered: the next token or launch sends it again.
        }
    }

    private static String sha256(String text) {
        try {
            ByteFunction hex = new ByteFunction(0);
            StringBuilder out = new StringBuilder();
            // SHA-256 is an algorithm every Java platform must provide, so the catch below is not
            // expected to run.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(hex.invoke(b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
