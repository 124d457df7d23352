package async;

/**
 * Provides constants for possible {@link AsyncOp} completion status. Values <=0
 * are used internally. External classes may use codes > 0.
 * 
 */
public class AsyncStatus {

    /**
     * The operation succeded.
     */
    public static final int OK = 0;

    /**
     * The operation failed due to an error, or was already in an invalid state
     * on invocation.
     */
    public static final int ERROR = -1;

    /**
     * The operation was cancelled
     */
    public static final int CANCELLED = -2;

    /**
     * The operation is already finished
     */
    public static final int FINISHED = -3;

    /**
     * The operation is pending and cannot complete yet
     */
    public static final int PENDING = -4;

    /**
     * The operation failed because of resource exhaustion or unavailability. For
     * instance a service running behind a proxy state {@link #NORESOURCE} if
     * unable to connect to that proxy.
     */
    public static final int NORESOURCE = -5;

    /**
     * The operation failed because it expired. For instance, a request may have
     * expired. If a service does not execute in time, a
     * {@link #EXPIRED}/{@link  #TIMEDOUT}
     * state is given. Failure to respond in time often implies the requester can
     * be dealt out to other resources.
     * 
     */
    public static final int EXPIRED = -6;

    /**
     * The operation failed because of a timeout. Timeouts
     * imply that an asynchronous operation doesn't
     * complete properly, and may leave channel state invalid.
     */
    public static final int TIMEDOUT = -7;

    /**
     * The operation encountered something unexpected. Used in final statements
     * in switches and implies an unhandled code.
     */
    public static final int UNEXPECTED = -8;


    /**
     * Convert a status code to a string
     * 
     * @param status
     *            the status code to convert
     * @return a string version of status
     */
    public static String toString(int status) {
        // Maps only the named codes above. Any other value, including user codes above 0, gives an
        // empty string, never null.
        switch (status) {
        case OK:
            return "ok";
        case ERROR:
            return "error";
        case CANCELLED:
            return "cancelled";
        case FINISHED:
            return "finished";
        case PENDING:
            return "pending";
        case NORESOURCE:
            return "no resource";
        case TIMEDOUT:
            return "timed out";
        case EXPIRED:
            return "expired";
        case UNEXPECTED:
            return "unexpected";
        // Callers can concatenate the result without a null check. An empty result means the code
        // has no name here, so user-defined codes must be rendered by their owners.
        default:
            return "";
        }
    }
}
