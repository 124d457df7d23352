package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a TCP implementation of an asynchronous channel that only reads.
 */
public class AsyncReadableTcpChannel implements AsyncReadableByteChannel {

    private static final Logger log = Logger.getLogger(AsyncReadableTcpChannel.class.getName());


	// Static members
	private static long id_counter = 0;
	/**
	 * Guards id_counter, which all instances share, so two channels built at the same time never
	 * get the same id.
	 */
	private static final Object monitor = new Object(); // For accessing static members

    /**
     * The following encapsulate the channel
     */
	private AsyncDispatcher dispatcher;
	private SocketChannel socketChannel;

	private String id;						// A short name for the channel
	private String idDetails;
	private String readAddress;
	private long totalBytesRead;
	/**
	 * The getter hands out this map itself, so callers that change it change the channel's info.
	 */
	private HashMap<String, String> additionalInfo = new HashMap<String, String>();
	private long lastActivity;

	
	/**
	 * Returns the channel short id. Very useful while debugging
	 */
	@Override
	public String getID() {
		return id;
	}
	
	/**
	 * Returns details of the channel, suitable for very low-level inspection.
	 */
	@Override
	public String getIDDetails() {
		return idDetails;
	}
	
	/**
	 * Returns the requester address. In short <host>/<host>:<port>, without the 
	 * originator local address.
	 */
	@Override
	public String getReadAddress() {
		return readAddress;
	}
	
	/**
	 * Returns the total bytes read.
	 */
	@Override
	public long getBytesRead() {
		return totalBytesRead;
	}

	/**
	 * Returns additional info about the channel.
	 */
	@Override
	public HashMap<String, String> getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Sets additional info.
	 */
	@Override
	public void setAdditionalInfo(HashMap<String, String> info) {
		additionalInfo = info;
	}

	/**
	 * Returns the time of last read activity in milliseconds.
	 */
	@Override
	public long getLastReadActivity() {
		return lastActivity;
	}
	
	/**
	 * One start() makes one read attempt. It reads now if data is waiting, or else it waits on an
	 * OP_READ select. run() is that select's completion, because this op is passed to
	 * dispatcher.select() as the runnable.
	 */
	private class ReadOp
	extends AsyncReadOp
	implements Runnable {

		private AsyncOp selectOp;
		private boolean cancelled;	// Set by cancel() while the read is in progress

		/**
		 * An asynchronous read operation.
		 * 
		 * @param completion The {@link java.lang.Runnable} to run after completion of the read operation.
		 * @param dst The {@link java.nio.ByteBuffer} to read TCP data into.
		 */
		ReadOp(Runnable completion, ByteBuffer dst) {
			super(completion, dst);
			// Fix the op identifier to indicate this is a read operation
			setOpId("RTCRO_"+getOpId());
		}
		
		/**
		 * Must run before start() or cancel(). start() needs selectOp when the read returns 0, and
		 * run() reads selectOp's status.
		 */
		private void init() {
			// Create the select operation that will be executed if we cannot read now
			selectOp = dispatcher.select(this, socketChannel, SelectionKey.OP_READ);
		}
		
		/**
		 * Starts the asynchronous operation.
		 * 
		 * <p>
		 * If, during this initial read, a TCP error occurs, this operation will complete 
		 * normally but with the closed status.
		 * </p>
		 * 
		 * <p>
		 * If client disconnects also normal completion, with the closed status.
		 * </p>
		 * 
		 * @see async.AsyncOp#start()
		 */
		@Override
		public void start() {
			// An IOException leaves this at -1. It then falls into the "< 0" branch and completes
			// as FINISHED, just like an orderly end of stream.
			int bytesRead = -1;

			// The operation is best considered to have started now
			status(AsyncStatus.PENDING);
			cancelled = false;

			try {
				log.log(Level.FINER, "{0}{1}[{2}], Buffer length is {3}", 
						new Object[]{id, idDetails, getOpId(), this.buffer().capacity()});
				// A full buffer makes read() return 0. The op then waits on select and completes
				// with 0 bytes in run(), so this log line is the only sign of it.
				if (!buffer().hasRemaining()) {
					log.log(Level.FINE, "{0}{1}[{2}], Read buffer FULL(start) {3}",
							new Object[]{id, idDetails,  getOpId(), this.buffer().limit()});
				}

				bytesRead = AsyncReadableTcpChannel.this.socketChannel.read(buffer());


				log.log(Level.FINE, "{0}{1}[{2}], Bytes read(start) {3}", new Object[]{id, idDetails, getOpId(), bytesRead});
				// Add the read bytes to the total count
				if (bytesRead > 0)
					totalBytesRead += bytesRead;

				// Set last activity
				lastActivity = System.currentTimeMillis();
			} catch (IOException e) {
				// We do not throw the exception, since it is effectively a default pattern when the remote site does
				// not otherwise communicate, it has closed. We will just complete with the normal closed status.
				// If the handler actually needs it, we can generate an appropriate error status at the handler.
				log.log(Level.FINE, "{0}{1}[{2}], read() exception, will complete as closed:\n{3}",
						new Object[]{id, idDetails, getOpId(), e.toString()});
			}

			// If read returns < 0, complete the operation as we have been disconnected by the other site
			if (bytesRead < 0) {
				// First, complete this request (the completion callback, if present)
				complete(AsyncStatus.FINISHED);
			} else if (bytesRead > 0) {
				// Read data. Complete with no of bytes read.
				// Complete before continuing. This will call the client read handler with the data
				complete(bytesRead);
			} else {
				// Nothing to read, schedule a select operation to notify us when data arrive
				// (unless cancelled before the select could start)
				synchronized (this) {
					// cancel() takes the same lock. A cancel that arrives after the read is either
					// seen here, or it comes after selectOp.start() and cancels the running
					// select.
					if (cancelled)
						complete(AsyncStatus.CANCELLED);
					else
						selectOp.start();
				}
			}
		}

		/**
		 * Cancels the asynchronous operation.
		 * 
		 * @see async.AsyncOp#cancel()
		 */
		@Override
		public synchronized void cancel() {
			// We just cancel the select.
			// The select's completion handler will complete also THIS operation.
			cancelled = true;
			// Null only if init() was skipped. read() always calls init() before returning the op.
			if ( selectOp != null )
				selectOp.cancel();
		}

		/**
		 * Gets the {@link java.util.concurrent.Executor} that this 
		 * operation will run on.
		 * 
		 * <p>
		 * This is where the operation's completion handler will run.
		 * </p>
		 * 
		 * @see async.AsyncOp#executor()
		 */
		@Override
		public Executor executor() {
			return dispatcher.executor();
		}

		/**
		 * Runs the completion handler. This retrieves the bytes 
		 * and calls the completed handler. If the channel has 
		 * closed while reading, the appropriate status is provided.
		 * 
		 */
		@Override
		public void run() {
			// If the select was cancelled, complete this operation as cancelled
			if ( selectOp.status() == AsyncStatus.CANCELLED ) {
				// A cancelled select still calls run(). Complete without touching the socket.
				complete(AsyncStatus.CANCELLED);
			} else {
				int bytesRead = -1;
				try {
					// At this point we have data available for reading
					log.log(Level.FINER, "{0}{1}[{2}], Buffer length is {3}",
							new Object[]{id, idDetails, getOpId(), buffer().capacity()});
					if (!buffer().hasRemaining()) {
						log.log(Level.FINE, "{0}{1}[{2}], Read buffer FULL(run) {3}",
								new Object[]{id, idDetails, getOpId(), buffer().limit()});
					}
					// Unlike start(), a 0 here completes the op with a count of 0 and does not
					// wait on another select.
					bytesRead = socketChannel.read(buffer());
					log.log(Level.FINER, "{0}{1}[{2}], Bytes read(run) {3}",
							new Object[]{id, idDetails, getOpId(), bytesRead});

					// Add the read bytes to the total count
					if (bytesRead > 0)
						totalBytesRead += bytesRead;

					// Set last activity
					lastActivity = System.currentTimeMillis();
				} catch (IOException e) {
					// We do not throw the exception, since it is effectively a default pattern when the remote site does
					// not otherwise communicate, it has closed. We will just complete with the normal closed status.
					// If the handler actually needs it, we can generate an appropriate error status at the handler.
					log.log(Level.FINE, "{0}{1}[{2}}, read() exception, will complete as closed:\n {3}",
							new Object[]{id, idDetails, getOpId(), e.toString()});
				}

				// If bytesRead < 0, we have been disconnected
				if (bytesRead < 0) {
					log.log(Level.FINE, "{0}{1}[{2}], Read {3} {4}",
							new Object[]{id, idDetails, getOpId(), bytesRead, socketChannel.toString()});

					complete(AsyncStatus.FINISHED);
				} else {
					// Complete with bytes count
					complete(bytesRead);
				}
			}
		}
	}

	AsyncReadableTcpChannel(AsyncDispatcher dispatcher, SocketChannel socketChannel) {
		this.dispatcher = dispatcher;
		this.socketChannel = socketChannel;

		// Create unique id. This is for logging purposes
		synchronized (monitor) {
			// Wraps after Integer.MAX_VALUE, so ids start again at RTC_1 and old ids can repeat.
			if (id_counter == Integer.MAX_VALUE)
				id_counter = 0;
			id = "RTC_" + ++id_counter;
			idDetails = "{"+socketChannel.socket().getLocalAddress().toString()+":"+socketChannel.socket().getLocalPort()
					+","+socketChannel.socket().getInetAddress().toString()+":"+socketChannel.socket().getPort()+"}";
			readAddress = socketChannel.socket().getInetAddress().getHostAddress()+"/"
					+socketChannel.socket().getInetAddress().getHostName()+":"+socketChannel.socket().getPort();
		}
	}
	
	/**
	 * Gets the {@link async.dispatch.AsyncDispatcher} that this
	 * channel uses for asynchronous operations.
	 */
	public AsyncDispatcher dispatcher() {
		return dispatcher;
	}

	/**
	 * Gets the {@link java.nio.channels.SocketChannel} that this
	 * object encapsulates.
	 */
	public SocketChannel channel() {
		return socketChannel;
	}

	/**
	 * Reads data from the channel to the destination buffer.
	 * 
	 * @param completion The {@link java.lang.Runnable} to call after 
	 *            completion of the operation.
	 * @param dst The {@link java.nio.ByteBuffer} for the term that 
	 *            the data will be read in.
	 * @return the asynchronous handler that contains the operation status.
	 * @see async.channel.AsyncReadableByteChannel#read(java.lang.Runnable, 
	 *            java.nio.ByteBuffer)
	 */
	@Override
	public AsyncReadOp read(Runnable completion, ByteBuffer dst) {
		ReadOp readOp = new ReadOp(completion, dst);
		// init() runs before the op is returned, so selectOp exists before the caller can start or
		// cancel it.
		readOp.init();
		return readOp;
	}

}
