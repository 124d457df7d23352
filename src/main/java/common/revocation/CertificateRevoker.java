package common.revocation;

import java.security.cert.X509Certificate;

/**
 * Interface for certificate revocation checkers. These can consult CRLs or
 * an OCSP service.
 */
public interface CertificateRevoker {

    /**
     * Check that this certificate is not revoked.
     * @param cert the certificate to check.
     * @return true if the certificate has been revoked or false otherwise.
     */
    public boolean isRevoked(X509Certificate cert);
    
}
