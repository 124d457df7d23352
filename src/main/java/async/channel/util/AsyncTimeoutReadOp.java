package async.channel.util;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.dispatch.AsyncDispatcher;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads bytes from the input() of a channel with a timeout. After each read, the bytes read so far are
 * passed to the parseBuffer function. Throwing a BufferUnderflowException from parseBuffer causes another
 * read into the same buffer. If parseBuffer returns normally the op succeeds with status 0, unless parseBuffer
 * set the status to -1. If the timeout expires while reading, the op completes with status -7.
 */
public abstract class AsyncTimeoutReadOp extends AsyncOp {

    static final int DEFAULT_BUFFER_SIZE = 1024;
    private final static Logger log = Logger.getLogger(AsyncMultiplexedChannelService.class.getName());
    protected AsyncDispatcher dispatcher;
    protected AsyncChannel channel;
    protected AsyncReadOp readOp;
    protected long timeout;
    protected AsyncOp timeoutOp;
    protected boolean reading;
    protected int bufferSize;

    /**
     * Create a new AsyncTimeoutReadOp
     *
     * @param completion callback to run when this OP completes
     * @param dispatcher AsyncDispatcher to use to determine timeout time
     * @param timeout length of timeout in ms
     * @param channel channel to read from
     * @param bufferSize size of the buffer to read into
     */
    public AsyncTimeoutReadOp(Runnable completion, AsyncDispatcher dispatcher, long timeout, AsyncChannel channel, int bufferSize) {
        super(completion);
        status = AsyncStatus.OK;
        this.dispatcher = dispatcher;
        this.timeout = timeout;
        this.channel = channel;
        readOp = null;
        timeoutOp = null;
        reading = false;
        this.bufferSize = bufferSize;
    }

    /**
     * Create a new AsyncTimeoutReadOp
     *
     * @param completion callback to run when this OP completes
     * @param dispatcher AsyncDispatcher to use to determine timeout time
     * @param timeout length of timeout in ms
     * @param channel channel to read from
     */
    public AsyncTimeoutReadOp(Runnable completion, AsyncDispatcher dispatcher, long timeout, AsyncChannel channel) {
        this(completion, dispatcher, timeout, channel, AsyncTimeoutReadOp.DEFAULT_BUFFER_SIZE);
    }

    /**
     * Throw BufferUnderflowException to read more into the same buffer. Setting status to ERROR
     * ends the op.
     */
    protected abstract void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException;

    public AsyncChannel getChannel() {
        return channel;
    }

    @Override
    public final synchronized void start() {
        readOp = channel.input().read(new Runnable() {
            public void run() {
                onReadComplete();
            }
        }, ByteBuffer.allocate(bufferSize));
        timeoutOp = dispatcher.timeout(new Runnable() {
            public void run() {
                onTimeoutComplete();
            }
        }, timeout);
        reading = true;
        readOp.start();
        timeoutOp.start();
    }

    @Override
    public final synchronized void cancel() {
        log.finest("");
        if (reading) {
            readOp.cancel();
        }
    }

    @Override
    public final Executor executor() {
        return readOp.executor();
    }

    protected synchronized void onReadComplete() {
        reading = false;
        // A null timeoutOp means the timeout fired while reading and cancelled this read.
        if (timeoutOp == null) {
            log.log(Level.FINEST, "timed out after {0}ms.", timeout);
            complete(AsyncStatus.TIMEDOUT);
            return;
        }
        if (readOp.status() < 0) {
            if (readOp.status() == AsyncStatus.EXPIRED) {
                // EXPIRED reads again into the same buffer, keeping earlier bytes. input() is
                // asked again, so a drained AsyncInsertChannel gives way to its sub-channel.
                readOp = channel.input().read(new Runnable() {
                    public void run() {
                        onReadComplete();
                    }
                }, readOp.buffer());
                reading = true;
                readOp.start();
            } else {
                // Any other failure is stored, and completion is left to the timeout callback that
                // the cancel triggers.
                status(readOp.status());
                timeoutOp.cancel();
            }
            return;
        }
        try {
            // The duplicate lets parseBuffer see bytes 0 to position without moving the read
            // buffer, so a further read appends after them.
            ByteBuffer b = readOp.buffer().duplicate();
            b.flip();
            parseBuffer(b);
            if (status() == AsyncStatus.ERROR) {
                timeoutOp.cancel();
                return;
            }
        } catch (BufferUnderflowException e) {
            // Restarts the same read op, which keeps filling the same buffer.
            reading = true;
            readOp.start();
            return;
        }
        // complete is called only from onTimeoutComplete or on timeout, so each finishing path
        // cancels timeoutOp with reading already false.
        status(AsyncStatus.OK);
        timeoutOp.cancel();
    }

    private synchronized void onTimeoutComplete() {
        // Cleared first so the completion of the read cancelled below is seen as a timeout.
        timeoutOp = null;
        if (reading) {
            readOp.cancel();
        } else {
            complete(status); // complete with the status set while reading
        }
    }
}
