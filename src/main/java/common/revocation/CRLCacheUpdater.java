package common.revocation;

import java.security.cert.X509CRL;
import java.util.function.UnaryOperator;

/**
 * Add or remove a CRL from the cache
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
        if (crl != null) {
            cache.addCRL(key, crl);
        } else {
            cache.removeCRL(key);
        }
        return cache;
    }

}
