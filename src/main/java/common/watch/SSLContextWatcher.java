package common.watch;

import javax.net.ssl.SSLContext;

/**
 * Told when the keystore behind its SSLContext changes.
 */
public interface SSLContextWatcher {

    void sslContextUpdated(SSLContext context);
}
