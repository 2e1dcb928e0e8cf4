/*
 * Callable that verifies the primary host with the given DomainVerifier and returns a Pair of its
 * mode and the VerificationResult, so each result stays tagged with the mode it ran under.
 */
package app.browser;

import java.util.concurrent.Callable;

import kotlin.Pair;

public final class DomainVerifyTask implements Callable {
    public final DomainVerifier verifier;
    public final String primary;
    public final int mode;
    public final String alt;

    public DomainVerifyTask(DomainVerifier domainVerifier, String primary, int mode, String alt, long timeoutMs) {
        this.verifier = domainVerifier;
        this.primary = primary;
        this.mode = mode;
        this.alt = alt;
    }

    @Override
    public final Object call() {
        DomainVerifier verifier = this.verifier;
        String host = this.primary;
        VerificationResult result = verifier.verify(host);
        int mode = this.mode;
        // Mode 0 with an alternative set tries the alternative once when the host was unreachable.
        if (mode == 0 && this.alt != null && result.status == VerificationStatus.UNREACHABLE && !Thread.currentThread().isInterrupted()) {
            // Example: mode 0, primary unreachable, alternative set and thread not interrupted
            // gives the alternative's result in place of the first, even if it is unreachable too.
            result = verifier.verify(this.alt);
        }
        return new Pair(Integer.valueOf(mode), result);
    }
}
