package async.channel.rdp.routingtoken;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import common.InternalId;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import proxy.Connector;

/**
 * AsyncRDPRoutingTokenChannelService is an {@link async.channel.AsyncChannelService} that introspects a TCP stream
 * and attempts to read an RDP routing token from the stream. Only the first packet is checked. If it can
 * find a supplied address and port value, it passes the replayed channel to the listener with a
 * "connector.address" property holding that address and port.
 * 
 * <p>The timeout is a time value in milliseconds used when reading the first packet of a connection.
 * 
 * <p>The requireToken is a boolean value. If it is true, connections without a usable routing token are dropped,
 * unless the packet carries an mstshash instead. If it is false, such connections are passed on without an address,
 * so the default address is used.
 */
public class AsyncRDPRoutingTokenChannelService extends AsyncConcurrentSubChannelService {

    private static final Logger log = Logger.getLogger(AsyncRDPRoutingTokenChannelService.class.getName());


    
    /**
     * Parsing status enum
     */
    enum TokenParseStatus {
        DISCOVERED, // A token was found
        DISCOVERED_MSTSHASH, // A token was not found and an mstshash was in its place. This packet is not a token packet, but a packet prior to a session redirect
        NOT_DISCOVERED} // No token was found. Packet did not contain mstshash. 

    /**
     * Default read timeout for the first packet, 30000 ms (30 seconds). It is kept when the
     * configuration gives no timeout.
     */
    private static final long DEFAULT_TIMEOUT = 30000l;
    
    /**
     * Read operations still waiting for their first packet. Each is added on accept and removed
     * when its completion runs.
     */
    private final ArrayList<ReadTokenOp> readers = new ArrayList<>();
    /**
     * At most one listener at a time. startListener refuses a second one while this is set.
     */
    private ListenOp listener;
    private long readTokenTimeout = DEFAULT_TIMEOUT;
    private AsyncDispatcher dispatcher;
    /**
     * Token-less connections are dropped by default unless the configuration sets requireToken.
     */
    private boolean requireToken = true;

    
    /**
     * An async timeout read operation, which, once the read has completed, attempts to parse the buffer to find 
     * an RDP token
     */
    public final class ReadTokenOp extends AsyncTimeoutReadAndReplayOp implements Runnable {

        private RDPRoutingToken routingToken;

        public final class RDPRoutingToken {
            // Constants related to the structure of an RDP packet
            private static final int LENGTH_OFFSET = 2;          
            private static final int TOKEN_OFFSET = 11;        
            private static final int CARRIAGE_RETURN = 13;
            private static final int LINE_FEED = 10;
            
            private String address = null;
            private String port = null;
            private TokenParseStatus tokenParseStatus = TokenParseStatus.NOT_DISCOVERED;
            
            /**
             * Read the packet in the input buffer and discover a routing token. This works on a duplicate
             * of the original buffer, and therefore the original buffer's position and limit are not changed. 
             * 
             * @param buffer the input buffer containing the RDP routing token
             * @throws BufferUnderflowException if the number of bytes in the buffer does not match the reported packet length
             * @throws IndexOutOfBoundsException if an error occurred working parsing the buffer
             */
            public void read(ByteBuffer buffer) throws BufferUnderflowException, IndexOutOfBoundsException{
                
                // Work on a duplicate so the original buffer is left untouched
               ByteBuffer b = buffer.duplicate();
               
               
                // Bytes 2 and 3 hold the total packet length, read big-endian as the buffer's
                // default order. A length above 32767 reads as negative and can never equal the
                // limit.
                b.position(LENGTH_OFFSET);
                
                int length = b.getShort();
                
                // Parsing goes ahead only when the buffer holds exactly the reported length. A
                // shorter or longer buffer is reported as an underflow.
                if (b.limit() == length) {
                    
                    // Find end of discovered token.  It is followed by a carriage return and a line feed. 
                    int endOfTokenOffset = discoverEndOfTokenOffset(b, length);
                    
                    // No \r\n was found before the reported length, so the status stays
                    // NOT_DISCOVERED.
                    if (endOfTokenOffset == -1){
                         log.warning("Failed to find an RDP routing token");
                         return;
                    }
                        
                    // The token is found, now move the position to the token offset
                    b.position(TOKEN_OFFSET);
                    
                    // And set the limit to the end of the token
                    b.limit(endOfTokenOffset + 1);
                    
                    // The limit is one past the last token byte, so the slice leaves out the \r\n
                    // and starts at index 0. E.g. \r at 40 and \n at 41 give an end offset of 39,
                    // so the token is bytes 11 to 39.
                    tokenParseStatus = parseToken(b.slice());
                    
                } else {
                    throw new BufferUnderflowException();
                }
            }

            private int discoverEndOfTokenOffset(ByteBuffer b, int packetLength) {
                
                // Scan from the token offset for the first \r\n; the token ends right before it.
                                
                b.position(TOKEN_OFFSET);
                
                int endOfTokenOffset = -1;
                boolean discoveredTerminus = false;
                
                // Bounded by the reported length, which read() has already checked equals the
                // limit.
                while (b.position() < packetLength  && !discoveredTerminus) {
                    
                    byte currByte = b.get();
                    
                    // A carriage return may mark the end of the routing token
                    if (currByte == CARRIAGE_RETURN) {
                        
                        // A full token will end with \r\n
                        if (b.position() >= packetLength) {
                            // A \r as the last byte cannot be followed by \n, and the loop
                            // condition then ends the scan.
                            log.finest("Found no token, but did find a carriage return at the end of the ByteBuffer. Missing data?");
                            continue;
                        }
                        
                        // If this byte is not a line feed, it is consumed all the same and the
                        // scan resumes after it.
                        byte nextByte = b.get();
                        
                        // If a lineFeed is found
                        if (nextByte == LINE_FEED) {
                            // After reading \n the position is two past the \r, so subtracting 3
                            // gives the last token byte.
                            endOfTokenOffset = b.position() - 3;
                            discoveredTerminus = true;
                        }
                    }
                }
                
                return endOfTokenOffset;
            }
          

            /**
             * Parses a ByteBuffer and looks for a connection and port value
             * 
             * @param b the buffer holding only the token text
             * @return the status of the parse
             */
            private TokenParseStatus parseToken(ByteBuffer b) {
                
                try {
                    // Bytes outside ASCII decode to the replacement character rather than failing.
                    Charset ascii = Charset.forName("ASCII");
                    CharBuffer cb = ascii.decode(b);                
                    String token = cb.toString();

                    // Check if it contains an mstshash.  That means this not an actual routing token as 
                    // defined by MSTS - however, it's a packet received prior to packet routing 
                    if (token.contains("mstshash")) {
                        // This return comes before the "msts=" split, so such packets are not
                        // counted as failed parses.
                        log.log(Level.FINE, "No routing token found, instead found: {0}. This is likely an intial packet sent prior to session redirection", token);                    
                        return TokenParseStatus.DISCOVERED_MSTSHASH;
                    }

                    // Everything after the first "msts=" is taken as "address.port", and further
                    // dot-separated parts are ignored. A missing marker or too few parts throws
                    // and ends as NOT_DISCOVERED.
                    String[] tokenComponents = token.split("msts=");
                    String[] connectionComponents = tokenComponents[1].split("\\.");

                    // Parsed as a long because a 32-bit address can exceed the int range. Only its
                    // low 32 bits are used.
                    long decimalAddress = Long.parseLong(connectionComponents[0]);
                    int decimalPort = Integer.parseInt(connectionComponents[1]);

                    address = convertDecimalToIPAddress(decimalAddress);
                    port = convertDecimalToPort(decimalPort);

                    log.log(Level.FINE, "Found routing token: {0}", token);

                    return TokenParseStatus.DISCOVERED;
                } catch (Exception ex) {
                    // Any failure leaves address and port null and reports NOT_DISCOVERED.
                    log.log(Level.WARNING, "RDP routing token could not be parsed:\n {0}", ex.toString());
                    return TokenParseStatus.NOT_DISCOVERED;
                }
            }
            
            
            private String convertDecimalToIPAddress(long decimalAddress) {
                
                long first = (decimalAddress & 0xFF);
                long second = (decimalAddress >> 8) & 0xFF;
                long third = (decimalAddress >> 16) & 0xFF;
                long fourth = (decimalAddress >> 24) & 0xFF;
                
                return first + "." + second + "." + third + "." + fourth;
                
            }
            
            /**
             * Example: 15629 (0x3D0D) becomes 0x0D3D, which is port "3389".
             */
            private String convertDecimalToPort(int decimalPort) {
                
                // The port is stored with its two bytes swapped
                int highPart = decimalPort >> 8;
                int lowPart = (decimalPort & 0xFF) << 8;
                int port = highPart | lowPart;
                
                return port + "";
            }
            
            public String getConnectionString() {
                // Yields "null:null" unless parsing reached DISCOVERED. It is only used in that
                // case.
                return address + ":" + port;
            }
            
            public TokenParseStatus getTokenParseStatus() {
                return tokenParseStatus;
            }
           
        }

        /**
         * Create a ReadTokenOp instance, tied to an AsyncChannel
         *
         * @param channel the channel from which the initial connection information is read
         *
         */
        public ReadTokenOp(AsyncChannel channel) {
            // The timeout and dispatcher are read when the op is built, so initialize must have
            // run before connections are accepted. A later timeout change affects only new ops.
            super(null, AsyncRDPRoutingTokenChannelService.this.dispatcher, readTokenTimeout, channel);
            
            // This class is its own completion handler.
            completion(this);
        }

        // Begin: AsyncRead interface methods
        /**
         * Parse the ByteBuffer to discover if it contains an RDP token, if it does, get an address and a port
         *
         * @param buffer the ByteBuffer containing the token
         */
        @Override
        protected void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException {
            
            // A fresh token is created for every parse; its status tells whether a routing token was found.
            // Index errors are reported as an underflow.
            routingToken = new RDPRoutingToken();
            // The token was assigned before reading, so after a failed parse it is non-null with
            // NOT_DISCOVERED status. It stays null only if no buffer was ever parsed.
            try {
                routingToken.read(buffer);
            } catch (IndexOutOfBoundsException iox) {
                log.log(Level.FINE, "Parsing buffer:\n {0}", iox.toString());
                throw new BufferUnderflowException();
            }
        }

        // begin Runnable interface methods
        /*
         * This is the completion handler for this operation
         */
        @Override
        public void run() {
            onReadTokenComplete(this);
        }


    }

    /**
     *
     * Instantiate a new AsyncRDPRoutingTokenChannelService
     */
    public AsyncRDPRoutingTokenChannelService(Runnable completion) {
        super(completion);
    }

    @Override
    protected synchronized boolean cancelListener(ListenOp listener) {
        // Only one listener exists, so cancelling clears it whichever op is passed and always
        // reports success.
        this.listener = null;
        return true;
    }

    @Override
    protected boolean startListener(ListenOp listener) {

        if (this.listener == null) {
            this.listener = listener;
            return true;
        }

        // this service does not support simulateous listeners
        return false;
    }

    @Override
    protected boolean subChannelAccepted(AsyncChannel ac) {
        // Without a listener the accepted channel is refused and no read is started.
        if (listener != null) {
            ReadTokenOp readOp = new ReadTokenOp(ac);
            // The op stays tracked until onReadTokenComplete removes it.
            if (readers.add(readOp)){
                readOp.start();
                return true;
            }else{
                return false;
            }
        }
        
        return false;
    }

    /**
     * Returns a listen operation that listens for accept operations. Usually,
     * these operations are concurrent, allowing several accepts to be pending
     * simultaneously.
     *
     * @param completion a Runnable to run when the operation is complete
     * @param binding some media-specific string
     * @return the new listen operation
     */
    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {
        return new ListenOp(completion, binding);
    }

    /**
     * notifies an upstream service that the first packet of a channel has been
     * received. Replays the channel
     * 
     * @param op a competed read token operation
     */
    public synchronized void onReadTokenComplete(ReadTokenOp op) {

        // Every branch below either passes on or closes this replay channel.
        AsyncChannel replay = op.getReplayChannel();

        readers.remove(op);
        ReadTokenOp.RDPRoutingToken routingToken = op.routingToken;

        // DISCOVERED passes the address as a connector property. An mstshash, or any result with
        // requireToken false, passes with no properties so the default address is used. Otherwise
        // the channel is closed.
        if (routingToken != null && listener != null) {

            TokenParseStatus tokenParseStatus = routingToken.getTokenParseStatus();

            if (tokenParseStatus == TokenParseStatus.DISCOVERED) {

                log.log(Level.FINE, "Attempting connection to: {0}", routingToken.getConnectionString());

                Vector<String[]> props = new Vector<>();
                props.add(new String[]{Connector.PROPERTY_ADDRESS, routingToken.getConnectionString()});

                listener.pendingAccepted(replay, props);
            } else if (requireToken == true && tokenParseStatus != TokenParseStatus.DISCOVERED_MSTSHASH ){
                try {
                    log.fine("Dropping connection");
                    replay.close();
                } catch (IOException iox) {
                    log.log(Level.FINE, "close() exception:\n{0}", iox.toString());
                }
            } else {
                log.fine("Attempting connection to default client address");
                listener.pendingAccepted(replay, null);
            }

        } else {

            // if no routing token is required, connect to the default address
            if (requireToken == false && listener != null) {
                log.fine("Attempting connection to default address");
                listener.pendingAccepted(replay, null);
            } else {
                // Closed when a token is required or no listener is left.
                try {
                    log.fine("Dropping connection");
                    replay.close();
                } catch (IOException iox) {
                    log.log(Level.FINE, "close() exception:\n {0}", iox.toString());
                }
            }
        }
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException {

        final String TAG_TIMEOUT = "timeout";
        final String TAG_REQUIRETOKEN = "requireToken";
  
        super.initialize(element, idMap);
        // Every ReadTokenOp needs the dispatcher, so configuration fails here rather than at the
        // first connection.
        dispatcher = (AsyncDispatcher) idMap.get(InternalId.DISPATCHER);
        if (dispatcher == null) {
            throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", element);
        }

        // Maybe a timeout was supplied. If unable to parse, throw an exception
        String timeout = XMLConfigurationUtils.getUniqueElementText(element, TAG_TIMEOUT);
        // An absent timeout keeps 30000 ms. Any parseable long is accepted without a range check,
        // including zero or negative.
        if(timeout != null){
            try{
                this.readTokenTimeout = Long.parseLong(timeout);
            }catch(NumberFormatException e){
                log.log(Level.FINE, "Invalid timeout value: {0}", timeout);
                throw new XMLConfigurationException("Invalid timeout value: " + timeout, element);
            }
        }
        
        // Whether connections without a routing token are dropped
        String requireTokenText = XMLConfigurationUtils.getUniqueElementText(element, TAG_REQUIRETOKEN);
        if (requireTokenText != null) {
            // parseBoolean yields false for anything but "true" in any case, so a misspelt value
            // turns the requirement off.
            this.requireToken = Boolean.parseBoolean(requireTokenText);            
        }

    }
    
    @Override
    public String toString(){
        return subService + (subBinding != null ? ":" + subBinding : "") + " <- RDPRoutingToken";
    }

}
