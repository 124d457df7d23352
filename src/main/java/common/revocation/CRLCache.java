/*
 * Keeps downloaded X509 CRLs reachable both by download URL and by issuer name. A URL-to-issuer
 * map links the two, so replacing or removing the CRL for a URL also updates that issuer's entry.
 * The copy constructor lets a caller build a changed cache beside the one in use.
 */
package common.revocation;

import java.security.cert.X509CRL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple CRL cache.
 */
public class CRLCache {
    
    private final HashMap<String, X509CRL> urlToCRL;
    
    private final HashMap<String, String> urlToIssuer;

    private final HashMap<String, X509CRL> issuerToCRL;

    public CRLCache() {
        this.urlToCRL = new HashMap<>();
        this.urlToIssuer = new HashMap<>();
        this.issuerToCRL = new HashMap<>();
    }

    /**
     * Only the three maps are copied; the X509CRL objects themselves are shared by both caches.
     */
    public CRLCache(CRLCache cache) {
        this.urlToCRL = new HashMap<>(cache.urlToCRL);
        this.urlToIssuer = new HashMap<>(cache.urlToIssuer);
        this.issuerToCRL = new HashMap<>(cache.issuerToCRL);
    }
    
    public X509CRL getCRLFromURL(String url) {
        return urlToCRL.get(url);
    }

    public X509CRL getCRLFromIssuer(String issuer) {
        return issuerToCRL.get(issuer);
    }
    
    /**
     * The issuer entry is refreshed only when the URL was registered earlier through
     * addCRLWithIssuer; a URL added only here never gains an issuer lookup.
     */
    public void addCRL(String url, X509CRL crl) {
        urlToCRL.put(url, crl);
        String issuer = urlToIssuer.get(url);
        if (issuer != null) {
            issuerToCRL.put(issuer, crl);
        }
    }

    public void addCRLWithIssuer(String url, String issuer, X509CRL crl) {
        urlToCRL.put(url, crl);
        issuerToCRL.put(issuer, crl);
        urlToIssuer.put(url, issuer);
    }
    
    /**
     * Dropping the URL also drops its issuer's CRL, so getCRLFromIssuer returns null for that
     * issuer afterwards.
     */
    public void removeCRL(String url) {
        urlToCRL.remove(url);
        String issuer = urlToIssuer.remove(url);
        if (issuer != null) {
            issuerToCRL.remove(issuer);
        }
    }
    
    /**
     * Only used by the CRL updater
     * @return the URL to CRL entries
     */
    public Set<Map.Entry<String, X509CRL>> getURLToCRLMap() {
        // The set is a view backed by urlToCRL, so later adds and removes on this cache show
        // through it.
        return urlToCRL.entrySet();
    }
    
}
