/*
 * Decorates another SignedDataEncoder: its string output is turned into UTF-8 bytes and then
 * URL-safe Base64, which uses - and _ instead of + and / and keeps = padding, so the result can
 * sit in a header or URL.
 */
package async.channel.http.injector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class Base64SignedDataEncoder implements SignedDataEncoder {

    private final SignedDataEncoder dataEncoder;

    public Base64SignedDataEncoder(SignedDataEncoder dataEncoder){
        this.dataEncoder = dataEncoder;
    }

    @Override
    public String encode(Map<String, String> signedData) {
        String data = dataEncoder.encode(signedData);

        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);

        // Every three input bytes become four characters, and a short last group is padded with =
        // because getUrlEncoder does not omit padding.
        return Base64.getUrlEncoder().encodeToString(bytes);
    }
}
