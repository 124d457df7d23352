/*
 * Copies bytes from one readable channel to one writable channel through a single 8192-byte
 * buffer, alternating a read and a write so only one of them is in flight at a time. The read op
 * and the write op are created once over the shared buffer and restarted after each step. Each
 * completion callback decides whether to continue, retry after expiry, or complete the whole pipe
 * with a status. cancel() only sets a flag and cancels both child ops, and the next completion
 * callback then finishes the pipe with CANCELLED.
 */
package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An operation that reads data from a read channel and writes it to a write channel.
 */
public class PipeOp extends AsyncOp {

	private static final int BUFFER_SIZE = 8192;
	
	private static final Logger log = Logger.getLogger(PipeOp.class.getName());
	
	private Executor executor;
	private ByteBuffer transfer;
	private final AsyncReadableByteChannel in;
	private final AsyncWritableByteChannel out;
	private AsyncReadOp readOp;
	private AsyncWriteOp writeOp;
	/**
	 * Static, so one lock is shared by every PipeOp; it only guards id_counter while an id string
	 * is built.
	 */
	private static final Object monitor = new Object();
	private String id;	// A string id	
	private boolean cancelled = false;	// Set by cancel(), ends the pipe at its next step
	private static long id_counter = 0;	// id counter	
	
	public PipeOp(Executor executor, Runnable completion, AsyncReadableByteChannel in, AsyncWritableByteChannel out, long connId) {
		super(completion);
		
		this.executor = executor;
		this.in = in;
		this.out = out;
		
		synchronized (monitor) {
			// The counter wraps to 0 at Integer.MAX_VALUE and is then pre-incremented, so the
			// numbers used start at 1; for example, the third pipe created for connection 7 gets
			// an id beginning PO_3{7.
			if (id_counter == Integer.MAX_VALUE)
				id_counter = 0;
			String root = "PO_" + (++id_counter) + "{" +  connId;
			
			// if in and out share the same details, lump these together to reduce string bulk
			if (in.getIDDetails().equals(out.getIDDetails())) {
				id = root + "," + in.getIDDetails() + "}[" + in.getID() + "," + out.getID() + "]";
			}
			else
				id = root + "}[" + in.getID() + in.getIDDetails() + "," + out.getID() + out.getIDDetails() + "]";
		}
		
		transfer = ByteBuffer.allocate(BUFFER_SIZE);
		
		// Both ops are bound to transfer here, so reads fill and writes drain the same buffer.
		createReadOp();
		createWriteOp();
	}
	
	private void createReadOp() {
		readOp = in.read(new Runnable() {
			@Override
			public void run() {
				readComplete();
			}
		}, transfer);
	}

	private void createWriteOp() {
		writeOp = out.write(new Runnable() {
			@Override
			public void run() {
				writeComplete();
			}
		}, transfer);
	}

	private synchronized void readComplete() {

		if (cancelled) {
			complete(AsyncStatus.CANCELLED);
		}
		else if (readOp.status() >= 0) {
			if (readOp.status() != 0 && log.isLoggable(Level.FINER))
				log.log(Level.FINER, "{0}, readComplete: status/Bytes read {1} ", new Object[] {id, readOp.status()} );
			if (transfer.position() <= 0 && log.isLoggable(Level.FINER))
				log.log(Level.FINER, "{0}, assert : read incomplete", id );
			// Flip turns the filled region into the region the write sends; after a 5-byte read,
			// position is 5, and after flip position is 0 and limit is 5.
			transfer.flip();
			writeOp.start();
		}
		else if (readOp.status() == AsyncStatus.FINISHED) {
			complete(AsyncStatus.OK);
		}
		else if (readOp.status() == AsyncStatus.EXPIRED) {
			createReadOp();
			readOp.start();
		}
		else {
			complete(readOp.status());
		}		

	}

	private synchronized void writeComplete() {

		if (cancelled) {
			complete(AsyncStatus.CANCELLED);
		}
		else if (writeOp.status() >= 0) {
			if (writeOp.status() != 0 && log.isLoggable(Level.FINER))
				log.log(Level.FINER, "{0}, writeComplete: status/Bytes written {1}", new Object[] {id, writeOp.status()} );
			if (transfer.remaining() != 0 && log.isLoggable(Level.FINER))
				log.log(Level.FINER, "{0}, assert : write incomplete", id );
			// Compact moves any unwritten bytes to the front and leaves position after them, so
			// leftover bytes are sent again together with the next read's data.
			transfer.compact();
			readOp.start();
		}
		else {
			if (log.isLoggable(Level.FINER))
				log.log(Level.FINER, "{0}, Status was not >= OK. {1} {2}", new Object[] { id, readOp.status(), writeOp.status() });
			if (writeOp.status() == AsyncStatus.FINISHED) {
				complete(AsyncStatus.OK);
			}
			else if (readOp.status() == AsyncStatus.EXPIRED) {
				log.log(Level.FINE, "EXPIRED");
				if (writeOp.status() == AsyncStatus.EXPIRED) {
					createWriteOp();
					writeOp.start();
				}
				else {
					complete(writeOp.status());
				}
			}
			else if (writeOp.status() == AsyncStatus.EXPIRED) {
				createWriteOp();
				writeOp.start();
			}
			else {
				complete(writeOp.status());
			}		
		}
	}

	/**
	 * Start operation.
	 */
	@Override
	public final synchronized void start() {
		// Data already in the buffer is written first; otherwise the cycle begins with a read.
		if (cancelled)
			complete(AsyncStatus.CANCELLED);
		else if (transfer.position() > 0)
			writeOp.start();
		else
			readOp.start();
	}

	/**
	 * Cancel operation.
	 */
	@Override
	public final synchronized void cancel() {
		cancelled = true;
		readOp.cancel();
		writeOp.cancel();
	}

	/**
	 * Return the executor operation is being run on.
	 */
	@Override
	public final Executor executor() {
		return executor;
	}
}
