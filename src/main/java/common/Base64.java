/*
 * Encodes bytes as standard Base64 text using java.util.Base64's basic encoder.
 */
package common;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

}
