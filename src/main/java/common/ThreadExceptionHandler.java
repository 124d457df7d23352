package common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = Logger.getLogger(ThreadExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The supplier builds the message, and so formats the stack trace, only when SEVERE is
        // loggable.
        LOG.severe(() -> "Uncaught Exception:  thread=" +
                                       thread +
                                       " exception=" +
                                       exception +
                                       " stackTrace=" +
                                       getStackTraceAsString(exception));
    }

    /**
     * Return a String representation of the stack trace for a given Throwable.
     * @param exception     The exception for which the stack trace is formatted
     *                      as a String.
     * @return The formatted stack trace for the given Throwable.
     */
    private static final String getStackTraceAsString(Throwable exception) {

        // Returns "Null" so that the log message still builds for a null throwable.
        if (exception == null) {
            return("Null");
        } else {
            // StringWriter.close declares IOException but has no effect, so the catch exists only
            // to satisfy the compiler.
            try (StringWriter stringWriter = new StringWriter()) {
                // Closing the PrintWriter first flushes it, so toString sees the whole trace.
                try (PrintWriter printWriter = new PrintWriter(stringWriter, true)) {
                    exception.printStackTrace(printWriter);
                }
                return(stringWriter.toString());
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Unable to read stacktrace", ioe);
                return("Unknown");
            }
        }
    }

}
