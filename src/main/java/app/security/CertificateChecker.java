package app.security;

import java.security.cert.X509Certificate;

/**
 * Checks whether a server certificate chain is trusted.
 */
public interface CertificateChecker {
    /**
     * Returns true when the given chain should be accepted for this authentication type.
     */
    boolean isTrusted(X509Certificate[] certChain, String authType);
}
