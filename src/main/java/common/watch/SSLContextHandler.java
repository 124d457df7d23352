/*
 * Turns changes to keystore files into fresh SSLContexts for the watchers registered on each file.
 * Watchers are grouped by file path, each paired with the keystore element its context is built
 * from. The handler registers itself with the FileWatcherService once per path. On a change, each
 * pair gets a context of its own, at the GLOBAL level when its element is the global keystore and
 * LOCAL otherwise.
 */
package common.watch;

import common.KeyStoreFactory;
import common.SSLContextFactory;
import common.SSLContextFactory.ContextLevel;

import config.xml.XMLConfigurationException;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

/**
 * Builds a new SSLContext when a keystore file changes and hands it to the
 * watchers of that file.
 */
public class SSLContextHandler implements FileWatcher {

    private static final Logger log = Logger.getLogger(SSLContextHandler.class.getName());

    private final FileWatcherService fws;
    private final Element globalKeyStore;
    private final Map<String, Object> idMap;
    private final Map<String, List<SimpleEntry<Element, SSLContextWatcher>>> watchers = new HashMap<>();

    /**
     * @param fws            the service that watches the keystore files
     * @param globalKeyStore the gateway's global keystore element, or null
     * @param idMap          the map KeyStoreFactory reads
     */
    public SSLContextHandler(FileWatcherService fws, Element globalKeyStore, Map<String, Object> idMap) {
        this.fws = fws;
        this.globalKeyStore = globalKeyStore;
        this.idMap = idMap;
    }

    public synchronized void addLocalListener(String keyStoreFile, Element keyStore, SSLContextWatcher watcher) {
        if (!watchers.containsKey(keyStoreFile)) {
            watchers.put(keyStoreFile, new ArrayList<>());
            // Only the first watcher of a path registers this handler, so each change of that file
            // reaches fileUpdated once.
            fws.addListener(keyStoreFile, this);
        }
        watchers.get(keyStoreFile).add(new SimpleEntry<>(keyStore, watcher));
    }

    public boolean addGlobalListener(SSLContextWatcher watcher) {
        if (globalKeyStore == null) {
            return false;
        }
        // The global keystore goes through the same path-keyed list, so it reloads like any local
        // one.
        addLocalListener(globalKeyStore.getAttribute("file"), globalKeyStore, watcher);
        return true;
    }

    @Override
    public void fileUpdated(String fileName) {
        List<SimpleEntry<Element, SSLContextWatcher>> entries;
        synchronized (this) {
            // The list exists here because the service reports only paths registered by
            // addLocalListener. It is copied so the slow context builds happen outside the lock.
            entries = new ArrayList<>(watchers.get(fileName));
        }
        for (SimpleEntry<Element, SSLContextWatcher> entry : entries) {
            Element keyStore = entry.getKey();
            // This uses reference identity: only the very element given as the global keystore
            // counts as GLOBAL, not an equal element from elsewhere.
            ContextLevel level = keyStore == globalKeyStore ? ContextLevel.GLOBAL : ContextLevel.LOCAL;
            try {
                SSLContext context = new SSLContextFactory(new KeyStoreFactory(keyStore, idMap), keyStore)
                        .initializeSSLContext(level);
                entry.getValue().sslContextUpdated(context);
            } catch (XMLConfigurationException e) {
                log.log(Level.WARNING, "Unable to reload keystore " + fileName, e);
            }
        }
    }
}
