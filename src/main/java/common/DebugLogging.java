package common;

/**
 * Because the flag is a compile-time constant, code guarded by it is left out when it is false.
 */
public class DebugLogging {

    /**
     * Enables/disables debug prints.
     */
    final static public boolean enabled = false;
}
