/*
 * Decides which hosts the shell may show by asking each host's own portal for its config through
 * WorkerPool.connect. verify turns the HTTP answer into a VerificationResult. Only a VERIFIED
 * answer writes state: the served list replaces the "domains" set in the "shell" preferences, and
 * any session cookie name goes to the "push" preferences. isAllowed reads that stored set back, so
 * a listed host stays allowed across launches until a later verification replaces the list.
 */
package app.browser;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the portal which domains serve it: a host is verified when its own /shell/config lists it.
 * The domains of the last verification count as allowed beside the trusted ones.
 */
public final class DomainVerifier {
    private final Context context;

    public DomainVerifier(Context context) {
        // Holds the application context rather than the caller's, so a verifier kept after an
        // activity ends does not keep that activity alive.
        this.context = context.getApplicationContext();
    }

    public boolean isTrusted(String host) {
        return host != null && TrustedDomains.trustedDomains.contains(host);
    }

    public boolean isAllowed(String host) {
        // && binds tighter than ||, so the null check guards only the preference lookup. Before
        // any verification the empty default set allows nothing beyond the trusted domains.
        return isTrusted(host) || host != null
                && this.context.getSharedPreferences("shell", Context.MODE_PRIVATE).getStringSet("domains", Collections.emptySet()).contains(host);
    }

    public VerificationResult verify(String host) {
        int code;
        String body = null;
        try {
            HttpURLConnection connection = WorkerPool.connect(host, "/shell/config");
            code = connection.getResponseCode();
            // The body is read only on 200. Any other status leaves it null and ends as FAILED,
            // unless the status counts as a challenge below.
            if (code == 200) {
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            connection.disconnect();
        } catch (IOException e) {
            return new VerificationResult(VerificationStatus.UNREACHABLE, Collections.emptyList(), null);
        }
        // These three statuses count as a challenge even though no body was read, and nothing is
        // stored.
        if (code == 403 || code == 429 || code == 503) {
            return new VerificationResult(VerificationStatus.CHALLENGED, Collections.emptyList(), null);
        }
        if (body != null) {
            try {
                JSONObject config = new JSONObject(body);
                JSONArray list = config.getJSONArray("domains");
                List<String> domains = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    domains.add(list.getString(i));
                }
                // A 200 alone is not enough, because the host must be in the list it serves. A
                // server answering for another portal fails: with every host routed to a mirror
                // that lists only itself, asking portal.example gives FAILED.
                if (domains.contains(host)) {
                    JSONObject update = config.optJSONObject("update");
                    // Parsed before anything is saved, so an update entry lacking code, name or
                    // path throws JSONException. The whole answer is then FAILED and the stored
                    // domains stay as they were.
                    UpdateInfo info = update == null ? null
                            : new UpdateInfo(update.getInt("code"), update.getString("name"), update.getString("path"));
                    this.context.getSharedPreferences("shell", Context.MODE_PRIVATE).edit().putStringSet("domains", new HashSet<>(domains)).apply();
                    // An absent key leaves any earlier cookie name in the push preferences
                    // untouched.
                    String cookie = config.optString("session_cookie", null);
                    if (cookie != null) {
                        this.context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("session_cookie", cookie).apply();
                    }
                    return new VerificationResult(VerificationStatus.VERIFIED, domains, info);
                }
            } catch (JSONException e) {
                // Not the portal's answer: failed below.
            }
        }
        return new VerificationResult(VerificationStatus.FAILED, Collections.emptyList(), null);
    }
}
