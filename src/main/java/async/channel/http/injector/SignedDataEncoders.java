/*
 * Maps an encoding name to a SignedDataEncoder. text/plain gives the text encoder,
 * application/base64 gives a Base64 encoder wrapped around the text encoder, and any other name
 * throws SignedDataException.
 */
package async.channel.http.injector;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SignedDataEncoders {

    private static final Logger LOG
            = Logger.getLogger(SignedDataEncoders.class.getName());

    public static final String ENCODING_PLAINTEXT = "text/plain";

    public static final String ENCODING_BASE64 = "application/base64";

    public static final String DEFAULT_ENCODING = ENCODING_BASE64;

    public static SignedDataEncoder getByEncoding(String encoding)
            throws SignedDataException {
        LOG.log(Level.FINEST, "Getting data encoder for {0}", encoding);
        // A null name would throw from this string switch, which is why HTTPInjector substitutes
        // the default first.
        switch (encoding) {
            case ENCODING_PLAINTEXT:
                return new TextSignedDataEncoder();
            case ENCODING_BASE64:
                return new Base64SignedDataEncoder(new TextSignedDataEncoder());
            default:
                throw new SignedDataException("Unknown encoding " + encoding);
        }
    }

}
