package common.revocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decoder for CRL Distribution Point extension values. This decoder can only
 * handle the first distribution point provided in the list of distribution
 * points. Currently only URL GeneralNames are supported by this decoder.
 */
public class CRLDistributionPointsExtensionDecoder {

    private static final int TYPE_OCTET_STRING = 4;
    private static final int TYPE_SEQUENCE = 0x30;
    private static final int TYPE_CONTEXT_SPECIFIC = 0xA0;

    /**
     * Context tag [6], the uniformResourceIdentifier choice of GeneralName.
     */
    private static final int TYPE_GENERAL_NAME = 0x86;

    /**
     * Only tags handled in handleDistPoint are used to parse the distribution point.
     */
    private static final int TYPE_CRLISSUER = 0;
    private static final int TYPE_REASONS = 0x81;

    /**
     * Get the first URL from the CRL Distribution Points.
     *
     * @param data the data for the extension value from the certificate
     * @return the URL of the first distribution point or null if no URL could
     * be found
     * @throws IOException if the data contains invalid data
     */
    public static String getDistributionPointURL(byte[] data) throws IOException {
        // getExtensionValue keeps the outer OCTET STRING wrapper, so that is unwrapped before the
        // CRLDistributionPoints sequence.
        ByteArrayInputStream bis = new ByteArrayInputStream(data);

        int octetLength = getTagLength(bis, TYPE_OCTET_STRING);
        // Rejects a declared length shorter than the remaining bytes; a longer one is not caught
        // here.
        if (octetLength < bis.available()) {
            throw new IllegalArgumentException("Unexpected data available");
        }

        // Now the sequence tag, this data contains all of the distribution points
        // which are encoded as sequences themselves.
        int crlDistribPointsLength = getTagLength(bis, TYPE_SEQUENCE);
        if (crlDistribPointsLength < bis.available()) {
            throw new IllegalArgumentException("Unexpected data after CRL distribution points");
        }

        // Read that sequence, and process the point.
        int distribPointLength = getTagLength(bis, TYPE_SEQUENCE);
        // Only the first DistributionPoint is read; any later ones in the sequence are ignored.
        byte[] distPoint = new byte[distribPointLength];
        int read = bis.read(distPoint);
        // read returns fewer bytes, or -1, when the data ends early.
        if (read != distribPointLength) {
            throw new IllegalArgumentException("Insufficent data for distribution point");
        }

        return handleDistPoint(distPoint);
    }

    private static int getTagLength(ByteArrayInputStream bis, int expectedType) throws IOException {
        int tag = bis.read();
        if (tag != expectedType) {
            throw new IllegalArgumentException("Unexpected tag type: " + tag);
        }
        return getLength(bis);
    }

    /**
     * Scans the fields of one DistributionPoint and returns the first URI inside a fullName, or
     * null if there is none.
     */
    private static String handleDistPoint(byte[] point) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(point);

        while (bis.available() > 0) {
            int tag = bis.read();
            switch (tag) {
                case TYPE_REASONS:
                    // The reasons is another sequence we don't care about
                    int reasonsLength = getLength(bis);
                    // Skips the reasons bit string by its length.
                    bis.skip(reasonsLength);
                    break;
                case TYPE_CONTEXT_SPECIFIC:
                    // This is the HTTP URL in the distribution point
                    int innerLength = getLength(bis);
                    if (bis.available() < innerLength) {
                        throw new IllegalArgumentException("Invalid distribution point");
                    }

                    // This is another sequence - we'll probably be wrong but we'll just assume
                    // that the only entry in the single DistributionPointName is an instance of the
                    // GeneralNames type - FullName within the CRL Distribution Point specification.
                    int innerTag = bis.read();
                    // The outer [0] is the distributionPoint field and this inner [0] is its
                    // fullName choice; anything else is passed over.
                    if (innerTag == TYPE_CONTEXT_SPECIFIC) {
                        // Look for the URI type
                        innerLength = getLength(bis);
                        if (bis.available() < innerLength) {
                            throw new IllegalArgumentException("Invalid full name in distribution point");
                        }

                        innerTag = bis.read();
                        if (innerTag == TYPE_GENERAL_NAME) {
                            innerLength = getLength(bis);
                            byte[] url = new byte[innerLength];
                            bis.read(url);
                            // A URI GeneralName is an IA5String, so its ASCII bytes decode
                            // unchanged as UTF-8.
                            return new String(url, "UTF-8");
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * DER length: a first byte up to 0x7F is the length itself; above that, its low 7 bits count
     * the big-endian length bytes that follow. Example: 0x82 0x01 0x2C gives 0x012C = 300. At end
     * of data this returns -1.
     */
    protected static int getLength(ByteArrayInputStream bis) throws IOException {
        int length = bis.read();

        if (length > 0x7F) {
            int bytesRequired = length & 0x7F;
            byte lengthBytes[] = new byte[bytesRequired];
            bis.read(lengthBytes);
            length = 0;
            for (int i = 0; i < bytesRequired; i++) {
                length += (lengthBytes[i] & 0xFF) << (8 * (bytesRequired - i - 1));
            }
        }

        return length;
    }

}
