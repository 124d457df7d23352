/*
 * Polls a set of file paths once a second on its own single scheduled thread and tells the
 * listeners of each path whose stamp, its modification time and length, has changed since the last
 * poll. addListener and poll share the two maps under the instance lock, and listeners are called
 * after the lock is released. Paths need not exist yet.
 */
package common.watch;

import common.ExecutorThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches files, which need not exist yet, and tells their listeners when one
 * is created or changed. It polls on a thread of its own from its creation.
 */
public class FileWatcherService {

    private static final Logger log = Logger.getLogger(FileWatcherService.class.getName());

    private static final long POLL_INTERVAL = 1000;

    private final Map<String, List<FileWatcher>> listeners = new HashMap<>();
    private final Map<String, String> stamps = new HashMap<>();

    public FileWatcherService() {
        Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory("watcher"))
                .scheduleWithFixedDelay(this::poll, POLL_INTERVAL, POLL_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public synchronized void addListener(String file, FileWatcher listener) {
        log.log(Level.FINE, "Watching {0} for {1}", new Object[] { file, listener });
        if (!listeners.containsKey(file)) {
            listeners.put(file, new ArrayList<>());
            // Stamping at first registration means an existing file is reported only once it
            // changes, and a missing one once it appears.
            stamps.put(file, stamp(file));
        }
        listeners.get(file).add(listener);
    }

    private void poll() {
        Map<String, List<FileWatcher>> updated = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, List<FileWatcher>> entry : listeners.entrySet()) {
                String stamp = stamp(entry.getKey());
                // put stores the new stamp and returns the previous one, so each poll compares
                // against the last. A deletion stores null silently: "5000:120" to null notifies
                // no one, then null to "6000:80" does.
                if (!Objects.equals(stamp, stamps.put(entry.getKey(), stamp)) && stamp != null) {
                    // The list is copied so listeners run outside the lock on a stable list.
                    updated.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
            }
        }
        for (Map.Entry<String, List<FileWatcher>> entry : updated.entrySet()) {
            log.log(Level.INFO, "File {0} updated", entry.getKey());
            for (FileWatcher listener : entry.getValue()) {
                // Logging a listener's exception lets the other listeners run, and keeps the
                // exception from ending the scheduled polling.
                try {
                    listener.fileUpdated(entry.getKey());
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "Listener failed on update of " + entry.getKey(), e);
                }
            }
        }
    }

    private static String stamp(String file) {
        File f = new File(file);
        return f.exists() ? f.lastModified() + ":" + f.length() : null;
    }
}
