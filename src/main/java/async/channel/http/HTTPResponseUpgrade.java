/*
 * Builds an HTTP 101 Switching Protocols response as bytes: the status line, Upgrade and
 * Connection headers, any extra headers from the constructor's map, and a closing blank line. Each
 * getBuffer call builds a new string and wraps its ASCII bytes in a new buffer.
 */
package async.channel.http;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds an HTTP 101 Switching Protocols response.
 *
 *
 */
public class HTTPResponseUpgrade {

  private static final Logger LOG = Logger.getLogger(HTTPResponseUpgrade.class
          .getName());
  private String protocol;
  private HashMap<String, String> httpHeaders;
  public static final String EOL = "\r\n";
  public static final String HEADER_SEPARATOR = ": ";
  public static final String HEADER = "HTTP/1.1 101 Switching Protocols" + EOL;
  public static final String UPGRADE_NAME = "Upgrade";
  public static final String CONNECTION_NAME = "Connection";
  public static final String CONNECTION_VALUE = "Upgrade";
  public static final String CHAR_SET = "ASCII";
  
  /**
   * The map is stored by reference, so later changes the caller makes to it show up in the next
   * getBuffer call.
   */
  public HTTPResponseUpgrade (String protocol, 
          HashMap<String,String>httpHeaders) {
    this.protocol = protocol;
    this.httpHeaders = httpHeaders;
  }
  
  public HashMap<String, String> getHeaders() {
    return this.httpHeaders;
  }
  
  private final Charset charset = Charset.forName(CHAR_SET);
  
  private void addHeader(final StringBuilder builder, final String name, final String value) {
    builder.append(name);
    builder.append(HEADER_SEPARATOR);
    builder.append(value);
    builder.append(EOL);
  }
  
  public ByteBuffer getBuffer() {
    final StringBuilder responseBuilder = new StringBuilder(HEADER);
    addHeader(responseBuilder, UPGRADE_NAME, protocol);
    addHeader(responseBuilder, CONNECTION_NAME, CONNECTION_VALUE);
    if (httpHeaders != null) {
      // Extra headers follow HashMap iteration order, and a key named Upgrade or Connection adds a
      // second line rather than replacing the fixed one.
      for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
        addHeader(responseBuilder, header.getKey(),header.getValue());
      }
    }
    // This closing EOL forms the blank line that ends the header block, giving "Connection:
    // Upgrade\r\n\r\n" when no extra headers are set.
    responseBuilder.append(EOL);
    LOG.log(Level.FINEST, "Response Buffer: {0}", responseBuilder.toString());
    return ByteBuffer.wrap(responseBuilder.toString().getBytes(charset));
  }
}
