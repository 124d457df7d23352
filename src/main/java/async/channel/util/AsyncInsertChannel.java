package async.channel.util;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Serves the bytes left in insertBuffer first, then hands reads to the sub-channel's input.
 * Writes, close and the read statistics always come from the sub-channel, so inserted bytes are
 * not counted in getBytesRead.
 */
public class AsyncInsertChannel implements AsyncChannel, AsyncReadableByteChannel {

    private final static Logger log = Logger.getLogger(AsyncInsertChannel.class.getName());

    private Executor executor;
    private AsyncChannel subChannel;
    private final ByteBuffer insertBuffer;
    private static long id_counter = 0;
    private static final Object monitor = new Object();
    private String id;
    private String idDetails;

    public String getID() {
        return id;
    }

    public String getIDDetails() {
        return idDetails;
    }

    public String getReadAddress() {
        return subChannel.input().getReadAddress();
    }

    public long getBytesRead() {
        return subChannel.input().getBytesRead();
    }

    public void setAdditionalInfo(HashMap<String, String> info) {
        subChannel.input().setAdditionalInfo(info);
    }

    public HashMap<String, String> getAdditionalInfo() {
        return subChannel.input().getAdditionalInfo();
    }

    public long getLastReadActivity() {
        return subChannel.input().getLastReadActivity();
    }
    
    private class ReadOp extends AsyncReadOp {

        ReadOp(Runnable completion, ByteBuffer dst) {
            super(completion, dst);
            // The ICRO_ prefix marks ops that are served from the insert buffer.
            setOpId("ICRO_" + this.getOpId());
        }

        public final void start() {
           // Completes synchronously inside start, which is why cancel has nothing to do. Zero
           // bytes, because dst is full or the buffer was drained after this op was created,
           // reports EXPIRED. AsyncTimeoutReadOp answers EXPIRED by reading again through input().
           int inserted = insert(dst);
            if (inserted == 0) {
                complete(AsyncStatus.EXPIRED);
                return;
            }
            complete(inserted);
        }

        public final void cancel() {
        }

        public final Executor executor() {
            return AsyncInsertChannel.this.executor;
        }
    }

    public AsyncInsertChannel(Executor executor, AsyncChannel subChannel, ByteBuffer insertBuffer) {
        this.executor = executor;
        this.subChannel = subChannel;
        this.insertBuffer = insertBuffer;
        // The counter is shared by all instances, so both the increment and the wrap are done
        // under one static lock.
        synchronized (monitor) {
            // Ids run up to IC_2147483647 and then start again at IC_1, so ids can repeat.
            if (id_counter == Integer.MAX_VALUE) {
                id_counter = 0;
            }
            id = "IC_" + ++id_counter;
            AsyncReadableByteChannel arbc = subChannel.input();
            AsyncWritableByteChannel awbc = subChannel.output();
            if (arbc != null) {
                idDetails = "{" + arbc.getID() + "[" + arbc.getIDDetails() + "]}";
            } else if (awbc != null) {
                idDetails = "{" + awbc.getID() + "[" + awbc.getIDDetails() + "]}";
            } else {
                idDetails = "{" + insertBuffer.capacity() + "}";
            }
        }
    }

    private int insert(ByteBuffer dst) {
        // Locking on insertBuffer keeps concurrent reads from copying the same bytes twice.
        synchronized (insertBuffer) {
            int remaining = dst.remaining();
            // Example: 10 bytes left and room for 4 in dst copies 4 and leaves 6.
            int readCount = Math.min(remaining, insertBuffer.remaining());
            if (readCount > 0) {
                ByteBuffer toRead = insertBuffer.slice();
                toRead.limit(readCount);
                dst.put(toRead);
                // The slice has its own position, so insertBuffer must be advanced by hand by the
                // number of bytes copied.
                insertBuffer.position(insertBuffer.position() + toRead.position());
                return readCount;
            }
        }
        return 0;
    }

    public void close() throws IOException {
        subChannel.close();
    }

    public boolean isOpen() {
        return subChannel.isOpen();
    }

    public AsyncReadableByteChannel input() {
        // Returns this only while inserted bytes remain, so callers move to the sub-channel once
        // the buffer is drained.
        synchronized (insertBuffer) {
            if (insertBuffer.hasRemaining()) {
                return this;
            } else {
                return subChannel.input();
            }
        }
    }

    public AsyncWritableByteChannel output() {
        return subChannel.output();
    }

    public AsyncReadOp read(Runnable completion, ByteBuffer dst) {
        synchronized (insertBuffer) {
            if (insertBuffer.hasRemaining()) {
                return new ReadOp(completion, dst);
            } else {
                return subChannel.input().read(completion, dst);
            }
        }
    }

    @Override
    public String toString() {
        return "" + subChannel;
    }
}
