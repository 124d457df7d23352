package common.watch;

import common.DataSigner;

/**
 * Told when the global keystore, and so the gateway's DataSigner, changes.
 */
public interface DataSignerWatcher {

    void dataSignerUpdated(DataSigner signer);
}
