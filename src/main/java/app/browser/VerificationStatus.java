/*
 * Status of a domain check; DomainVerifyTask retries only on UNREACHABLE.
 */
package app.browser;

public enum VerificationStatus {
    VERIFIED,
    CHALLENGED,
    FAILED,
    UNREACHABLE
}
