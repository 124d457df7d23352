package async.channel.http.injector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Encodes the signed data as URL-encoded name=value pairs joined by '&amp;',
 * in key order, so that it fits on one header line and reads back
 * unambiguously.
 */
public class TextSignedDataEncoder implements SignedDataEncoder {

    @Override
    public String encode(Map<String, String> data) {
        StringJoiner joiner = new StringJoiner("&");
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            joiner.add(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return joiner.toString();
    }

}
