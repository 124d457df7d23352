package common.revocation;

import common.KeyStoreFactory;
import common.watch.FileWatcher;
import common.watch.FileWatcherService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager of Certificate Revocation Lists. It will create a cache of all
 * downloaded lists and create tasks either to periodically download or remove
 * CRLs depending upon the 'next update' fields within the lists.
 */
public class CRLManager implements FileWatcher {

    private static final Logger LOG = Logger.getLogger(CRLManager.class.getName());

    /**
     * Each change swaps in a whole new CRLCache, so a reader holding one snapshot never sees a
     * half-applied update.
     */
    private final AtomicReference<CRLCache> cache;

    private final Map<String, CRL> crls;

    private final CRLUpdater updater;

    private KeyStoreFactory ksf;
    
    private final FileWatcherService fws;
    
    private final AtomicReference<KeyStore> keystoreRef;

    /**
     * -1 leaves the URLConnection defaults; only positive values, in milliseconds, are applied.
     */
    private int timeout = -1;

    /**
     * Create a new CRLManager.
     * @param fws The file watcher service to monitor the keystore file for
     * changes.
     */
    public CRLManager(FileWatcherService fws) {
        this.fws = fws;
        this.crls = new ConcurrentHashMap<>();
        this.updater = new CRLUpdater(this);
        this.keystoreRef = new AtomicReference<>();
        this.cache = new AtomicReference<>(new CRLCache());
    }

    public void setKeystoreFactory(KeyStoreFactory factory) {
        // Loads the keystore at once; until one loads, every downloaded CRL fails verification and
        // is dropped.
        this.ksf = factory;
        loadKeystore();
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Get the CRL by URL
     *
     * @param url the URL.
     * @return The X509CRL or null if one cannot be found/downloaded.
     */
    public CRL getCRLFromURL(String url) {
        // On a cache miss the CRL is downloaded on the calling thread, cached and used to
        // reschedule refreshes. A failed download is not cached, so each later lookup tries again.
        CRLCache crlCache = cache.get();
        X509CRL crl = crlCache.getCRLFromURL(url);
        if (crl == null) {
            crl = downloadCRL(url);
            if (crl != null) {
                crlCache = cache.updateAndGet(new CRLCacheUpdater(url, crl));
                updater.update(crlCache);
            }
        }
        return crl;
    }

    /**
     * Get the CRL for the specified issuer name.
     *
     * @param issuer the issuer name.
     * @return the CRL associated with this issuer or null.
     */
    public CRL getCRLFromIssuer(String issuer) {
        CRLCache crlCache = cache.get();
        // Only finds CRLs configured with an issuer through setCRLs; this never downloads.
        return crlCache.getCRLFromIssuer(issuer);
    }

    /**
     * Set these CRLs for use by this manager.
     *
     * @param crlMap map of URL:Issuer entries.
     */
    public void setCRLs(Map<String, String> crlMap) {
        // A fresh cache replaces the old one whole, so URLs no longer configured are dropped.
        // Entries whose download or verification fails are left out.
        CRLCache newCache = new CRLCache();
        for (String url : crlMap.keySet()) {
            X509CRL crl = downloadCRL(url);
            if (crl == null) {
                LOG.log(Level.WARNING, "Unable to cache CRL for {0}", url);
            } else {
                newCache.addCRLWithIssuer(url, crlMap.get(url), crl);
            }
        }
        this.cache.set(newCache);
        updater.update(newCache);
    }

    /**
     * Refresh the list of CRLs with new downloads from the URLs provided.
     *
     * @param urls the urls to refresh the CRLs for.
     */
    public void refreshCRLs(List<String> urls) {
        urls.stream().forEach((u) -> {
            // A null result removes the URL and its issuer entry, so a failed refresh stops the
            // stale CRL from being used.
            cache.updateAndGet(new CRLCacheUpdater(u, downloadCRL(u)));
        });
        updater.update(cache.get());
    }

    /**
     * Returns null for an empty URL, an I/O or parse error, or a CRL no keystore certificate
     * verifies.
     */
    private X509CRL downloadCRL(String crlUrl) {
        X509CRL crl = null;

        if (crlUrl == null || crlUrl.isEmpty()) {
            LOG.log(Level.FINEST, "Empty CRL name provided");
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try {
            LOG.log(Level.FINEST, "Downloading CRL from {0}", crlUrl);
            URL url = new URL(crlUrl);

            URLConnection conn = url.openConnection();
            if (timeout > 0) {
                LOG.log(Level.FINEST, "Set timeout to {0}", timeout);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }

            try (InputStream stream = conn.getInputStream()) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                crl = (X509CRL) cf.generateCRL(stream);
                LOG.log(Level.FINEST, "Got CRL : {0}", crl.toString());
            }

            if (!verifyCRLIsTrusted(crl)) {
                crl = null;
            }
        } catch (IOException | CertificateException | CRLException e) {
            LOG.log(Level.WARNING, "Error downloading CRL from {0}: {1}", new Object[]{crlUrl, e});
        }

        return crl;
    }

    /**
     * The first keystore certificate whose key verifies the signature accepts the CRL. With no
     * keystore, every CRL is rejected.
     */
    private boolean verifyCRLIsTrusted(X509CRL crl) {
        KeyStore keystore = this.keystoreRef.get();
        if (keystore == null) {
            LOG.log(Level.FINEST, "No keystore available to verify CRL is trusted.");
            return false;
        }

        try {
            for (String alias : Collections.list(keystore.aliases())) {
                Certificate cert = keystore.getCertificate(alias);
                try {
                    crl.verify(cert.getPublicKey());
                    LOG.log(Level.FINEST, "Verified CRL signed with certificate alias {0}", alias);
                    return true;
                } catch (SignatureException | InvalidKeyException e) {
                    // Not signed by this certificate, try the next one
                }
            }
        } catch (CRLException | NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException e) {
            LOG.log(Level.FINE, "Problem verifying CRL is trusted: {0}", e);
        }

        return false;
    }

    private void loadKeystore() {
        try {
            if (this.ksf != null) {
                // The file must be a JKS keystore. The reference is replaced only after a
                // successful load, so a failed reload keeps the previous keystore.
                KeyStore keystore = KeyStore.getInstance("JKS");
                keystore.load(new FileInputStream(this.ksf.getKeyStoreFile()), this.ksf.getKeyStorePass());
                this.keystoreRef.set(keystore);
            
                fws.addListener(this.ksf.getKeyStoreFile(), this);
            }

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOG.log(Level.WARNING, "Unable to load keystore for validation of CRLs: {0}", e);
        }
    }

    @Override
    public void fileUpdated(String fileName) {
        // Called when the keystore file changes, so CRLs downloaded afterwards are checked against
        // the new certificates.
        loadKeystore();
    }

}
