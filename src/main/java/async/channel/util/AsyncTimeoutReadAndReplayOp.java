package async.channel.util;

import async.channel.AsyncChannel;
import async.dispatch.AsyncDispatcher;

import java.nio.ByteBuffer;

/**
 * Behaves just like an {@link async.channel.util.AsyncTimeoutReadOp AsyncTimeoutReadOp}, except
 * it is possible to retrieve an {@link async.channel.AsyncChannel AsyncChannel} from this op which will read
 * back all of the bytes originally read by this op. This is useful when the read is only used to peek at the input.
 *
 * @see #getReplayChannel() 
 */
public abstract class AsyncTimeoutReadAndReplayOp extends AsyncTimeoutReadOp {

    protected AsyncChannel replayChannel = null;

    /**
     * Like AsyncTimeoutReadOp, but on completion it keeps a channel that replays the bytes read.
     */
    public AsyncTimeoutReadAndReplayOp(Runnable completion, AsyncDispatcher dispatcher, long timeout, AsyncChannel channel) {
        super(completion, dispatcher, timeout, channel);
    }

    public AsyncTimeoutReadAndReplayOp(Runnable completion, AsyncDispatcher dispatcher, long timeout, AsyncChannel channel, int bufferSize) {
        super(completion, dispatcher, timeout, channel, bufferSize);
    }

    /**
     * Gets the replay channel. It is set when this op completes, whatever its status, and
     * supplies all bytes read by this operation before reading on from the underlying channel.
     *
     * @return AsyncChannel or null if the op has not completed
     */
    public AsyncChannel getReplayChannel() {
        return replayChannel;
    }

    @Override
    public void complete(int status) {
        // The duplicate keeps flip from changing the read buffer's position and limit. Example: a
        // 1024-byte buffer holding 37 bytes gives a replay buffer of 37 bytes.
        ByteBuffer b = readOp.buffer().duplicate();
        b.flip();
        // Built before super.complete so the completion callback can already fetch it. It shares
        // content with the read buffer.
        replayChannel = new AsyncInsertChannel(executor(), channel, b);
        super.complete(status);
    }
}
