/*
 * Writes byte buffers to a connected SocketChannel through the AsyncDispatcher, with one WriteOp
 * per write() call. A WriteOp's start() tries the write at once on the caller's thread. While
 * bytes remain, it starts an OP_WRITE select whose firing runs the same op again, until the buffer
 * is drained, a write fails, or the op is cancelled. Each channel also keeps an id, peer-address
 * strings and running write statistics for logging and the getters.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

class AsyncWritableTcpChannel implements AsyncWritableByteChannel {

	private static final Logger log = Logger.getLogger(AsyncWritableTcpChannel.class.getName());

	private AsyncDispatcher dispatcher;
	private SocketChannel socketChannel;

	private String id;
	private String idDetails;
	private String writeAddress;
	/**
	 * Updated by every write attempt, across all ops of this channel, with no locking.
	 */
	private long   totalBytesWritten;
	private long   lastActivity;

  /**
   * Shared by all instances so that each channel gets a distinct WTC_n id.
   */
  private static final Object monitor = new Object();
  private static long id_counter = 0;

	public String getID() {
		return id;
	}
	public String getIDDetails() {
		return idDetails;
	}
	public String getWriteAddress() {
		return writeAddress;
	}
	public long getBytesWritten() {
		return totalBytesWritten;
	}
	public long getLastWriteActivity() {
		return lastActivity;
	}

	private class WriteOp extends AsyncWriteOp implements Runnable {

		/**
		 * Created in init() before start(), and started only when a write leaves bytes behind.
		 */
		private AsyncOp selectOp;

		WriteOp(Runnable completion, ByteBuffer src) {
			super(completion, src);
			setOpId("WTCWO_"+getOpId());
		}

		private void init() {
			selectOp = dispatcher.select(this, socketChannel, SelectionKey.OP_WRITE);
		}

		@Override
		public void start() {
			// The first attempt runs directly inside start(), without waiting for a select.
			status(AsyncStatus.PENDING);
			run();
		}

		@Override
		public void cancel() {
			if (selectOp != null)
				selectOp.cancel();
		}

		@Override
		public Executor executor() {
			return dispatcher.executor();
		}

		@Override
		public void run() {

			// A cancelled select ends the op here instead of writing.
			if (selectOp.status() == AsyncStatus.CANCELLED) {
				complete(AsyncStatus.CANCELLED);
				return;
			}

			int bytesWritten = -1;
			try {
        if (log.isLoggable(Level.FINER)) {
          log.log(Level.FINER, "{0}{1}[{2}], Buffer length is {3}",
                new Object[]{ id, idDetails, getOpId(), buffer().capacity() });
        }
        if (buffer().limit() == 0) {
            log.log(Level.FINER, "{0}{1}[{2}], Write buffer EMPTY(run) {3}",
                    new Object[] { id, idDetails, getOpId(), buffer().limit() });
          }
				bytesWritten = socketChannel.write(buffer());
				if (log.isLoggable(Level.FINER)) {
					log.log(Level.FINER, "{0}{1}[{2}], Bytes written(run) {3}",
                new Object[] { id, idDetails, getOpId(), bytesWritten });
        }
        totalBytesWritten += bytesWritten;
				lastActivity = System.currentTimeMillis();
			}

			catch (IOException e) {
				log.log(Level.FINE, "{0}{1}[{2}], write() exception, completing as closed:\n {3}",
              new Object[]{ id, idDetails, getOpId(), e.toString() });
				// A failed write is reported as FINISHED, the same status used for a closed
				// connection, not as an error.
				complete(AsyncStatus.FINISHED);
				return;
			}

			// check error
			if (bytesWritten < 0) {
				if (log.isLoggable(Level.FINE))
					log.log(Level.FINE, "{0}{1}[{2}], write error {3}",
                  new Object[]{ id, idDetails, getOpId(), bytesWritten } );
				complete(AsyncStatus.FINISHED);
			}

			// check completion
			else if (buffer().remaining() > 0) {
				selectOp.start();
			}

			else {
				// Completes with the count from this final write only. A 100-byte buffer written
				// as 60 then 40 bytes completes with 40; an empty buffer writes 0 and completes
				// with 0 at once.
				complete(bytesWritten);
			}
		}
	}

	AsyncWritableTcpChannel(AsyncDispatcher dispatcher, SocketChannel socketChannel) {

		this.dispatcher = dispatcher;
		this.socketChannel = socketChannel;

		synchronized (monitor) {
      // The counter resets at Integer.MAX_VALUE, so the next id is WTC_1 again and ids are
      // distinct only until that wrap.
      if (id_counter == Integer.MAX_VALUE) {
        id_counter = 0;
      }
      id = "WTC_" + (++id_counter);
      idDetails = "{"
          + socketChannel.socket().getLocalAddress().toString() + ":"
          + socketChannel.socket().getLocalPort() + ","
          + socketChannel.socket().getInetAddress().toString() + ":"
          + socketChannel.socket().getPort() + "}";
      writeAddress = socketChannel.socket().getInetAddress().getHostAddress()
          + "/" 
          + socketChannel.socket().getInetAddress().getHostAddress()
          + ":" 
          + socketChannel.socket().getPort();
		}
	}

	// -- methods from AsyncWritableByteChannel --

	public AsyncWriteOp write(Runnable completion, ByteBuffer src) {
		WriteOp writeOp = new WriteOp(completion, src);
		// The select is prepared here, but no byte is written until the caller calls start().
		writeOp.init();
		return writeOp;
	}
}
