package async.channel.http;

import async.channel.websocket.Websocket;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains index references to substrings of an HTTP request string.
 *
 */
public class HTTPParser {

  /**
   * HTTP line break symbol
   */
  public static final String LINE_BREAK = "\r\n";
  /**
   * HTTP request block end symbol
   */
  public static final String BLOCK_END = LINE_BREAK + LINE_BREAK;

  public static final String COLON = ":";
  public static final String SEMICOLON = ";";
  public static final String ANY_CHARS = ".*";
  public static final String SPACE = " ";
  private static final Logger LOG = Logger.getLogger(HTTPParser.class
          .getName());
  /**
   * Needs a line break before the header name, so callers pass the header block starting at the
   * request line's line break. The leading greedy .* makes the last Content-Length line win, and
   * the value is trimmed of surrounding whitespace.
   */
  private static final Pattern GET_CONTENT_LENGTH_PATTERN
          = Pattern.compile(".*" + LINE_BREAK + "Content-Length:\\s*(?<len>.+?)\\s*"
                  + LINE_BREAK + ".*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  private static final String CONTENT_LENGTH_GROUP = "len";

  private final Charset charSet;
  private String requestString;

  private boolean isHTTP = false;
  private boolean isWebsocketUpgrade = false;
  private int requestStartIndex = -1;
  private int headerStartIndex = -1;
  private int headerEndIndex = -1;
  private int bodyStartIndex = -1;
  private int requestEndIndex = -1;
  private int contentLength = -1;
  private int remainingBodyBytes = 0;

  /**
   * Create an HTTP parser instance for the specified charset.
   *
   * @param charSet the character set used for the request string.
   */
  public HTTPParser(Charset charSet) {
    this.charSet = charSet;
  }

  /**
   * Parse the buffer contents as an HTTP request.
   *
   * @param buffer the bytes of the current partial or entire the request.
   * @throws java.nio.BufferUnderflowException if this doesn't contain entire
   * request is a valid HTTP request string and there is room left in the buffer
   * to read more bytes.
   * @throws java.nio.BufferOverflowException if this doesn't hold a valid HTTP
   * request string and filled the buffer.
   */
  public void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException, BufferOverflowException {
    // Decoding consumes the buffer and moves its position to its limit. The full-buffer check
    // below relies on this.
    CharBuffer cb = charSet.decode(buffer);
    requestString = cb.toString();
    String[] lines = requestString.split(LINE_BREAK);
    // Splitting on single whitespace characters turns "GET / HTTP/1.1" into three fields. A
    // doubled space adds an empty field, so the count check fails.
    String[] fields = lines[0].split("\\s");
    // Only a one-digit major and minor version is accepted, such as HTTP/1.1.
    if (fields.length == 3 && fields[2].matches("HTTP/\\d\\.\\d")) {
      Matcher upgradeMatch = Websocket.UPGRADE_HEADER_RE.matcher(requestString);
      // An upgrade request returns before any index is set and without setting isHTTP.
      if (upgradeMatch.matches()) {
        isWebsocketUpgrade = true;
        return;
      } else if (requestString.contains(BLOCK_END)) {
        // For "GET / HTTP/1.1\r\nHost: a\r\n\r\n" the headers start at 16 and end at 27, the
        // string's length, so the body start is 27.
        requestStartIndex = 0;
        headerStartIndex = requestString.indexOf(LINE_BREAK) + 2; // skip the request line's \r\n
        headerEndIndex = requestString.indexOf(BLOCK_END) + 4; // first index after the blank line
        bodyStartIndex = headerEndIndex;
        // include the preceding line break so the first header line can match
        contentLength = getContentLengthValue(
                requestString.substring(headerStartIndex - LINE_BREAK.length(), headerEndIndex));
        // The indexes stay set here, but isHTTP is not set to true.
        if (contentLength < 0) {
          LOG.log(Level.FINER, "Invalid content-length in HTTP request {0}", requestString);
          return;
        }
        // With body start 27, Content-Length 10 and 30 characters received, 7 bytes remain and the
        // end index is left unset.
        if ((bodyStartIndex + contentLength) <= requestString.length()) {
          requestEndIndex = bodyStartIndex + contentLength;
        } else {
          remainingBodyBytes = (bodyStartIndex + contentLength) - requestString.length();
        }

        // The three request line fields fill the {0} {1} {2} placeholders.
        LOG.log(Level.FINER, "HTTP request: {0} {1} {2}", fields);
        isHTTP = true;
        return;
      }
    } else if (fields.length >= 3
            || requestString.contains("\n")) {
      LOG.finest("no HTTP request found: failed request line match");
      isHTTP = false;
      return;
    }
    // Reached with an incomplete request line, or with a request line but no blank line yet. Room
    // left in the buffer tells the caller to read more; a full buffer means the header can never
    // fit.
    if (buffer.position() < buffer.capacity()) {
      throw new BufferUnderflowException();
    } else {
      LOG.log(Level.WARNING, "HTTP request header exceeded max size of {0} bytes",
              buffer.capacity());
      throw new BufferOverflowException();
    }
  }

  /**
   * Is this an HTTP request?
   *
   * @return true if the data is a valid HTTP request.
   */
  public boolean isHTTP() {
    return this.isHTTP;
  }

  /**
   * Is this an upgrade to the Websocket protocol?
   *
   * @return true the request is a websocket upgrade request.
   */
  public boolean isWebsocketUpgrade() {
    return this.isWebsocketUpgrade;
  }

  /**
   * Get the full HTTP request string.
   *
   * @return a string representation of the complete or partial HTTP request.
   */
  public String getRequestString() {
    return requestString;
  }

  /**
   * Get the starting index of this request string
   *
   * @return the starting index of the request string of -1 if not applicable
   * (either not an HTTP request or no block end was found).
   */
  public int getRequestStartIndex() {
    return requestStartIndex;
  }

  /**
   * Get the header start index
   *
   * @return the index of the first character after the first line break, or -1
   * if not applicable (either not an HTTP request or no block end found)
   */
  public int getHeaderStartIndex() {
    return headerStartIndex;
  }

  /**
   * Get the header end index
   *
   * @return the index of the first character after the header block end \r\n\r\n, or -1
   * if no block end was found
   */
  public int getHeaderEndIndex() {
    return headerEndIndex;
  }

  /**
   * Get the starting index of the HTTP request body.
   *
   * @return the index of the starting character of the HTTP body if the header block end
   * was found. Otherwise, returns -1.
   */
  public int getBodyStartIndex() {
    return bodyStartIndex;
  }

  /**
   * Get the end index of the HTTP request.
   *
   * @return the character index of one character past the end of the entire HTTP body if
   * sufficient bytes have been received to hold the whole body. Otherwise,
   * returns -1.
   */
  public int getRequestEndIndex() {
    return requestEndIndex;
  }

  /**
   * Get the number of body bytes still expected for this request, if known.
   *
   * @return the number of body bytes not yet received, or 0 if none or not known.
   */
  public int getRemainingBodyBytes() {
    return remainingBodyBytes;
  }

  /**
   * Get the content length for this request string, if known.
   *
   * @return the content length, or -1 if not known.
   */
  public int getContentLength() {
    return contentLength;
  }

  /**
   * Get the value in the content-length header.
   *
   * @param requestString the HTTP request
   * @return the value for the "Content-Length" header in the request string, zero if no such header appears,
   * or -1 if the request string is null or the value is not a number.
   */
  public static int getContentLengthValue(String requestString) {
    if (requestString == null) {
      return -1;
    }
    // Zero means no Content-Length line matched. Negative numbers parse and are returned as they
    // are, while text or values beyond int range give -1.
    Matcher matcher = GET_CONTENT_LENGTH_PATTERN.matcher(requestString);
    if (matcher.matches()) {
      String contentLengthValue = matcher.group(CONTENT_LENGTH_GROUP);
      try {
        return Integer.parseInt(contentLengthValue);
      } catch (NumberFormatException nfe) {
        LOG.log(Level.FINE, "Invalid content-length {0}", contentLengthValue);
        return -1;
      }
    }
    return 0;
  }

  /**
   * Add a header and return the header to be appended to the sendBuffer.
   *
   * @param headers The header string to modify
   * @param headerName The header's name
   * @param headerValue The header's value
   * @return the headers with a single header added before the two sequential \r\n characters
   */
  public static String addHeader(String headers, String headerName, String headerValue) {
    StringBuilder newHeader = new StringBuilder(LINE_BREAK);
    newHeader.append(headerName);
    newHeader.append(COLON);
    newHeader.append(SPACE);
    newHeader.append(headerValue);
    newHeader.append(LINE_BREAK);
    newHeader.append(LINE_BREAK);
    // Every \r\n\r\n is replaced, so "A: 1\r\n\r\n" with X and y becomes "A: 1\r\nX: y\r\n\r\n".
    // Text without a blank line is returned unchanged.
    return headers.replace(LINE_BREAK + LINE_BREAK, newHeader.toString());
  }

  /**
   * Remove the specified headers, one line per header, from the specified list of headers.
   * @param headers the headers to be modified
   * @param headerNames the names of the headers to remove
   * @return the modified headers, with each requested header removed
   */
  public static String removeHeaders(String headers, String[] headerNames) {
    for (String headerName : headerNames) {
      // The name is used as regex text and matched in any case. It must follow a \n, so the first
      // line never matches, and must be directly followed by the colon. The .* stops at the \r,
      // and every matching line is removed along with its \r\n.
      String regex = "(?i)(?<=\n)" + headerName + COLON + ANY_CHARS + LINE_BREAK;
      headers = headers.replaceAll(regex, "");
    }
    return headers;
  }

}
