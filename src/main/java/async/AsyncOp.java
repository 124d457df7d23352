package async;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A asynchronous operation that can complete some time in the future. Users of
 * implementing classes start the operation with {@link AsyncOp#start()}. The
 * operation notifies its completion with the status by invoking a supplied
 * {@link Runnable}. For the duration of the completion Runnable, the operation
 * owns the status. Users should not count on the status after the completion
 * Runnable, as the operation may restart and complete again. An operation
 * completes with the completion status being one of {@link AsyncStatus};
 * user-specific status codes >=0, or exceptions thrown from within
 * {@link AsyncOp#start()} or {@link AsyncOp#complete(int)}.
 * 
 * <p>
 * Implementing classes signal completion via {@link #complete(int)}. Each call
 * of a completion will asychronously execute the completion Runnable using the
 * executor returned by {@link #executor()}; thereby
 * decoupling the completion Runnable from the completing code.
 * 
 */
public abstract class AsyncOp {

    /**
     * Shared by every AsyncOp subclass, so generated ids are unique across all operation types,
     * not per class.
     */
    private static final Object monitor = new Object();

    /**
     * Source of generated ids. Guarded by monitor, so read and change it only while holding that
     * lock.
     */
    private static long m_idCounter = 0;

    /**
     * An Operation ID
     * 
     */
    private String asyncOpId;

    /**
     * completion progress count for operation (for informational purposes)
     * 
     */
    private long completionCount;

    /**
     * The Runnable that executes upon completion of each invocation.
     */
    protected Runnable completion;

    /**
     * The status of the operation. This is not valid for the duration of the
     * completion Runnable, and may be undefined outside the Runnable.
     * 
     * Meaningful status':
     * 
     * {@link AsyncStatus#OK}
     * {@link AsyncStatus#CANCELLED}
     * {@link AsyncStatus#ERROR}
     * 
     */
    protected int status;

    private static final Logger log = Logger.getLogger(AsyncOp.class.getName());

    /**
     * Create a new instance.
     * 
     */
    public AsyncOp() {
        this(null, null);
    }

    /**
     * Create a new instance.
     * 
     * @param completion
     *            the Runnable to execute upon completion
     */
    public AsyncOp(Runnable completion) {
        this(completion, null);
    }

    /**
     * Create a new instance.
     * 
     * @param completion
     *            the Runnable to execute upon completion
     * @param id
     *            the operation identifier
     */
    public AsyncOp(Runnable completion, String id) {
        this.completion = completion;
        if (id == null) {
            // No id given: a numeric one is generated under the lock so two threads constructing
            // at once never get the same value.
            synchronized (monitor) {
                // The counter wraps at Integer.MAX_VALUE, so ids run "1" to "2147483647" and then
                // start again at "1". Ids are unique only within one cycle.
                if (m_idCounter == Integer.MAX_VALUE) {
                    m_idCounter = 0;
                }
                asyncOpId = Long.toString(++m_idCounter);
            }
        } else {
            asyncOpId = id;
        }
    }

    /**
     * Set the operation identifier
     * 
     * 
     * @param id
     *            The operation's identifier
     */
    protected void setOpId(String id) {
        asyncOpId = id;
    }

    /**
     * @return the operation identifier
     */
    public String getOpId() {
        return asyncOpId;
    }

    /**
     * Set the status of the operation, and perform completion. By default,
     * completion consists of executing the completion Runnable via
     * {@link #executor()}. Thereby, the operation owns the status until the
     * completion Runnable is executed. Hence, you should read the status via
     * {@link #status()} from within the completion Runnable.
     * 
     * @param status
     *            the status of the completed operation
     */
    public void complete(int status) {

        // Set before the completion is scheduled so the Runnable can read it via status(). A later
        // complete() before the Runnable runs overwrites it.
        this.status = status;

        if (completion == null) {
            log.fine("assert: completion not set for ActiveOp");
        }

        // Wraps at the int limit although the field is a long. The count is only used for the log
        // line below.
        if (completionCount == Integer.MAX_VALUE) {
            completionCount = 0;
        }
        completionCount++;

        // Logs only every 1800th completion, e.g. at counts 1800 and 3600, so frequent completions
        // do not flood the log.
        if (completionCount % 1800 == 0) {
            log.log(Level.FINE, "AsyncOp {0}[{1}], completed {2} times", new Object[] { getClass().getName(), asyncOpId, completionCount });
        }

        // The completion is handed to the executor rather than called here, so the completing code
        // does not run the Runnable itself.
        executor().execute(completion);
    }

    /**
     * @return the Runnable that executes on each completion
     */
    public Runnable completion() {
        return completion;
    }

    /**
     * Set the Runnable to execute on completion
     * 
     * @param completion
     *            the Runnable to execute for completion
     */
    public void completion(Runnable completion) {
        this.completion = completion;
    }

    /**
     * @return the current operation status
     */
    public int status() {
        return status;
    }

    /**
     * Set the operation status
     * 
     * @param status
     *            the operation status
     */
    public void status(int status) {
        this.status = status;
    }

    /**
     * @return the Executor for delegation of completion Runnable.
     */
    public abstract Executor executor();

    /**
     * Start the operation
     */
    public abstract void start();

    /**
     * Attempt to cancel the operation. Cancellation may or may not succeed. An
     * operation invokes {@link #complete(int)} with
     * {@link AsyncStatus#CANCELLED} if cancellation was successful.
     */
    public abstract void cancel();

}
