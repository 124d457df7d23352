/*
 * Builds a DataSigner from the private key stored under a fixed alias in the keystore that the
 * given KeyStoreFactory loads, and tests it by signing a fixed string before returning it. Null
 * inputs, a missing or non-private key entry, key retrieval errors and a failed test signature are
 * logged as warnings and return null. Only loading the keystore itself can throw
 * XMLConfigurationException.
 */
package common;

import config.xml.XMLConfigurationException;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataSignerFactory {

    private static final Logger LOG = Logger.getLogger(DataSignerFactory.class.getName());

    public static final String GATEWAY_ALIAS = "OSGD_GATEWAY";

    private static final String TEST_DATA = "Test data to verify signing";

    public static DataSigner createDataSigner(KeyStoreFactory keyStoreFactory, String signatureAlgorithm)
            throws XMLConfigurationException {

        if (keyStoreFactory == null) {
            LOG.warning("Cannot create DataSigner with null KeyStoreFactory");
            return null;
        }

        if (signatureAlgorithm == null) {
            LOG.warning("No signature algorithm available for DataSigner");
            return null;
        }

        // Loading comes first because getKeyStorePass is only filled in by initializeKeyStore, so
        // the password used below is the one that opened this keystore.
        KeyStore keystore = keyStoreFactory.initializeKeyStore();

        try {
            if (keystore.isKeyEntry(GATEWAY_ALIAS)) {
                try {
                    Key key = keystore.getKey(GATEWAY_ALIAS, keyStoreFactory.getKeyStorePass());
                    if (key instanceof PrivateKey) {
                        LOG.log(Level.FINE, "Creating DataSigner for {0} {1}",
                                new Object[]{ GATEWAY_ALIAS, signatureAlgorithm });

                        DataSigner dataSigner = new DataSigner((PrivateKey) key, signatureAlgorithm);

                        /*
                         * Validate the created dataSigner.
                         */
                        try {
                            // A trial signature detects an algorithm name the provider doesn't
                            // know or one that doesn't fit the key, because DataSigner only
                            // creates its Signature when sign is called.
                            dataSigner.sign(TEST_DATA.getBytes());
                        } catch (SignatureException ex) {
                            LOG.log(Level.WARNING,"Unable to sign data", ex);
                            return null;
                        }

                        return dataSigner;
                    } else {
                        LOG.log(Level.WARNING, "{0} host key entry is not a private key", GATEWAY_ALIAS);
                        return null;
                    }
                } catch (NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                    // Falls through to the final warning and the null return below.
                    LOG.log(Level.WARNING, "Failed to get key entry for {0} : {1}", new Object[]{GATEWAY_ALIAS, ex});
                }
            } else {
                LOG.warning("Hostname alias does not represent key entry");
                return null;
            }
        } catch (KeyStoreException kse) {
            LOG.log(Level.WARNING, "Unable to get private key from keystore {0}", keystore);
            LOG.log(Level.WARNING, "KeyStoreException caught", kse);
        }
        LOG.log(Level.WARNING, "Unable to create a DataSigner using {0}", keyStoreFactory.getKeyStoreFile());
        return null;
    }
}
