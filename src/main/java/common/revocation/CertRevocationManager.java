/*
 * Reads revocation.xml from the configuration directory to set the download timeout, worker thread
 * count and revocation type. For the crl and both types, it hands the configured URL/issuer pairs
 * to a CRLManager that downloads, verifies and caches them. initialise sets the keystore first so
 * downloads can be verified, then loads the file, sizes the pool from the thread count just read,
 * and registers for file changes. A later change to the file re-runs only the load, which replaces
 * the timeout, type and CRL set, while the pool keeps its first size.
 */
package common.revocation;

import common.ExecutorThreadFactory;
import common.KeyStoreFactory;
import common.watch.FileWatcher;
import common.watch.FileWatcherService;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CRL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is responsible for managing the loading of certificate revocation 
 * data and also providing methods to externally work with certificate 
 * revocation. The current implementation only supports Certificate Revocation 
 * Lists.
 */
public class CertRevocationManager implements FileWatcher {

    /**
     * Element names looked up as unique children of the document root; each crl element must carry
     * one url and one issuer child.
     */
    private static final String TAG_CRL = "crl";
    private static final String TAG_REVOCATION_TYPE = "type";
    private static final String TAG_URL = "url";
    private static final String TAG_ISSUER = "issuer";
    private static final String TAG_TIMEOUT = "timeout";
    private static final String TAG_THREADS = "threads";

    private static final String TAG_REVOCATION_TYPE_NONE = "none";
    private static final String TAG_REVOCATION_TYPE_CRL = "crl";
    private static final String TAG_REVOCATION_TYPE_OCSP = "ocsp";
    private static final String TAG_REVOCATION_TYPE_BOTH = "both";

    private static final int DEFAULT_THREAD_POOL_SIZE = 10;

    private static final Logger LOG = Logger.getLogger(CertRevocationManager.class.getName());
    private static final String REVOCATION_FILE = "revocation.xml";

    /**
     * Null until initialise runs, so getExecutor returns null before then.
     */
    private ExecutorService executorService;

    private final FileWatcherService fws;

    private final String filename;

    /**
     * Null when no type was read; the revoker factory then creates no revokers.
     */
    private String revocationType;

    /**
     * Passed on as the URLConnection connect and read timeout, so it is in milliseconds; the CRL
     * manager applies only values above zero.
     */
    private int timeout;

    private int totalThreads = DEFAULT_THREAD_POOL_SIZE;

    private final CRLManager crlManager;

    /**
     * Create the Certificate Revocation manager
     * @param configDirectory the configuration directory where the revocation
     * file is located.
     * @param fws the FileWatcherService used to determine when the file is updated.
     */
    public CertRevocationManager(File configDirectory, FileWatcherService fws) {
        // For a directory conf, this resolves to the absolute path of conf joined with
        // revocation.xml.
        Path configPath = Paths.get(configDirectory.getAbsolutePath(), REVOCATION_FILE);
        this.filename = configPath.toString();
        this.fws = fws;
        // The same watcher service is shared so the CRL manager can reload its keystore when the
        // keystore file changes.
        this.crlManager = new CRLManager(fws);
    }

    public void initialise(KeyStoreFactory factory) {
        // This must come before the load, because any CRL that cannot be verified against the
        // keystore is discarded.
        this.crlManager.setKeystoreFactory(factory);

        // Load the certificate revocation data ...
        loadCertificateRevocationData();

        // The pool is created after loading so a configured thread count takes effect; later
        // reloads change totalThreads but not the existing pool.
        createThreadPool();

        // Add a listener in case the revocation file is modified.
        startListener();
    }

    /**
     * Get the executor service used to process certificate revocation.
     * @return the Executor service
     */
    public Executor getExecutor() {
        return this.executorService;
    }

    private void createThreadPool() {
        this.executorService = Executors.newFixedThreadPool(totalThreads, new ExecutorThreadFactory("crlman"));
    }

    private void startListener() {
        LOG.log(Level.FINEST, "Adding a listener for config file : {0}", filename);
        this.fws.addListener(filename, this);
    }

    /**
     * Get the configured revocation type.
     * @return the string representation of the revocation type.
     */
    public String getRevocationType() {
        return revocationType;
    }

    private void loadCertificateRevocationData() {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // XInclude processing is enabled, so the parsed document may pull in other files.
            docBuilderFactory.setXIncludeAware(true);
            docBuilderFactory.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // A missing file surfaces as FileNotFoundException, handled separately below as
            // revocation being disabled.
            Document document = docBuilder.parse(this.filename);

            Element element = document.getDocumentElement();

            String timeoutStr = XMLConfigurationUtils.getUniqueElementText(element, TAG_TIMEOUT);
            if (timeoutStr != null) {
                // A non-numeric value throws NumberFormatException, which ends the whole load; the
                // thread count, type and CRLs are then left as they were.
                timeout = Integer.parseInt(timeoutStr);
                this.crlManager.setTimeout(timeout);
            }
            
            final String threads = XMLConfigurationUtils.getUniqueElementText(element, TAG_THREADS);
            if (threads != null) {
                this.totalThreads = Integer.parseInt(threads);
                // For example, a threads value of 0 or -3 is logged and replaced by 10.
                if (this.totalThreads <= 0) {
                    LOG.log(Level.WARNING, "Invalid number of threads: {0}. Reverting to default.", this.totalThreads);
                    this.totalThreads = DEFAULT_THREAD_POOL_SIZE;
                }
            }
            LOG.log(Level.FINEST, "Using {0} threads for certificate verification", this.totalThreads);

            // The value is stored before it is checked, so an unknown type is still returned by
            // getRevocationType even though nothing is loaded for it.
            revocationType = XMLConfigurationUtils.getUniqueElementText(element, TAG_REVOCATION_TYPE);
            if (revocationType == null) {
                LOG.log(Level.WARNING, "No revocation type provided");
                // Returning here leaves any CRL set from an earlier load in place in the CRL
                // manager.
                return;
            }
            switch (revocationType) {
                case TAG_REVOCATION_TYPE_NONE:
                    LOG.log(Level.FINEST, "Revocation type is none.");
                    break;
                case TAG_REVOCATION_TYPE_CRL:
                    LOG.log(Level.FINEST, "Revocation type is crl");
                    loadCRLDetails(element);
                    break;
                case TAG_REVOCATION_TYPE_OCSP:
                    // No CRLs are loaded for this type, so CRLs cached by a previous load remain
                    // available for lookups.
                    LOG.log(Level.WARNING, "Revocation type OCSP is not supported");
                    break;
                case TAG_REVOCATION_TYPE_BOTH:
                    LOG.log(Level.WARNING, "Revocation type OSCP is not supported. Only CRLs will be used");
                    // This branch loads the same CRL entries as the crl type.
                    loadCRLDetails(element);
                    break;
                default:
                    LOG.log(Level.WARNING, "Invalid revocation type defined: {0}", revocationType);
                    break;
            }

        } catch (FileNotFoundException fne) {
            // A missing file is treated as revocation being off and is logged at FINEST rather
            // than as a warning.
            LOG.log(Level.FINEST, "No revocation.xml found. Revocation is disabled.");
        } catch (ParserConfigurationException | SAXException | IOException
                | XMLConfigurationException | NumberFormatException e) {
            LOG.log(Level.WARNING, "Failed to load certificate revocation data: {0}", e);
        }
    }

    /**
     * Get the CRL by URL
     * @param url the URL.
     * @return The X509CRL or null if one cannot be found/downloaded.
     */
    public CRL getCRLByURL(String url) {
        // On a cache miss, this downloads the CRL on the caller's thread and reschedules the CRL
        // updates.
        return crlManager.getCRLFromURL(url);
    }

    /**
     * Get the CRL for the specified issuer name.
     * @param issuer the issuer name.
     * @return the CRL associated with this issuer or null.
     */
    public CRL getCRLByIssuer(String issuer) {
        return crlManager.getCRLFromIssuer(issuer);
    }

    /**
     * Entries missing either child are skipped. When a URL appears twice, the later issuer wins
     * because the map is keyed by URL.
     */
    private void loadCRLDetails(Element element) throws XMLConfigurationException {
        Map<String, String> crlMap = new HashMap<>();
        ArrayList<Element> crls = XMLConfigurationUtils.getChildElementsByTagName(element, TAG_CRL);
        for (Element crl : crls) {
            String url = XMLConfigurationUtils.getUniqueElementText(crl, TAG_URL);
            String issuer = XMLConfigurationUtils.getUniqueElementText(crl, TAG_ISSUER);

            if (url != null && issuer != null) {
                crlMap.put(url, issuer);
            } else {
                LOG.log(Level.WARNING, "A url and issuer must be supplied for each CRL entry");
            }
        }

        // Each URL is downloaded in turn on this thread; the manager's cache is then replaced in
        // one step, so URLs dropped from the file disappear from lookups.
        this.crlManager.setCRLs(crlMap);
    }

    @Override
    public void fileUpdated(String fileName) {
        // Reloading does not recreate the thread pool or register the listener again; both are
        // done once in initialise.
        loadCertificateRevocationData();
    }

}
