package common.revocation;

import java.security.cert.X509CRL;
import java.util.function.UnaryOperator;

/**
 * Add or remove a CRL in a copy of the cache, leaving the shared one as it is
 */
public class CRLCacheUpdater implements UnaryOperator<CRLCache> {

    private final String key;
    private final X509CRL crl;

    public CRLCacheUpdater(String key, X509CRL crl) {
        this.key = key;
        this.crl = crl;
    }
    
    @Override
    public CRLCache apply(CRLCache cache) {
        // Works on a copy because updateAndGet may apply this more than once and must not change
        // the shared cache.
        CRLCache copy = new CRLCache(cache);
        // A null CRL drops the URL and its issuer entry.
        if (crl != null) {
            copy.addCRL(key, crl);
        } else {
            copy.removeCRL(key);
        }
        return copy;
    }

}
