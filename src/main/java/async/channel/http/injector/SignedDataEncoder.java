package async.channel.http.injector;

import java.util.Map;

/**
 * The returned string is signed as UTF-8 bytes and sent unchanged as a header value.
 */
@FunctionalInterface
public interface SignedDataEncoder {

    /**
     * This method encodes data according to a method. The data is a map of
     * strings to strings
     *
     * @param data the data to encode
     * @return the encoded version
     */
    public String encode(Map<String, String> data);

}
