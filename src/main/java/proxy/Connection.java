package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Connection-pair of connected channels, and an operation to transfer data between them.
 */
public class Connection extends AsyncUptimeOp {

	private static final Logger LOG = Logger.getLogger(Connection.class.getName());
	private static final ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss yyyy/MM/dd")); 

	private Executor executor;
	private AsyncChannel server;		// Server channel accepted on
	private AsyncChannel client;		// Client channel connected to
	private PipeOp up;					// Data transfer operation
	private PipeOp down;				// Data transfer operation
	private long id;					// Connection Id

	/**
	 * Constructor
	 * @param executor Executor the operation will run on
	 * @param completion Completion action (may be null)
	 * @param server Server channel
	 * @param client Client channel
	 * @param id Unique connection id
	 */
	public Connection(Executor executor, Runnable completion, AsyncChannel server, AsyncChannel client, long id) {

		super(completion);

		this.executor = executor;
		this.server = server;
		this.client = client;
		this.id = id;

		/*
		 * Copy additional info from server channel to client channel
		 */
		final AsyncChannel channel = client;
		// Keys already present on the client channel keep their value; the server channel's map is
		// only read.
		server.input().getAdditionalInfo().forEach((key, value) -> {
			String currentValue = channel.input().getAdditionalInfo().putIfAbsent(key, value);
			if (currentValue != null) {
				LOG.log(Level.FINE, "Info {0}:{1} on client channel {2} not replaced by {3}", new Object[] { key, currentValue, channel, value});
			}
			else {
				LOG.log(Level.FINEST, "Added info {0}:{1} to client channel {2}", new Object[] { key, value, channel });
			}
		});

		/*
		 * Create pipes in both directions (up/down)
		 * Connection completes on completion of either up or down pipe
		 */
		up = new PipeOp(executor, new Runnable() {
			@Override
			public void run() {
				completed(up);
			}
		}, server.input(), client.output(), id);

		// Up carries server input to client output, down carries client input to server output.
		// Whichever finishes first cancels the other (see completed).
		down = new PipeOp(executor, new Runnable() {
			@Override
			public void run() {
				completed(down);
			}
		}, client.input(), server.output(), id);
	}

	/**
	 * Start operation.
	 */
	@Override
	public final void start() {
		super.start();
		up.start();
		down.start();
		// A null start date after starting both pipes is treated as the connection having already
		// ended; nothing is logged as created or stored.
		Date sd = getStartDate();
		if (sd != null) {
			LOG.log(Level.FINE, "Connection created at {0}\n\tFrom: {1} \n\tTo: {2}",
					new Object[] { df.get().format(sd), server, client });
			// Only runs with a start date, because that date is what the token mapping stores.
			storeConnectionInfo();
		}
		else {
			LOG.log(Level.WARNING, "Connection completed prematurely\n\tFrom: {0} \n\tTo: {1}",
					new Object[] { server, client });
		}
	}

	/**
	 * Cancel operation.
	 */
	@Override
	public final synchronized void cancel() {
		// Either pipe may already be null here, since completed() clears each one as it finishes;
		// both methods lock this object.
		if (up != null)
			up.cancel();
		if (down != null)
			down.cancel();
	}

	/**
	 * Get the operation's executor.
	 * @return Executor
	 */
	@Override
	public final Executor executor() {
		return executor;
	}

	/*
	 * Provide access to connection statistics and configuration.
	 */

	/**
	 * Get connection id.
	 * @return Unique connection id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Get remote address of accepted connection.
	 * @return Accepted address
	 */
	public String getClientAddress() {
		// The peer of the accepted (server-side) channel is the client, so its address is read
		// from the server channel.
		return server.output().getWriteAddress();
	}

	/**
	 * Get remote address of client connection.
	 * @return Client address
	 */
	public String getServerAddress() {
		return client.input().getReadAddress();
	}

	/**
	 * Get number of bytes received by client.
	 * @return Bytes read
	 */
	public long getClientBytesRead() {
		// Bytes sent back to the client are counted on the accepted channel's output.
		return server.output().getBytesWritten();
	}

	/**
	 * Get number of bytes written to server.
	 * @return Bytes written
	 */
	public long getServerBytesWritten() {
		return server.input().getBytesRead();
	}

	/**
	 * Get additional server channel information
	 * @return Additional info
	 */
	public HashMap<String, String> getAdditionalInfo() {
		return server.input().getAdditionalInfo();
	}

	/**
	 * Activity figures come from the accepted channel, not from the outgoing one.
	 */
	public long getLastReadActivity() {
		return server.output().getLastWriteActivity();
	}

	public long getLastWriteActivity() {
		return server.input().getLastReadActivity();
	}

	/**
	 * Callback for pipe operation completion.
	 * When up and down pipes are completed both will be reset and the connection will be completed.
	 * @param pipe Completed pipe operation
	 */
	private synchronized void completed(PipeOp pipe) {
		// The first pipe to finish cancels the other. The channels are closed and the connection
		// completed only when both have reported.
		if (pipe == null)
			return;
		if (pipe == up) {
			LOG.finer("up pipe");
			up = null;
			if (down != null)
				down.cancel();
		}
		else {
			LOG.finer("down pipe");
			down = null;
			if (up != null)
				up.cancel();
		}
		// Completion is always OK, whatever status the pipes ended with.
		if (up == null && down == null) {
			// both pipes completed
			LOG.finer("closing server and client channels");
			try {
				LOG.log(Level.FINE, "Connection closing after {0} at {1}\n\tFrom: {2}\n\tTo: {3}",
						new Object[] { getUptime(), df.get().format(new Date()), server, client });
				server.close();
				client.close();
			}
			catch (IOException e) {
				LOG.log(Level.FINE, "close() exception:\n{0}", e.toString());
			}
			complete(AsyncStatus.OK);
		}
	}

	private void storeConnectionInfo() {
		// Only connections whose accepted channel carries a token are recorded, keyed by that
		// token with the start date.
		String token = getAdditionalInfo().get(TokenMapping.TOKEN);
		if (token == null)
			return;
		TokenMapping.getInstance().addMapping(token, getStartDate());
	}
}
