/*
 * Outcome of one domain verification: a status, a domain list that must be non-null, and update
 * info that is not null-checked.
 */
package app.browser;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class VerificationResult {
    public final List<String> domains;
    public final UpdateInfo info;
    public final VerificationStatus status;

    public VerificationResult(VerificationStatus status, List<String> domains, UpdateInfo info) {
        Intrinsics.checkNotNullParameter(domains, "domains");
        this.status = status;
        this.domains = domains;
        this.info = info;
    }
}
