/*
 * Encodes and decodes the router handshake: a request header made of a magic value and a token
 * length, then the token bytes, then an 8-byte response of the same magic followed by a status
 * code. RequestHeader.read must run first, and its length() is then passed to RequestToken.read on
 * the same buffer. Malformed input is reported as a RouteProtocolException that carries a Status
 * code.
 */
package async.channel.router;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import proxy.TokenMapping;

/**
 * A simple custom routing protocol of the form:
 *
 * ROUTER_MAGIC:BE32|TOKEN_LENGTH:BE32|TOKEN:BYTE[TOKEN_LENGTH]|PAYLOAD:UNDEFINED
 */
public class RoutingProtocol
{
    /**
     * Fixed size of the header and its components.
     */
    public static final int REQUEST_HEADER_SIZE = 8; // REQUEST_HEADER ROUTER_MAGIC:BE32|TOKEN_LENGTH:BE32
    /**
     * Four magic bytes plus the four-byte status integer written by Response.write.
     */
    public static final int RESPONSE_SIZE = 8;

    /**
     * Fixed bytes to check it's a routing protocol request.
     * This should be equal to 0x53676447, but using a byte array allows us to use Arrays.equals(byte[], byte[]).
     */
    private static final byte[] MAGIC = new byte[] {0x53, 0x67, 0x64, 0x47};

    /**
     * This value must be big enough to accomodate the longest possible token that could be specified.
     */
    private static final int MAX_VALID_TOKEN_LENGTH = 32768;

    //-----------------------------------------------------------------------------------------------------------
    public enum Status
    {
        /**
         * These integers are the values Response.write puts on the wire after the magic.
         */
        CONNECTED(0), ERROR(1), INVALID_TOKEN(2);

        private int status;

        Status(int status)
        {
            this.status = status;
        }

        public int toInteger()
        {
            return status;
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    public static class RouteProtocolException extends Exception
    {
        private Status status;

        public RouteProtocolException(String msg, Status status)
        {
            super(msg);
            this.status = status;
        }

        Status status()
        {
            return status;
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    public static class RequestHeader
    {
        /**
         * Stays -1 until read() succeeds or a length is passed to the constructor.
         */
        private int length = -1;

        public RequestHeader()
        {
        }

        public RequestHeader(int length)
        {
            this.length = length;
        }

        public void read(ByteBuffer b) throws RouteProtocolException
        {
            try
            {
                byte[] magic = new byte[MAGIC.length];
                // Consumes four bytes. A mismatch is reported as ERROR, and a buffer with fewer
                // than four bytes lands in the catch below, also as ERROR.
                b.get(magic);
                if (!Arrays.equals(magic, MAGIC))
                    throw new RouteProtocolException("Invalid routing protocol header", Status.ERROR);
                // getInt uses the buffer's byte order, big-endian by default, so bytes 00 00 01 00
                // give 256. A negative value or one above MAX_VALID_TOKEN_LENGTH gives
                // INVALID_TOKEN.
                length = b.getInt();
                if (length < 0 || length > MAX_VALID_TOKEN_LENGTH)
                    throw new RouteProtocolException("Invalid routing protocol token", Status.INVALID_TOKEN);
            }
            catch (BufferUnderflowException e)
            {
                throw new RouteProtocolException("Invalid routing protocol header", Status.ERROR);
            }
        }

        public int length()
        {
            return length;
        }

        @Override
        public String toString()
        {
            return "RequestHeader{ length=" + length + " }";
        }
    }
 
    //-----------------------------------------------------------------------------------------------------------
    public static class RequestToken
    {
        private byte[] token = null;

        public RequestToken()
        {
        }

        public RequestToken(byte[] token)
        {
            this.token = token;
        }

        public void read(int length, ByteBuffer b) throws RouteProtocolException
        {
            try
            {
                // The length comes from RequestHeader.length(). If fewer bytes remain,
                // ByteBuffer.get throws without moving the position, and the failure is reported
                // as INVALID_TOKEN.
                token = new byte[length]; 
                b.get(token);
            }
            catch (BufferUnderflowException e)
            {
                throw new RouteProtocolException("Invalid routing protocol token", Status.INVALID_TOKEN);
            }
        }

        public byte[] token()
        {
            return token;
        }

        public String getTokenDigest()
        {
            // Digest computation is delegated to the shared TokenMapping instance.
            return TokenMapping.getInstance().getTokenDigest(token);
        }

        @Override
        public String toString()
        {
            return "RequestToken{ length=" + (token != null ? token.length : "null") + " }";
        }
    }
 
    //-----------------------------------------------------------------------------------------------------------
    public static class Response
    {
        private Status status;
        
        /**
         * The constructor is package-private, so only code in this package builds responses.
         */
        Response(Status status)
        {
            this.status = status;
        }

        public void write(ByteBuffer b) throws RouteProtocolException
        {
            try
            {
                // Writes 8 bytes at the buffer's position. For example, INVALID_TOKEN puts the
                // four magic bytes and then 00 00 00 02.
                b.put(MAGIC);
                b.putInt(status.toInteger());
            }
            catch (BufferUnderflowException | ReadOnlyBufferException e)
            {
                throw new RouteProtocolException("Failed to write routing protocol response", Status.ERROR);
            }
        }
    }
}
