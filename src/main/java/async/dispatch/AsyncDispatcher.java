package async.dispatch;

import async.AsyncOp;
import async.AsyncStatus;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A <code>Runnable</code> that is added to an <code>Executor</code> thread
 * pool to dispatch <code>AsyncOp</code>'s. Each call to <code>run()</code>
 * performs one round of pending state changes, selection and timer expiry,
 * and then resubmits this dispatcher to its <code>Executor</code>.
 */
public class AsyncDispatcher implements Runnable {

    private static final Logger log = Logger.getLogger(AsyncDispatcher.class.getName());

    private class SelectOp extends AsyncOp {
        private static final int INDEX_COUNT = 4;

        private final SelectableChannel selectableChannel;
        private final int interestOp;
        private SelectionKey selectionKey;
        private final Runnable runStartNow;
        private final Runnable runCancelNow;

        SelectOp(Runnable completion, SelectableChannel selectableChannel, int interestOp) {
            super(completion);
            this.selectableChannel = selectableChannel;
            this.interestOp = interestOp;
            this.runStartNow = new Runnable() {
                @Override
                public String toString() {
                    return "run:startNow:" + SelectOp.this.interestOp + ", sk " + SelectOp.this.selectionKey;
                }

                @Override
                public void run() {
                    SelectOp.this.startNow();
                }
            };
            this.runCancelNow = new Runnable() {
                @Override
                public String toString() {
                    return "run:cancelNow:" + SelectOp.this.interestOp + ", sk " + SelectOp.this.selectionKey;
                }

                @Override
                public void run() {
                    SelectOp.this.cancelNow();
                }
            };
        }

        /**
         * Fast-path starter - you should only be calling this through
         * start().
         */
        public final void startNow() {
            SelectionKey sk = null;
            try {
                sk = channel().keyFor(selector);
                int index = indexFor(interestOp());
                if (sk == null) {
                    // this is a new registration
                    SelectOp[] ops = new SelectOp[INDEX_COUNT];
                    ops[index] = this;
                    sk = channel().register(selector, interestOp, ops);
                } else {
                    if (!sk.isValid()) {
                        // A cancelled key stays registered until the next selection, and the
                        // channel cannot be registered again meanwhile; selectNow() flushes it so
                        // keyFor() can return null.
                        selector.selectNow();
                        sk = channel().keyFor(selector);
                        if (sk == null) {
                            // the cancelled key is gone now, register again
                            startNow();
                        } else {
                            // The key is still present after the flush, so the op ends as FINISHED
                            // rather than retrying.
                            complete(AsyncStatus.FINISHED);
                        }
                        return;
                    }
                    SelectOp ops[] = (SelectOp[]) sk.attachment();
                    assert (ops != null) : "Failed to find SelectOps attachment";
                    // A still-active op in the same slot is superseded: it is reported CANCELLED
                    // and this op takes its slot.
                    if (((sk.interestOps() & interestOp) != 0) && (ops[index] != null)) {
                        ops[index].complete(AsyncStatus.CANCELLED);
                    }
                    ops[index] = this;
                    sk.interestOps(sk.interestOps() | interestOp());
                }
            } catch (Exception e) {
                log.log(Level.FINER, "register() exception: {0}", e.toString());
                // Any registration failure, for example a closed channel, ends the op as FINISHED
                // instead of leaving it pending.
                complete(AsyncStatus.FINISHED);
                return;
            }
            if (sk == null) {
                log.fine("assert: failed to get selection key");
            }
            selectionKey(sk);
        }

        /**
         * Fast-path canceller - you should only be calling this through
         * cancel().
         */
        public final void cancelNow() {
            SelectionKey sk = selectionKey();
            // Cleared first so a repeated cancel finds no key and does nothing.
            selectionKey(null);
            // a completed op's slot may hold a newer op by now, which it must leave alone
            if (sk == null || ((SelectOp[]) sk.attachment())[indexFor(interestOp())] != this) {
                return;
            }
            try {
                // The interest bit is cleared when the op fires, so a set bit means the op is
                // still pending and is owed a CANCELLED.
                boolean isActive = ((sk.interestOps() & interestOp()) != 0);
                if (isActive) {
                    complete(AsyncStatus.CANCELLED);
                }
                sk.interestOps(sk.interestOps() & ~interestOp());
                SelectOp[] ops = (SelectOp[]) sk.attachment();
                assert (ops != null) : "dispatch array not set for SelectionKey";
                int index = indexFor(interestOp());
                ops[index] = null;
                // With every slot empty the key has no remaining users and is cancelled; its
                // interestOps should be 0 by then.
                if ((ops[0] == null) && (ops[1] == null) && (ops[2] == null) && (ops[3] == null)) {
                    assert (sk.interestOps() == 0) : "No registered SelectOps but interestOps not 0";
                    sk.cancel();
                }
            } catch (CancelledKeyException cke) {
                // key already cancelled, nothing left to do
            }
        }

        /**
         * Direct getter for the field channel.
         *
         * @return The channel
         */
        public SelectableChannel channel() {
            return selectableChannel;
        }

        /**
         * Direct getter for the field interestOp.
         *
         * @return the interestOp
         */
        public int interestOp() {
            return interestOp;
        }

        /**
         * Direct getter for the field selectionKey.
         *
         * @return The selection key
         */
        public SelectionKey selectionKey() {
            return selectionKey;
        }

        /**
         * Direct setter for the field selectionKey. The key will be non-null
         * when the selection operation is started/active.
         *
         * @param selectionKey
         *            The new value for the field.
         */
        public void selectionKey(SelectionKey selectionKey) {
            this.selectionKey = selectionKey;
        }

        @Override
        public final void start() {
            // Queued rather than run here so that registration and interest changes happen on the
            // dispatching thread between selects.
            AsyncDispatcher.this.invokeLater(runStartNow);
        }

        @Override
        public final void cancel() {
            AsyncDispatcher.this.invokeLater(runCancelNow);
        }

        @Override
        public final Executor executor() {
            return AsyncDispatcher.this.executor;
        }
    }

    /**
     * An <code>AsyncOp</code> implementation for schedule timeout callbacks.
     */
    public class TimerOp extends AsyncOp {
        private final long timeout;
        private long expiry;
        private final Runnable runStartNow;
        private final Runnable runCancelNow;

        public TimerOp(Runnable completion, long timeout) {
            super(completion);
            this.timeout = timeout;
            expiry = 0;
            runStartNow = new Runnable() {
                @Override
                public void run() {
                    TimerOp.this.startNow();
                }
            };
            runCancelNow = new Runnable() {
                @Override
                public void run() {
                    TimerOp.this.cancelNow();
                }
            };
        }

        /**
         * Direct getter for the field expiry.
         *
         * @return The time in millisecond, as of <code>Date.getTime()</code>.
         */
        private long expiry() {
            return expiry;
        }

        private void startNow() {
            // The queue orders by expiry, so the op is removed before expiry changes and re-added
            // afterwards; restarting a pending timer resets its deadline from now.
            AsyncDispatcher.this.timerQ.remove(this);
            // Wall-clock milliseconds; for example a timeout of 500 started at t=10000 expires at
            // t=10500.
            expiry = new Date().getTime() + timeout;
            AsyncDispatcher.this.timerQ.add(this);
        }

        private void cancelNow() {
            expiry = 0;
            // Only a timer still queued is reported CANCELLED; one that has already fired was
            // removed and stays completed.
            if (AsyncDispatcher.this.timerQ.remove(this)) {
                complete(AsyncStatus.CANCELLED);
            }
        }

        @Override
        public Executor executor() {
            return AsyncDispatcher.this.executor;
        }

        @Override
        public void start() {
            AsyncDispatcher.this.invokeLater(runStartNow);
        }

        @Override
        public void cancel() {
            AsyncDispatcher.this.invokeLater(runCancelNow);
        }
    }

    /** The executor that will submit this dispatcher on a thread. */
    protected Executor executor;

    /** Lock guarding pendingQ. */
    protected final Object pendingQLock = new Object();

    /**
     * A list (queue) of runnables performing pending AsyncOp state changes.
     * <p>
     * This list must be synchronized according to pendingQLock.
     */
    protected LinkedList<Runnable> pendingQ = new LinkedList<Runnable>();

    /** The queue for timer operations */
    protected PriorityQueue<TimerOp> timerQ = new PriorityQueue<TimerOp>(
            32, new Comparator<TimerOp>() {
                @Override
                public int compare(TimerOp t1, TimerOp t2) {
                    return Long.compare(t1.expiry, t2.expiry);
                }
            });

    /** The selection service instance. */
    protected Selector selector;

    /**
     * Create a <code>AsyncDispatcher</code>. It dispatches
     * <code>AsyncOp</code>'s using the specified <code>Executor</code>
     * service.
     *
     * @param executor
     *            the executor that will run this
     */
    public AsyncDispatcher(Executor executor) {
        this.executor = executor;
    }

    /**
     * Opens the selector; must be called before the dispatcher is run.
     *
     * @throws IOException
     *             if the selector cannot be opened
     */
    public void init() throws IOException {
        log.finest("");
        // Must run before start(), cancel() or run(), which all use the selector.
        selector = Selector.open();
    }

    /**
     * Direct access to the executor used in the implementation.
     *
     * @return The Executor passed in the constructor
     */
    public final Executor executor() {
        return executor;
    }

    /**
     * READ, WRITE and CONNECT get their own slots; any other op, such as OP_ACCEPT, shares slot 3.
     */
    private static int indexFor(int op) {
        if (op == SelectionKey.OP_READ) {
            return 0;
        }
        if (op == SelectionKey.OP_WRITE) {
            return 1;
        }
        if (op == SelectionKey.OP_CONNECT) {
            return 2;
        }
        return 3;
    }

    private void invokeLater(Runnable r) {
        synchronized (pendingQLock) {
            pendingQ.add(r);
        }
        // Wakes a blocked select() so the queued change runs at the start of the next round
        // instead of waiting for I/O or a timer.
        selector.wakeup();
    }

    private void invokeAllPending() {
        LinkedList<Runnable> runNowQ;
        synchronized (pendingQLock) {
            // Swaps in a fresh list under the lock and runs the old one outside it, so a runnable
            // that calls invokeLater() adds to the next round rather than the list being iterated.
            runNowQ = pendingQ;
            pendingQ = new LinkedList<Runnable>();
        }
        for (Iterator<Runnable> i = runNowQ.iterator(); i.hasNext(); ) {
            i.next().run();
        }
    }

    /**
     * Create an <code>AsyncOp</code> for a select operation.
     *
     * @param completion
     *            A Runnable to call when the operation completes.
     * @param channel
     *            The channel to monitor
     * @param interestOp
     *            The selection operation
     * @return A SelectOp prepared for the requested selection.
     */
    public AsyncOp select(Runnable completion, SelectableChannel channel, int interestOp) {
        log.log(Level.FINER, "New SelectOp of {0} on {1}", new Object[]{interestOp, channel});
        return new SelectOp(completion, channel, interestOp);
    }

    /**
     * Create an <code>AsyncOp</code> for a timer operation.
     *
     * @param completion
     *            A Runnable to call when the operation completes.
     * @param timeout
     *            The desired timeout delay.
     * @return A TimerOp prepared for the requested timeout.
     */
    public AsyncOp timeout(Runnable completion, long timeout) {
        return new TimerOp(completion, timeout);
    }

    @Override
    public void run() {
        invokeAllPending();
        // Zero means the select below blocks with no limit, which is right only when no timer is
        // queued.
        long selectTimeout = 0;
        TimerOp timerOp = timerQ.peek();
        if (timerOp != null) {
            long now = new Date().getTime();
            selectTimeout = timerOp.expiry() - now;
            // An expired head timer still needs a positive wait, because select(0) blocks until a
            // wakeup rather than returning at once.
            if (selectTimeout <= 0) {
                selectTimeout = 1;
            }
        }
        int readyCount = 0;
        try {
            // On an IOException readyCount stays 0, so only timers are handled this round.
            readyCount = selector.select(selectTimeout);
        } catch (IOException e) {
            log.log(Level.SEVERE, "select() exception:\n {0}", e.toString());
        }
        log.log(Level.FINEST, "run, ready: {0}", readyCount);
        if (readyCount > 0) {
            Set<SelectionKey> selected = selector.selectedKeys();
            for (Iterator<SelectionKey> si = selected.iterator(); si.hasNext(); ) {
                try {
                    SelectionKey sk = si.next();
                    // call the appropriate AsyncOp.complete()
                    SelectOp[] ops = (SelectOp[]) sk.attachment();

                    int readyOps = sk.readyOps();
                    // The selector never clears its selected set by itself; without this remove
                    // the key would be handled again next round.
                    si.remove();
                    // Ready interests are cleared before completing, so each SelectOp fires once
                    // and must be started again to re-arm.
                    sk.interestOps(sk.interestOps() & ~readyOps);
                    if ((readyOps & SelectionKey.OP_ACCEPT) != 0) {
                        ops[indexFor(SelectionKey.OP_ACCEPT)].complete(AsyncStatus.OK);
                    }
                    if ((readyOps & SelectionKey.OP_CONNECT) != 0) {
                        ops[indexFor(SelectionKey.OP_CONNECT)].complete(AsyncStatus.OK);
                    }
                    if ((readyOps & SelectionKey.OP_READ) != 0) {
                        ops[indexFor(SelectionKey.OP_READ)].complete(AsyncStatus.OK);
                    }
                    if ((readyOps & SelectionKey.OP_WRITE) != 0) {
                        ops[indexFor(SelectionKey.OP_WRITE)].complete(AsyncStatus.OK);
                    }
                } catch (CancelledKeyException cke) {
                    log.log(Level.FINE, "selection key has already been cancelled. {0}", cke.toString());
                }
            }
        }
        long now = new Date().getTime();
        timerOp = timerQ.peek();
        // Expired timers complete in expiry order, and every one due by this round's single "now"
        // fires before the dispatcher is resubmitted.
        while ((timerOp != null) && (timerOp.expiry() <= now)) {
            timerOp.complete(AsyncStatus.OK);
            timerQ.remove(timerOp);
            timerOp = timerQ.peek();
        }
        // Resubmits itself so that one dispatcher round runs at a time on the executor; run() is
        // never called while another round is in progress.
        executor.execute(this);
    }

}
