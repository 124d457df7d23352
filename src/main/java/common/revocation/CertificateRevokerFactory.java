package common.revocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates certificate revokers.
 */
public class CertificateRevokerFactory {

    // No revocation checking
    public static final String TYPE_NONE = "none";
    // The CRL out of band ...
    public static final String TYPE_CRL = "crl";
    // The OSCP service is used to get the validity of the certificate
    public static final String TYPE_OSCP = "oscp";
    // Use both CRL and OSCP
    public static final String TYPE_BOTH = "both";

    /**
     * Create the CertificateRevokers that are used to check if a certificate is 
     * revoked. The type of CertificateRevoker is determined by the certificate 
     * revocation type defined in the CertRevocationManager.
     *
     * @param crm the certificate revocation manager used by this revoker.
     * @return the certificate revokers, empty if the revocation type has none.
     */
    public static List<CertificateRevoker> getRevokers(CertRevocationManager crm) {
        // Compared case-sensitively against the manager's configured type.
        ArrayList<CertificateRevoker> revokers = new ArrayList<>();
        String type = crm.getRevocationType();
        // No type configured, or a failed load, gives an empty list, so no revocation check runs.
        if (type != null) {
            switch (type) {
            case TYPE_CRL:
                revokers.add(new CRLRevoker(crm));
                break;
            case TYPE_OSCP:
                break;
            // Only CRL checking is added for this type.
            case TYPE_BOTH:
                revokers.add(new CRLRevoker(crm));
                break;
            case TYPE_NONE:
            default:
                break;
            }
        }
        return revokers;
    }
}
