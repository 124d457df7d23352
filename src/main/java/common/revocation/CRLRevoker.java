/*
 * Decides whether a certificate is revoked by checking two sources in turn. The first is the CRL
 * named by its distribution points extension, fetched or cached through the revocation manager.
 * The second is a CRL configured for the certificate's issuer. If neither yields a CRL, the answer
 * is not revoked.
 */
package common.revocation;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CertificateRevoker that establishes if a certificate has been revoked
 * by downloading and checking a certificate revocation list.
 */
public class CRLRevoker implements CertificateRevoker {

    private static final Logger LOG = Logger.getLogger(CRLRevoker.class.getName());

    /**
     * This is the CRL distribution points extension; getExtensionValue returns its value wrapped
     * in an octet string, which the decoder expects as the first tag.
     */
    private static final String CRL_DISTRIBUTION_POINT_OID = "2.5.29.31";

    private final CertRevocationManager crm;

    public CRLRevoker(CertRevocationManager crm) {
        this.crm = crm;
    }

    @Override
    public boolean isRevoked(X509Certificate cert) {
        try {
            // This is the crl distribution point extension and will contain a URL
            byte[] url = cert.getExtensionValue(CRL_DISTRIBUTION_POINT_OID);
            if (url != null) {
                String point = CRLDistributionPointsExtensionDecoder.getDistributionPointURL(url);
                LOG.log(Level.FINEST, "Distribution point is {0}", point);

                // A null point, when the decoder found no URL, yields no CRL here, and control
                // falls through to the issuer lookup.
                CRL crl = crm.getCRLByURL(point);
                if (crl != null) {
                    return crl.isRevoked(cert);
                } else {
                    LOG.log(Level.WARNING, "Unable to obtain the CRL for URL {0}", point);
                }
            }

            // Look for CRLS by issuer
            String issuer = cert.getIssuerX500Principal().toString();
            // The lookup is an exact map match, so the principal's string form must equal the
            // issuer text configured in revocation.xml.
            CRL crl = crm.getCRLByIssuer(issuer);
            if (crl != null) {
                return crl.isRevoked(cert);
            } else {
                LOG.log(Level.FINEST, "No CRL configured for issuer, {0}", issuer);
            }
        } catch (IOException ex) {
            // Only IOException is caught; an IllegalArgumentException from the decoder propagates
            // to the caller.
            LOG.log(Level.WARNING, "Unable to check revocation status of certificate: {0}", ex);
        }
        return false;
    }

}
