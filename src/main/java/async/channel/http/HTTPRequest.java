package async.channel.http;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the header lines of an HTTP request.
 */
public class HTTPRequest {

    private static final Logger LOG = Logger.getLogger(HTTPRequest.class.getName());

    /**
     * Zero or less turns off the byte-count rejection of data without a request line.
     */
    private int minRequestLineBytes;

    protected HashMap<String, String> httpHeaders;

    private static final Charset CHARSET = StandardCharsets.US_ASCII;

    /**
     * Lazy, so it stops at the first blank line; DOTALL lets it span lines.
     */
    static final Pattern HTTP_HEADERS = Pattern.compile(".*?\r\n\r\n", Pattern.DOTALL);

    public HTTPRequest(int minLineBytes) {
        minRequestLineBytes = minLineBytes;

        LOG.log(Level.FINEST, "minRequestLineBytes: {0}", Integer.toString(minRequestLineBytes));
    }

    public HashMap<String, String> getHeaders() {
        return this.httpHeaders;
    }

    public String getHeaderValue(String header) {
        if (this.httpHeaders == null) {
            return null;
        }
        // Keys are stored lowercased, so lookup ignores case. The map stays null until a parse
        // reaches the end of the headers.
        return this.httpHeaders.get(header.toLowerCase());
    }

    /**
     * Parse the buffer contents as an HTTP request.
     *
     * @param buffer the bytes of the current partial or entire the request.
     *
     * @throws java.nio.BufferUnderflowException if this doesn't contain entire
     * request is a valid HTTP request string and there is room left in the
     * buffer to read more bytes.
     * @throws HTTPProtocolException if this doesn't hold a valid
     * HTTP request string or the header filled the buffer.
     */
    public void parseHTTPHeaders(ByteBuffer buffer) throws BufferUnderflowException, HTTPProtocolException {
        CharBuffer cb = CHARSET.decode(buffer);
        String req = cb.toString();
        LOG.log(Level.FINEST, "parsing HTTP header:\n---{0}---", req);
        // The whole text is split, not only the first line, so fields[2] is the version only when
        // the request line uses single spaces.
        String[] fields = req.split("\\s");
        if (fields.length >= 3 && fields[2].matches("HTTP/\\d\\.\\d")) {
            LOG.log(Level.FINEST, "Found the HTTP request header");
            Matcher headerMatcher = HTTP_HEADERS.matcher(req);
            if (headerMatcher.find()) {
                LOG.log(Level.FINEST, "Matched to the end of the http headers");
                this.httpHeaders = new HashMap<>();
                // first line is the HTTP request line, followed by additional header lines

                String[] headers = headerMatcher.group().split("\r\n");
                try {
                    for (String header : Arrays.asList(headers).subList(1, headers.length)) {
                        LOG.log(Level.FINEST, "HTTP Header: {0}", header);
                        // Limit 2 keeps colons in the value, so "Host: a:80" stores host as a:80.
                        // A later header with the same name replaces an earlier one.
                        String[] headerFields = header.split(":", 2);
                        if (headerFields.length == 1) {
                            LOG.log(Level.FINEST, "Header key: {0}", headerFields[0]);
                            this.httpHeaders.put(headerFields[0].toLowerCase(), "");
                        } else if (headerFields.length == 2) {
                            LOG.log(Level.FINEST, "Header key: {0}", headerFields[0]);
                            LOG.log(Level.FINEST, "Header value: {0}", headerFields[1]);
                            this.httpHeaders.put(headerFields[0].toLowerCase(), headerFields[1].trim());
                        }
                    }
                    // Leaves the position at the first body byte. US-ASCII gives one char per
                    // byte, so the match end counts bytes from the position the buffer had on
                    // entry.
                    buffer.position(headerMatcher.end());
                } catch (IndexOutOfBoundsException ex) {
                }
                return;
            } else {
                LOG.log(Level.FINEST, "Failed to match end of headers");
            }
        } else {
            // With no request line yet, give up once more than minRequestLineBytes bytes are
            // buffered. Also give up when four or more fields or a line break show the first line
            // is complete and wrong. Three fields may still be a partial line such as "GET / HT".
            if (this.minRequestLineBytes > 0 && buffer.limit() > this.minRequestLineBytes) {
                LOG.finest("no HTTP header found: no match after min # bytes");
                throw new HTTPProtocolException("no HTTP header found: no match after min # bytes");
            } else if (fields.length > 3
                    || req.contains("\n")) {
                LOG.finest("no HTTP version header found: failed request line match");
                throw new HTTPProtocolException("no HTTP version header found: failed request line match");
            }
        }
        // Decoding left the position at the limit, so a position below capacity means there is
        // room to read more.
        if (buffer.position() < buffer.capacity()) {
            throw new BufferUnderflowException();
        } else {
            LOG.log(Level.WARNING, "HTTP request header exceeded max size of {0} bytes",
                    buffer.capacity());
            throw new HTTPProtocolException("HTTP request header exceeded max size of "
                    + buffer.capacity() + " bytes");
        }
    }

    /**
     * Sets the postion to immediately after this HTTP request header
     *
     * @param buffer the bytes of the current partial or entire the request.
     *
     * @throws java.nio.BufferUnderflowException if this doesn't contain entire
     * request is a valid HTTP request string and there is room left in the
     * buffer to read more bytes.
     */
    public static void positionAfterRequest(ByteBuffer buffer) throws BufferUnderflowException, HTTPProtocolException {
        // On success the position moves to just after the first blank line; otherwise decoding
        // leaves it at the limit.
        CharBuffer cb = CHARSET.decode(buffer);
        String req = cb.toString();
        Matcher requestMatcher = HTTP_HEADERS.matcher(req);
        if (requestMatcher.find()) {
            buffer.position(requestMatcher.end());
            return;
        }
        if (buffer.position() < buffer.capacity()) {
            throw new BufferUnderflowException();
        } else {
            LOG.log(Level.WARNING, "HTTP request header exceeded max size of {0} bytes",
                    buffer.capacity());
            throw new HTTPProtocolException("HTTP request header exceeded max size of "
                    + buffer.capacity() + " bytes");
        }
    }

}
