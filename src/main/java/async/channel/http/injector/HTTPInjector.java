/*
 * Rewrites a raw HTTP header block held as a string by adding either signed or plain headers, with
 * every edit going through HTTPParser. The constructor resolves an encoder from SignedDataEncoders
 * once, falling back to the default encoding name. injectSignedData strips the four signed-data
 * headers, adds a timestamp to the caller's map, encodes that map, and signs its UTF-8 bytes with
 * the DataSigner. It then adds the URL-safe Base64 signature, the encoded data, the algorithm and
 * the encoding name back as headers. injectPlainData replaces the headers named by the map's keys
 * with the map's values.
 */
package async.channel.http.injector;

import async.channel.http.HTTPParser;

import common.DataSigner;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that can inject signed and unsigned data into an HTTP request and
 * generates relevant headers.
 */
public class HTTPInjector {

    private static final Logger LOG
            = Logger.getLogger(HTTPInjector.class.getName());

    /**
     * Key put into every signed map. Its value is the current epoch milliseconds, so two signings
     * of the same data give different payloads.
     */
    private static final String TIMESTAMP
            = "timestamp";
    /**
     * These four names are removed and then written again by injectSignedData.
     */
    private static final String SIGNED_DATA_HEADER
            = "OSGD-Signed-Data";
    private static final String ENCODING_HEADER
            = "OSGD-Signed-Data-Encoding";
    private static final String SIGNATURE_HEADER
            = "OSGD-Data-Signature";
    private static final String ALGORITHM_HEADER
            = "OSGD-Signature-Algorithm";

    /**
     * May be null. isSigningEnabled then reports false and injectSignedData throws.
     */
    private final DataSigner dataSigner;
    private final String dataEncoding;
    private final SignedDataEncoder dataEncoder;

    /**
     * A null encoding becomes DEFAULT_ENCODING. An unknown name makes getByEncoding throw
     * SignedDataException, so no injector is built around an unknown encoding.
     */
    public HTTPInjector(DataSigner signer, String dataEncoding)
            throws SignedDataException {
        this.dataSigner = signer;
        this.dataEncoding = dataEncoding != null
                ? dataEncoding : SignedDataEncoders.DEFAULT_ENCODING;
        this.dataEncoder = SignedDataEncoders.getByEncoding(this.dataEncoding);
    }

    /**
     * The signer's algorithm is required as well as the signer, because its name is written into a
     * header. Each missing case logs a warning and returns false.
     */
    public boolean isSigningEnabled() {

        if (dataSigner == null) {
            LOG.log(Level.WARNING,
                    "DataSigner is not available. Unable to inject data");
            return false;
        }
        if (dataSigner.getAlgorithm() == null) {
            LOG.log(Level.WARNING,
                    "Signature algorithm is not available."
                    + "Unable to inject data");
            return false;
        }
        return true;
    }

    public String injectSignedData(
            String httpHeaders,
            Map<String, String> signedDataToInject)
            throws SignatureException {

        // Checked before any work, so a failed call leaves both the headers string and the
        // caller's map untouched.
        if (!this.isSigningEnabled()) {
            throw new SignatureException(
                    "Cannot sign data because signing is not enabled");
        }
        // if headers exist - remove them
        String modified = HTTPParser.removeHeaders(
                httpHeaders,
                new String[]{
                    SIGNED_DATA_HEADER,
                    SIGNATURE_HEADER,
                    ALGORITHM_HEADER,
                    ENCODING_HEADER
                });

        // add timestamp
        signedDataToInject.put(TIMESTAMP, Long.toString(System.currentTimeMillis()));

        // encode data
        String dataToBeSigned = this.dataEncoder.encode(signedDataToInject);

        // get signature
        byte[] signature = this.dataSigner.sign(dataToBeSigned.getBytes(StandardCharsets.UTF_8));

        // encode signature
        String signatureStr = Base64.getUrlEncoder().encodeToString(signature);

        // The signature and the encoded payload are logged only at FINE level.
        LOG.log(Level.FINE,
                "Injecting signed data signature={0} data={1}",
                new Object[]{signatureStr, dataToBeSigned});

        // add signed data headers
        modified = HTTPParser.addHeader(modified, SIGNATURE_HEADER, signatureStr);
        // Each addHeader result becomes the input of the next call. The signature goes in first,
        // then the data it covers, then the metadata needed to verify it.
        modified = HTTPParser.addHeader(modified, SIGNED_DATA_HEADER, dataToBeSigned);
        modified = HTTPParser.addHeader(modified, ALGORITHM_HEADER, this.dataSigner.getAlgorithm());
        // Writes the resolved encoding name, with the default already applied, so a reader knows
        // how to decode the signed-data header.
        modified = HTTPParser.addHeader(modified, ENCODING_HEADER, dataEncoding);

        return modified;
    }

    /**
     * This method injects unsigned data into a list of HTTPHeaders
     *
     * @param httpHeaders the list of headers to inject into
     * @param plainDataToInject the data to be added as unsigned
     * @return the modified headers
     */
    public String injectPlainData(
            String httpHeaders,
            Map<String, String> plainDataToInject) {
        // remove existing headers
        String modified = HTTPParser.removeHeaders(
                httpHeaders,
                plainDataToInject.keySet().toArray(
                        new String[plainDataToInject.size()]));
        // add these headers
        for (Map.Entry<String, String> entry : plainDataToInject.entrySet()) {
            LOG.log(Level.FINE,
                    "Injecting plain data {0} = {1}",
                    new Object[]{entry.getKey(), entry.getValue()});

            // Headers are added in the map's iteration order. Each call builds on the string
            // returned by the previous one.
            modified = HTTPParser.addHeader(modified, entry.getKey(), entry.getValue());
        }

        return modified;
    }

}
