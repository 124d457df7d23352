/*
 * String keys for the id map that components share. KeyStoreFactory expects PWD_PROMPT_FLAG to
 * hold a Boolean and reads DEFAULT_PWD, when present, as a char array.
 */
package common;

public final class InternalId {

    public static final String DISPATCHER = "_dispatcher";
    public static final String EXECUTOR = "_executor";
    public static final String SSLCONTEXT = "_sslcontext";
    public static final String PROXY = "_proxy";
    public static final String CONFIG_ROOT = "_configroot";
    public static final String PWD_PROMPT_FLAG = "_pwdpromptflag";
    public static final String DEFAULT_PWD = "_defaultpwd";
    public static final String DATA_SIGNER = "_datasigner";
    public static final String WATCHER_SERVICE = "_watcherservice";

    /*
     * Internal IDs
     */
    public static final String SSLCONTEXT_HANDLER = "_sslcontexthandler";
    public static final String DATASIGNER_HANDLER = "_datasignerhandler";

    /**
     * The ID for the certificate revocation manager.
     */
    public static final String CERT_REVOCATION_MANAGER = "certrevocationmgr";

}
