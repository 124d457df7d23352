package common.revocation;

import common.ExecutorThreadFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles updating expired CRLs by creating a scheduled thread to periodically
 * check updates.
 */
public class CRLUpdater implements Runnable {

    private static final Logger LOG = Logger.getLogger(CRLUpdater.class.getName());
    
    /**
     * Maps each nextUpdate date to the URLs due then, earliest first. It is replaced whole, so run
     * reads one consistent snapshot.
     */
    private final AtomicReference<ConcurrentSkipListMap<Date, ArrayList<String>>> updates;

    private final CRLManager crlManager;

    private final ScheduledExecutorService service;

    private ScheduledFuture<?> future;

    private final ReentrantLock lock;

    /**
     * Create a new CRLUpdater.
     * @param crlManager The CRL manager to perform CRL updates for.
     */
    public CRLUpdater(CRLManager crlManager) {
        this.crlManager = crlManager;
        // A single thread, so refresh runs never overlap.
        this.service = Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory("crlupdates"));
        this.updates = new AtomicReference<>(new ConcurrentSkipListMap<>());
        // Guards future so that cancelling and rescheduling happen together.
        this.lock = new ReentrantLock(true);
    }

    /**
     * Create the CRL updates based upon the CRLs downloaded and the next update
     * date provided in them. Multiple CRLs may have exactly the same next update
     * date.
     *
     * @param cache the current cache of CRLs.
     */
    public void update(CRLCache cache) {
        // CRLs without a nextUpdate never get a scheduled refresh.
        ConcurrentSkipListMap<Date, ArrayList<String>> updated = new ConcurrentSkipListMap<>();

        // Now create the map that is sorted from soonest to latest expiry
        cache.getURLToCRLMap().stream().forEach((entry) -> {
            Date expiryTime = entry.getValue().getNextUpdate();
            if (expiryTime != null) {
                // Several CRLs can share a nextUpdate date, so their URLs are grouped under one
                // key.
                ArrayList<String> urls = updated.get(expiryTime);
                if (urls == null) {
                    urls = new ArrayList<>();
                }
                urls.add(entry.getKey());
                updated.put(expiryTime, urls);
            }
        });

        updates.set(updated);

        scheduleNextUpdate();
    }

    private void scheduleNextUpdate() {
        this.lock.lock();
        try {
            // Only one pending refresh is kept; any earlier one is replaced.
            if (this.future != null) {
                this.future.cancel(true);
            }

            ConcurrentSkipListMap<Date, ArrayList<String>> expiryTimes = this.updates.get();
            if (!expiryTimes.isEmpty()) {
                Date nextUpdate = expiryTimes.firstKey();
                LOG.log(Level.FINEST, "Next update is due at {0}", nextUpdate);

                // Example: a nextUpdate ten minutes ahead gives a delay of 600000 ms.
                long delay = nextUpdate.getTime() - System.currentTimeMillis();
                // A CRL served with a nextUpdate already past is therefore fetched again every
                // minute rather than in a tight loop.
                if (delay < 0) {
                    // already past its next update: wait a little before fetching it again
                    delay = TimeUnit.MINUTES.toMillis(1);
                }
                this.future = this.service.schedule(this, delay, TimeUnit.MILLISECONDS);
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void run() {
        ArrayList<String> toRefresh = new ArrayList<>();

        long now = System.currentTimeMillis();
        ConcurrentSkipListMap<Date, ArrayList<String>> expiryTimes = this.updates.get();
        for (Date time : expiryTimes.keySet()) {
            // The keys are sorted, so the first future date ends the scan; every URL due at or
            // before now is refreshed.
            if (now < time.getTime()) {
                break;
            }
            ArrayList<String> urls = expiryTimes.get(time);
            toRefresh.addAll(urls);
        }

        crlManager.refreshCRLs(toRefresh);
        scheduleNextUpdate();
    }

}
