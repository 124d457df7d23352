/*
 * Builds TLSv1.2 SSL contexts whose key and trust managers both come from one keystore loaded
 * through a KeyStoreFactory. It also filters protocol lists to drop SSLv2, SSLv2Hello, SSLv3,
 * TLSv1 and TLSv1.1. Two system properties, read once when the class loads, can let some of these
 * back in: a regular expression of protocols to keep, and a flag allowing SSLv2Hello. Any failure
 * while building a context becomes an XMLConfigurationException tied to the keystore element.
 */
package common;

import config.xml.XMLConfigurationException;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

public class SSLContextFactory {
    private static final Logger LOG = Logger.getLogger(SSLContextFactory.class.getName());
    // used to force insecure protocols (test only, do not use in production)
    public static final String PROP_FORCE_TLS_PROTOCOLS = "oracle.sgd.testonly.forceinsecuretls";
    public static final String PROP_SSL_ALLOWV2HELLO = "oracle.sgd.security.ssl.compat.allowv2clienthello";

    private static Pattern FORCED_PROTOCOLS_REGEX = null;
    private static final Boolean SSL_PROTOCOL_ALLOWV2HELLO;

    private static final String PROTOCOL_SSLV2 = "sslv2";
    private static final String PROTOCOL_SSLV2_HELLO = "sslv2hello";
    private static final String PROTOCOL_SSLV3 = "sslv3";
    private static final String PROTOCOL_TLSV10 = "tlsv1";
    private static final String PROTOCOL_TLSV11 = "tlsv1.1";

    private final Element keyStore;
    private final KeyStoreFactory ksFactory;

    public enum ContextLevel { LOCAL, GLOBAL }

    public SSLContextFactory(KeyStoreFactory keyStoreFactory, Element keyStore) {
        this.keyStore = keyStore;
        this.ksFactory = keyStoreFactory;
    }

    static {
        // Boolean.getBoolean is true only when the property equals "true" ignoring case; it is
        // read once, so later property changes have no effect.
        SSL_PROTOCOL_ALLOWV2HELLO = Boolean.getBoolean(PROP_SSL_ALLOWV2HELLO);
        String forcedProtocols = System.getProperty(PROP_FORCE_TLS_PROTOCOLS);
        if (forcedProtocols != null) {
            // test-only feature, do not use in production
            try {
                // An invalid pattern leaves the regex null, so no protocol is forced back in.
                FORCED_PROTOCOLS_REGEX = Pattern.compile(forcedProtocols);
            } catch (PatternSyntaxException pse) {
                LOG.log(Level.WARNING, "Ignoring invalid forceinsecuretls {0}", forcedProtocols);
            }
        }
    }

    // must stay sorted, it is searched with Arrays.binarySearch
    private static final String[] BAD_TLS_PROTOCOLS =
            new String[] {
                    PROTOCOL_SSLV2,
                    PROTOCOL_SSLV2_HELLO,
                    PROTOCOL_SSLV3,
                    PROTOCOL_TLSV10,
                    PROTOCOL_TLSV11
            };

    public static String[] removeBadProtocols(String[] availableProtocols) {
        List<String> protsToEnable = new ArrayList<String>();
        for (String availProt : availableProtocols) {
            // binarySearch needs BAD_TLS_PROTOCOLS sorted, and lowercasing matches its entries.
            // For example, "TLSv1.3" gives a negative index and is kept, while "TLSv1.1" is found
            // and dropped unless a rule below allows it. Input order is preserved.
            if (Arrays.binarySearch(BAD_TLS_PROTOCOLS, availProt.toLowerCase()) < 0) {
                protsToEnable.add(availProt);
            }
            else if (FORCED_PROTOCOLS_REGEX != null &&
                    FORCED_PROTOCOLS_REGEX.matcher(availProt).matches()) {
                // The forced regex sees the name in its original case and must match all of it, so
                // the pattern "TLSv1" keeps "TLSv1" but not "TLSv1.1".
                protsToEnable.add(availProt);
            }
            else if (availProt.equalsIgnoreCase(PROTOCOL_SSLV2_HELLO) && SSL_PROTOCOL_ALLOWV2HELLO) {
                protsToEnable.add(availProt);
            }
        }
        return protsToEnable.toArray(new String[protsToEnable.size()]);
    }

    public SSLContext initializeSSLContext(ContextLevel contextLevel) throws XMLConfigurationException {

        try {
            if (contextLevel == ContextLevel.LOCAL) {
                LOG.fine("Initializing local SSL context");
            } else if (contextLevel == ContextLevel.GLOBAL) {
                LOG.fine("Initializing global SSL context");
            }

            // Loading first also fills in the password the key manager needs below.
            KeyStore keystore = ksFactory.initializeKeyStore();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(keystore);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // The key manager reads private key entries with this single keystore password.
            kmf.init(keystore, ksFactory.getKeyStorePass());

            // Protocol is fixed at TLSv1.2 for both levels; contextLevel only changes the log
            // message.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // A null SecureRandom lets the platform choose its default source.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext;
        }
        catch (Exception ex) {
            // Checked and runtime failures alike, including keystore errors, are rewrapped with
            // the original message and stack trace.
            XMLConfigurationException xce = new XMLConfigurationException(ex.getMessage(), keyStore);
            xce.setStackTrace(ex.getStackTrace());
            throw xce;
        }
    }

}
