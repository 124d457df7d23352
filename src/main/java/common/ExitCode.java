/*
 * Process exit statuses; KeyStoreFactory exits with NEED_JKS_PASS when no password source exists
 * and with WRONG_JKS_PASS when the default password fails.
 */
package common;

public final class ExitCode {

    public static final int OK = 0;
    public static final int CONFIG_FILENOTFOUND = 1;
    public static final int CONFIG_OPENFAILED = 2;
    public static final int CONFIG_INVALID = 3;
    public static final int UNHANDLED = 4;
    public static final int NEED_JKS_PASS = 5;
    public static final int WRONG_JKS_PASS = 6;
    public static final int PIDFILE_CREATEFAILED = 7;

}
