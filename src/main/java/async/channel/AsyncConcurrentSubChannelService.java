package async.channel;

import async.AsyncStatus;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of an asynchronous channel sub service.
 * 
 * The service listens on its sub service and hands each accepted sub channel
 * to {@link #subChannelAccepted(AsyncChannel)}; a channel that is not taken
 * is closed. Failed sub accepts are restarted, except on
 * {@link AsyncStatus#NORESOURCE}, which completes the service.
 * 
 * Implementing classes create {@link ListenOp} instances and deliver
 * channels to them via {@link ListenOp#pendingAccepted(AsyncChannel, Vector)}.
 * 
 */
public abstract class AsyncConcurrentSubChannelService extends
		AsyncSubChannelService implements Runnable {

	private static final Logger log = Logger
			.getLogger(AsyncConcurrentSubChannelService.class.getName());

	/**
	 * The listener from the underlying subservice
	 * 
	 */
	private AsyncListenOp subListener = null;

	/**
	 * The current subaccept operation from the subListener
	 */
	private AsyncAcceptOp subAcceptOp = null;

	/**
	 * The listener class to provide to the implementing class.
	 * 
	 * Starting it calls {@link AsyncConcurrentSubChannelService#startListener(ListenOp)};
	 * cancelling it calls {@link AsyncConcurrentSubChannelService#cancelListener(ListenOp)}.
	 * Users may call {@link #accept(Runnable)} as many times as needed.
	 * 
	 */
	public class ListenOp extends AsyncListenOp {

		/**
		 * The binding address for the operation. Useful for implementing
		 * classes.
		 */
		private final String binding;

		/**
		 * An accepted channel pending completion 
		 *
		 */
		class PendingAccept {
			AsyncChannel channel;
			Vector<String[]> properties;

			PendingAccept(AsyncChannel c, Vector<String[]> p) {
				channel = c;
				properties = p;
			}
		}
		
		/**
		 * A AsyncAccept, which carries the channel and properties of
		 * the accept operation
		 * 
		 */
		class AcceptOp extends AsyncAcceptOp {

			AcceptOp(Runnable completion) {
				super(completion);
			}

			/**
			 * Add properties from the query
			 * @param p Properties from  an underlying accept
			 */
			void addProperties(Vector<String[]> p) {
				if (p != null) {
					// Appends, so repeated calls accumulate entries. A null vector is ignored.
					properties.addAll(p);
				}
			}

			/**
			 * Complete the accept
			 * @param pending A pending completion
			 */
			public final void complete(PendingAccept pending) {
				accepted = pending.channel;
				// A fresh vector replaces the old one, so properties from an earlier completion of
				// this op do not carry over. A vector obtained earlier from getProperties() no
				// longer reflects the op.
				properties = new Vector<String[]>();
				addProperties(pending.properties);
				complete(AsyncStatus.OK);
			}

			@Override
			public final void start() {
				// Same lock as pendingAccepted, so polling pending and enqueueing into acceptors
				// happen as one step. Otherwise a channel arriving between them would leave both
				// queued and never matched.
				synchronized (ListenOp.this) {
					PendingAccept pendingAccept = pending.poll();
					if (pendingAccept == null) {
						acceptors.add(this);
					} else {
						// A channel already delivered completes this accept at once, oldest
						// channel first.
						complete(pendingAccept);
					}
				}
			}

			@Override
			public final void cancel() {
				/*
				 * Only an accept still waiting in the queue can be cancelled;
				 * if it was already taken for completion, removal fails and
				 * it is not completed a second time.
				 */
				if (acceptors.remove(this)) {
					complete(AsyncStatus.CANCELLED);
				}
			}

			@Override
			public final Executor executor() {
				return ListenOp.this.executor();
			}

		}
		
		/**
		 * Started accept operations waiting for a channel.
		 * 
		 */
		private ConcurrentLinkedQueue<AcceptOp> acceptors = new ConcurrentLinkedQueue<AcceptOp>();
		/**
		 * Delivered channels waiting for an accept operation.
		 */
		private ConcurrentLinkedQueue<PendingAccept> pending = new ConcurrentLinkedQueue<PendingAccept>();

		public ListenOp(Runnable completion, String binding) {
			super(completion);
			this.binding = binding;
		}

		public String binding() {
			return binding;
		}


		/**
		 * Gives the channel to the oldest waiting accept, or queues it until an accept starts.
		 * Always returns true.
		 */
		public final synchronized boolean pendingAccepted(AsyncChannel ac,
				Vector<String[]> properties) {
			PendingAccept pendingAccept = new PendingAccept(ac, properties);
			AcceptOp op = acceptors.poll();
			if (op == null) {
				pending.add(pendingAccept);
			} else {
				op.complete(pendingAccept);
			}
			return true;
		}


		/**
		 * Creates a new accept operation on this listener.
		 */
		@Override
		public AsyncAcceptOp accept(Runnable completion) {
			return new AcceptOp(completion);
		}

		/**
		 * Starts the listener via the implementing class; completes with
		 * {@link AsyncStatus#ERROR} if that fails.
		 */
		@Override
		public final void start() {
			// A false return from the implementing class completes the listener with ERROR.
			if (!startListener(this)) {
				complete(AsyncStatus.ERROR);
			}
		}

		@Override
		public final void cancel() {
			// Completes with CANCELLED only when the implementing class reports success. Otherwise
			// the listener keeps running.
			if (cancelListener(this)) {
				complete(AsyncStatus.CANCELLED);
			}
		}

		@Override
		public final Executor executor() {
			return AsyncConcurrentSubChannelService.this.executor();
		}
	}

	/**
	 * 
	 * @param completion
	 *            A runnable to execute upon the operation completing
	 */
	public AsyncConcurrentSubChannelService(Runnable completion) {
		super(completion);
	}

	@Override
	public final void start() {
		// Records the start time first. Each failure path below calls complete(), which clears it
		// again, so started() ends false.
		super.start();
		if (subService == null) {
			complete(AsyncStatus.ERROR);
			return;
		}
		// This service is the sub listener's completion, so run() relays the sub listener's final
		// status as this service's own.
		subListener = subService.listen(this, subBinding);
		if (subListener == null) {
			complete(AsyncStatus.NORESOURCE);
			return;
		}

		subListener.start();
		subAcceptOp = subListener.accept(new Runnable() {

			public void run() {
				onSubAcceptComplete();
			}

		});
		if (subAcceptOp == null) {
			complete(AsyncStatus.NORESOURCE);
			return;
		}
		// A single accept op is reused: each completion handler below starts it again for the next
		// channel.
		subAcceptOp.start();
	}

	@Override
	public final synchronized void cancel() {
		if (subListener != null) {
			subListener.cancel();
		}
	}

	@Override
	public final Executor executor() {
		// Before start() creates the sub listener, the sub service's executor is used, so
		// subService must be set by then.
		return subListener != null ? subListener.executor() : subService.executor();
	}

	/**
	 * The callback from the underlying listener Asynchronously executed
	 */
	private synchronized void onSubAcceptComplete() {
		int s = subAcceptOp.status();
		if (s == AsyncStatus.CANCELLED) {
			// A cancelled sub accept is dropped and not restarted, so no further channels are
			// taken from the sub service.
			subAcceptOp = null;
			return;
		} else if (s == AsyncStatus.NORESOURCE) {
			log.fine("Accept failed due to no resource");
			// Missing resources end the whole service rather than retrying the accept.
			complete(s);
			return;
		} else if (s < AsyncStatus.OK) {
			log.log(Level.FINE, "Accept failed: {0}. Restarting.",
					AsyncStatus.toString(s));
			subAcceptOp.start();
			return;
		}
		// Codes of OK and above, including user codes, reach this point and are treated as an
		// accepted channel.
		if (!subChannelAccepted(subAcceptOp.result())) {
			try {
				// A declined channel is closed so it is not left open. A close failure is only
				// logged at FINER.
				subAcceptOp.result().close();
			} catch (IOException e) {
				log.log(Level.FINER, "{0}", e.toString());
			}
		}
		subAcceptOp.start();
	}

	/**
	 * Runs when the sub listener completes. The service then completes with that same status.
	 */
	public synchronized void run() {
		int s = subListener.status();
		complete(s);
	}

	/**
	 * Start accepting subchannels for the implementing class.
	 */
	protected abstract boolean startListener(ListenOp listenOp);

	/**
	 * Cancels the given listener; returns true if it was cancelled.
	 */
	protected abstract boolean cancelListener(ListenOp listenOp);

	/**
	 * Invoked for each channel accepted from the subService. Returning false
	 * causes the channel to be closed.
	 */
	protected abstract boolean subChannelAccepted(AsyncChannel ac);

}
