package common.watch;

import common.DataSigner;
import common.DataSignerFactory;
import common.KeyStoreFactory;

import config.xml.XMLConfigurationException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Makes a new DataSigner when the global keystore changes and hands it to its
 * watchers.
 */
public class DataSignerHandler implements FileWatcher {

    private static final Logger log = Logger.getLogger(DataSignerHandler.class.getName());

    private final Element globalKeyStore;
    private final String signatureAlgorithm;
    private final Map<String, Object> idMap;
    private final List<DataSignerWatcher> watchers = new CopyOnWriteArrayList<>();

    /**
     * @param fws                the service that watches the keystore file
     * @param globalKeyStore     the gateway's global keystore element, or null
     * @param signatureAlgorithm the algorithm the DataSigner signs with
     * @param idMap              the map KeyStoreFactory reads
     */
    public DataSignerHandler(FileWatcherService fws, Element globalKeyStore, String signatureAlgorithm,
            Map<String, Object> idMap) {
        this.globalKeyStore = globalKeyStore;
        this.signatureAlgorithm = signatureAlgorithm;
        this.idMap = idMap;
        if (globalKeyStore != null) {
            fws.addListener(globalKeyStore.getAttribute("file"), this);
        }
    }

    public void addListener(DataSignerWatcher watcher) {
        watchers.add(watcher);
    }

    @Override
    public void fileUpdated(String fileName) {
        try {
            DataSigner signer = DataSignerFactory.createDataSigner(new KeyStoreFactory(globalKeyStore, idMap),
                    signatureAlgorithm);
            for (DataSignerWatcher watcher : watchers) {
                watcher.dataSignerUpdated(signer);
            }
        } catch (XMLConfigurationException e) {
            log.log(Level.WARNING, "Unable to reload keystore " + fileName, e);
        }
    }
}
