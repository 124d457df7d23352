/*
 * Runs a routing handshake on each sub channel accepted by the base service before the channel
 * reaches the listener. subChannelAccepted starts a ReadRoutingTokenOp that parses a little-endian
 * header and token. Its completion starts a ValidateRoutingTokenOp on the executor, which decodes
 * the token with the loaded sender certificates and decryption keys and asks the gateway to admit
 * it. Each outcome is answered by a RoutingTokenResponseOp; an admitted channel then goes to the
 * listener with its route as connector address, and any other channel is closed. initialize must
 * run first, and a file watcher later reloads only the sender certificates.
 */
package async.channel.router;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.channel.router.RoutingProtocol.RequestHeader;
import async.channel.router.RoutingProtocol.RequestToken;
import async.channel.router.RoutingProtocol.Response;
import async.channel.router.RoutingProtocol.RouteProtocolException;
import async.channel.router.RoutingProtocol.Status;
import async.channel.util.AsyncInsertChannel;
import async.channel.util.AsyncTimeoutReadOp;
import async.dispatch.AsyncDispatcher;

import com.sun.ssgd.routingtoken.RoutingToken;
import com.sun.ssgd.routingtoken.RoutingTokenException;
import com.sun.ssgd.routingtoken.RoutingTokenGateway;
import com.sun.ssgd.routingtoken.RoutingTokenGatewayException;

import common.InternalId;
import common.KeyStoreFactory;
import common.watch.FileWatcher;
import common.watch.FileWatcherService;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import proxy.Connector;
import proxy.TokenMapping;

/**
 * Sub channel service that reads and validates a routing token on each
 * accepted channel before handing it to the listener.
 *
 * @see RoutingTokenGateway
 * @see AsyncConcurrentSubChannelService
 */
public class AsyncRouterChannelService extends AsyncConcurrentSubChannelService
        implements FileWatcher {

    /**
     * Operation that reads a routing token: a little-endian request header
     * followed by the token itself, whose length is given by the header.
     */
    protected class ReadRoutingTokenOp extends AsyncTimeoutReadOp {

        /**
         * Request header read in the very beginning
         */
        protected RequestHeader requestHeader = null;

        /**
         * request token
         */
        protected RequestToken requestToken = null;

        /**
         * Reads the service's dispatcher, timeout and buffer size, so the op must only be built
         * after initialize has set them; subChannelAccepted attaches the completion afterwards
         * through completion().
         */
        public ReadRoutingTokenOp(final AsyncChannel channel) {
            super(null, AsyncRouterChannelService.this.dispatcher,
                    AsyncRouterChannelService.this.tokenReadTimeout, channel,
                    AsyncRouterChannelService.this.tokenReadBufferSize);
        }

        /**
         * Parse the request onto requestHead and requestToken
         * @param buffer buffer to hold bytes
         */
        @Override
        protected void parseBuffer(ByteBuffer buffer) {

            // A negative status marks a read that has already failed, so the op is cancelled
            // instead of parsed.
            if (status() < 0) {
                log.log(Level.WARNING,
                        "Failed to parse buffer for {0} : {1}",
                        new Object[]{channel, status()});
                cancel();
                return;
            }

            // Header and token are consumed in that order from the same buffer; a short buffer
            // raises BufferUnderflowException, which escapes this method because only
            // RouteProtocolException is caught here.
            try {
                readHeader(buffer);
                readToken(buffer);

                // Bytes past the token belong to the stream after the handshake; they are wrapped,
                // with the original channel, in an AsyncInsertChannel that replaces the channel
                // field, so, as the log says, they are inserted back into the channel used from
                // then on.
                if (buffer.hasRemaining()) {
                    log.log(Level.FINEST,
                            "Inserting {0} bytes back into channel {1}",
                            new Object[]{buffer, channel});
                    channel = new AsyncInsertChannel(executor(), channel, buffer);
                }

            } catch (RouteProtocolException rpe) {
                log.log(Level.WARNING, "Failed to read token for {0} : {1}",
                        new Object[]{channel, rpe});
                // A malformed header or token marks the op with ERROR instead of cancelling it;
                // onRoutingTokenReadComplete answers any negative status with Status.ERROR.
                status(AsyncStatus.ERROR);
            }
        }

        /**
         * read the 8-byte request header from a buffer
         * @param buffer buffer to hold bytes
         * @throws RouteProtocolException
         */
        protected void readHeader(ByteBuffer buffer)
                throws RouteProtocolException {
            //wait for data to be read
            if (buffer.remaining() < RoutingProtocol.REQUEST_HEADER_SIZE) {
                // Checked before anything is read, so a partial header leaves the buffer position
                // untouched.
                throw new BufferUnderflowException();
            }

            //read header in little endian
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // A new header object is created on each call, so nothing from an earlier parse
            // attempt is kept.
            requestHeader = new RequestHeader();
            requestHeader.read(buffer);

        }

        /**
         * read request token as much as requestHead.length()
         * @param buffer buffer to hold bytes
         * @throws RouteProtocolException
         */
        protected void readToken(ByteBuffer buffer)
                throws RouteProtocolException {
            //check whether it has a complete data or not
            if (buffer.remaining() < requestHeader.length()) {
                // The header's length decides how many token bytes must follow; for example a
                // length of 300 with 200 bytes remaining underflows here after the header bytes
                // have already been consumed.
                throw new BufferUnderflowException();
            }

            //read token in little endian
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            requestToken = new RequestToken();
            // Consumes exactly requestHeader.length() bytes; anything after them is left in the
            // buffer for parseBuffer to insert back.
            requestToken.read(requestHeader.length(), buffer);
            log.fine(() -> "Completed read of token: "
                    + " channel="  + channel
                    + " readTokenOp=" + this
                    + " buffer=" + buffer);
        }

        /**
         *
         * @return requestToken which is already read
         */
        public RequestToken getToken() {
            // Null until readToken has finished.
            return requestToken;
        }

        @Override
        public String toString() {
            return "ReadRoutingTokenOp{"
                    + "  channel=" + channel
                    + " requestHead=" + requestHeader
                    + " requestToken=" + requestToken
                    + " status=" + status()
                    + " }";
        }
    }

    /**
     * Operation that validates a routing token.
     */
    protected class ValidateRoutingTokenOp extends AsyncOp implements Runnable {
        /**
         * Source of both the parsed token and the channel that the response and the listener use.
         */
        private final ReadRoutingTokenOp readTokenOp;
        /**
         * Stays null until run() executes; onProtocolResponseComplete requires it to be non-null
         * before handing the channel on.
         */
        private RoutingToken token = null;

        /**
         *
         * @param   readTokenOp read routing token
         */
        public ValidateRoutingTokenOp(ReadRoutingTokenOp readTokenOp) {
            this.readTokenOp = readTokenOp;
        }

        @Override
        public void start() {
            // Only schedules run() on the service executor, so start returns without decoding on
            // the caller's thread.
            executor().execute(this);
        }

        @Override
        public void run() {
            RequestToken requestToken = readTokenOp.getToken();

            log.fine(
                    () -> "Got request token " + requestToken
                    + " from " + readTokenOp);

            token = new RoutingToken();
            X509Certificate[] senders = null;
            try {
                // senderSigningCerts.get() takes one array for this call, even if fileUpdated
                // swaps it meanwhile; the certificates returned by decode are then passed to
                // validateToken.
                senders = token.decode(requestToken.token(), senderSigningCerts.get(),
                                    receiverDecryptionKeys, allowLegacyAlgorithms);
            } catch (RoutingTokenException rte) {
                log.log(Level.WARNING, "Failed to decode token: {0}",
                        rte.toString());
                // A token that fails to decode completes with ERROR;
                // onRoutingTokenValidateComplete maps every non-OK status to INVALID_TOKEN.
                complete(AsyncStatus.ERROR);
                return;
            }

            if (token == null || senders == null) {
                log.log(Level.WARNING, "Cannot validate token with {0} and {1}",
                        new Object[]{token, senders});
                // UNEXPECTED is also not OK, so the peer likewise receives INVALID_TOKEN.
                complete(AsyncStatus.UNEXPECTED);
                return;
            }

            // Taken before validation so it serves both the store on success and the reuse lookup
            // on failure.
            String tokenDigest = requestToken.getTokenDigest();

            try {
                validateToken(token, senders);
                log.fine(() -> "Validated token: token=" + token
                       + " readTokenOp=" + readTokenOp);

                //pass token digest so that the unique token can be compared
                //from new connection
                readTokenOp.getChannel().input().getAdditionalInfo().put(TokenMapping.TOKEN, tokenDigest);

                // This is the only path that yields OK, which onRoutingTokenValidateComplete turns
                // into Status.CONNECTED.
                complete(AsyncStatus.OK);
            } catch (RoutingTokenGatewayException rtge) {
                log.log(Level.WARNING, "Failed to validate token: {0}",
                        rtge.toString());

                // On rejection the digest is looked up in the shared TokenMapping; a non-null time
                // means the token was recorded for an earlier connection and is logged as reuse.
                // The lookup only adds logging, and the result is ERROR either way.
                Date timeSupplied = TokenMapping.getInstance()
                                                .getMapping(tokenDigest);

                //report a token already used by another connection
                if(timeSupplied != null) {
                    log.log(Level.WARNING, "The token {0} was used for another" +
                                           " connection at {1}",
                            new Object[]{tokenDigest, timeSupplied});
                }

                complete(AsyncStatus.ERROR);
                return;
            }
        }

        @Override
        public Executor executor() {
            // Same executor as the service, which start uses to run this op.
            return AsyncRouterChannelService.this.executor();
        }

        @Override
        public void cancel() {
            // Completes with CANCELLED at once; it does not stop a run already under way.
            complete(AsyncStatus.CANCELLED);
        }

        public RoutingToken getToken() {
            return token;
        }

        public ReadRoutingTokenOp getReadTokenOp() {
            return readTokenOp;
        }

        public AsyncChannel getChannel() {
            return readTokenOp.getChannel();
        }
    }

    /**
     * Operation that writes a response to a routing token, indicating
     * validation outcome as a protocol status.
     */
    protected class RoutingTokenResponseOp extends AsyncWriteOp {

        /**
         * Output side of the accepted channel, as passed by sendProtocolResponse.
         */
        private final AsyncWritableByteChannel channel;
        private final Status protocolStatus;

        /**
         * The constructor of RoutingTokenResponseOp.
         * @param channel           channel to write out
         * @param status            status
         * @param completion
         */
        RoutingTokenResponseOp(AsyncWritableByteChannel channel,
                               Status status, Runnable completion) {
            // The buffer holds exactly one response, RESPONSE_SIZE bytes.
            super(completion, ByteBuffer.allocate(RoutingProtocol.RESPONSE_SIZE));
            this.channel = channel;
            this.protocolStatus = status;
        }

        /**
         * Implement writing response packet
         */
        @Override
        public void start() {
            final Response response =
                    new Response(protocolStatus);
            // The write op is created before the response is encoded but started only afterwards,
            // so no bytes go out until the buffer is filled; its completion runs
            // onWriteResponseComplete.
            AsyncOp writeOp = channel.write(
                    new Runnable() {
                @Override
                public void run() {
                    onWriteResponseComplete();
                }
            }, buffer());

            buffer().order(ByteOrder.LITTLE_ENDIAN);
            try {
                // Encoding goes into a duplicate, which shares content with buffer() but has its
                // own position, so buffer() stays at position 0 and the write covers all
                // RESPONSE_SIZE bytes. A duplicate does not take over the original's byte order,
                // so little-endian is set on it as well.
                ByteBuffer dupe = buffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
                response.write(dupe);
                writeOp.start();
            } catch (RouteProtocolException e) {
                log.log(Level.WARNING, "{0}", e.toString());
                // When encoding fails, the write op is never started and this op completes with
                // ERROR.
                complete(AsyncStatus.ERROR); // unexpected internal error
            }
        }

        /**
         * Mark completion.
         */
        private synchronized void onWriteResponseComplete() {
            // Reached only through the runnable passed to channel.write in start.
            complete(status()); // write status will have been set.
        }

        @Override
        public void cancel() {
            // Only records CANCELLED; it neither completes the op nor stops a write already
            // started, leaving completion to onWriteResponseComplete.
            status(AsyncStatus.CANCELLED);
        }

        @Override
        public Executor executor() {
            return AsyncRouterChannelService.this.executor();
        }
    }

    private final static Logger log =
            Logger.getLogger(AsyncRouterChannelService.class.getName());
    /**
     * Initial issue tolerance of the gateway; a configured issueTolerance element replaces it.
     */
    private final static int TOKEN_ISSUE_TOLERANCE = 15;
    /**
     * Default token read timeout, overridden by the timeout element in initialize.
     */
    private final static long DEFAULT_TOKENREAD_TIMEOUT = 1000L * 30L;  // 30 secs
    /**
     * Default buffer size for the token read op; the maxTokenSize element overrides it.
     */
    private final static int DEFAULT_TOKENREAD_BUFFERSIZE = 8192; // 8 K
    /**
     * Passed to RoutingToken.decode; a non-empty allowLegacyAlgorithms element overrides it.
     */
    private final static boolean DEFAULT_ALLOW_LEGACY_ALGORITHMS = true;

    private final static String ATTR_PASSWORD = "password";
    private final static String ATTR_ENTRY = "entry";
    private final static String TAG_RECIPIENT = "recipient";
    private final static String TAG_SIGNATURE = "signature";

    /**
     * Kept after initialize so fileUpdated can reopen the keystore with the same settings.
     */
    private KeyStoreFactory jksFactory;
    private Element keyStoreElement; // keystore element holding signature and recipient entries
    /**
     * Holds the issue tolerance and permitted routes set in initialize, and decides admission in
     * validateToken.
     */
    private final RoutingTokenGateway gateway = new RoutingTokenGateway(TOKEN_ISSUE_TOLERANCE);
    private KeyStore.PrivateKeyEntry[] receiverDecryptionKeys; // set after decoding XML config
    /**
     * An AtomicReference because fileUpdated replaces the array while validations on executor
     * threads read it.
     */
    private AtomicReference<X509Certificate[]> senderSigningCerts
            = new AtomicReference<>(); // set after decoding XML config
    private AsyncDispatcher dispatcher;  // set after decoding XML config
    private long tokenReadTimeout = DEFAULT_TOKENREAD_TIMEOUT;
    private int tokenReadBufferSize = DEFAULT_TOKENREAD_BUFFERSIZE;
    private boolean allowLegacyAlgorithms = DEFAULT_ALLOW_LEGACY_ALGORITHMS;
    /**
     * At most one listener at a time; startListener refuses a second one.
     */
    protected ListenOp listener = null;

    /**
     * The constructor of AsyncRouterChannelService
     * @param completion
     */
    public AsyncRouterChannelService(Runnable completion) {
        super(completion);
    }


    /**
     * Validate the token for the specified senders.
     */
    public void validateToken(RoutingToken token, X509Certificate[] senders)
            throws RoutingTokenGatewayException {
        // checkAdmission rejects by throwing RoutingTokenGatewayException; returning normally
        // means the token is admitted.
        gateway.checkAdmission(token, senders);
    }


    //
    // Override Base Routing Hooks
    //
    @Override
    protected synchronized boolean startListener(ListenOp listener) {
        // A second listener is refused with false until cancelListener clears the first.
        if (this.listener != null) {
            return false;
        }
        log.log(Level.FINEST, "Started listening on binding {0}",
                listener.binding());
        this.listener = listener;
        return true;
    }

    @Override
    protected synchronized boolean cancelListener(ListenOp listener) {
        // Clears the current listener without comparing it with the argument; returns false only
        // when none is registered.
        if (this.listener == null) {
            return false;
        }
        this.listener = null;
        return true;
    }

    @Override
    protected boolean subChannelAccepted(AsyncChannel ac) {
        // Each accepted sub channel gets its own read op; the completion is attached before start
        // so it is in place when the read finishes.
        final ReadRoutingTokenOp readTokenOp = new ReadRoutingTokenOp(ac);
        readTokenOp.completion(new Runnable() {
            @Override
            public void run() {
                onRoutingTokenReadComplete(readTokenOp);
            }
        });
        readTokenOp.start();
        return true;
    }

    //
    // Handlers
    //
    protected void onRoutingTokenReadComplete(
            final ReadRoutingTokenOp op) {
        log.log(Level.FINEST, "Token read complete op={0}", op);
        // A failed read is answered with Status.ERROR, and the channel is closed only inside that
        // response's completion, after the write.
        if (op.status() < 0) {
            log.log(Level.WARNING, "Failed to read routing token. op={0}", op);
            sendProtocolResponse(op.getChannel(), Status.ERROR,
                    new Runnable() {
                @Override
                public void run() {
                    log.log(Level.FINE,
                            "Closing channel from failed read {0}",
                            op.getChannel());
                    closeChannel(op.getChannel());
                }
            });
            return;
        }
        // Validation starts only after a read without a negative status.
        final ValidateRoutingTokenOp validateTokenOp =
                new ValidateRoutingTokenOp(op);
        validateTokenOp.completion(new Runnable() {
            @Override
            public void run() {
                onRoutingTokenValidateComplete(validateTokenOp);
            }
        });
        validateTokenOp.start();
    }

    protected void onRoutingTokenValidateComplete(
            final ValidateRoutingTokenOp op) {
        log.log(Level.FINEST, "Token validation complete for {0} : status {1}",
                new Object[]{op.getChannel(), op.status()});
        // Any status other than OK, including UNEXPECTED and CANCELLED, becomes INVALID_TOKEN.
        Status rpStatus = (op.status() == AsyncStatus.OK) ? Status.CONNECTED
                : Status.INVALID_TOKEN;
        sendProtocolResponse(op.getChannel(), rpStatus,
                new Runnable() {
            @Override
            public void run() {
                // The hand-off or close happens only in the response's completion, so the peer
                // gets its status before the listener sees the channel.
                onProtocolResponseComplete(op);
            }
        });
    }

    protected void sendProtocolResponse(AsyncChannel channel,
                                        Status status, Runnable completion) {
        // The response goes to the output side of the channel, and the op is started right away.
        new RoutingTokenResponseOp(channel.output(), status, completion).start();
    }

    private void onProtocolResponseComplete(ValidateRoutingTokenOp op) {
        log.log(Level.FINEST,
                "Routing protocol complete for {0} : status {1}",
                new Object[]{op.getChannel(), op.status()});
        // Both an OK status and a decoded token are required; if no listener is registered at this
        // point, the channel is closed even though CONNECTED was already sent.
        if (op.status() == AsyncStatus.OK && op.getToken() != null) {
            // Read once into a local so a concurrent cancelListener cannot null it between the
            // check and the call.
            ListenOp listener = this.listener;
            if (listener != null) {
                // Starts empty and is filled by onRoutingComplete, a protected hook that
                // subclasses can override to add more pairs.
                Vector<String[]> properties = new Vector<String[]>();
                onRoutingComplete(op, properties);
                listener.pendingAccepted(op.getChannel(), properties);
            } else {
                log.log(Level.WARNING, "No listener to accept {0}",
                        op.getChannel());
                closeChannel(op.getChannel());
            }
        } else {
            log.log(Level.WARNING, "Invalid token {0} for connection {1}",
                    new Object[]{op.getToken(), op.getChannel()});
            closeChannel(op.getChannel());
        }
    }

    /**
     *
     * @param op operation to generate connector address
     * @param properties connector address
     */
    protected void onRoutingComplete(ValidateRoutingTokenOp op,
            Vector<String[]> properties) {
        log.log(Level.FINEST, "Adding route {0} to {1}",
                new Object[]{op.getToken().getRoute(), op.getChannel()});
        // Adds one pair, Connector.PROPERTY_ADDRESS with the route carried in the decoded token,
        // for example {PROPERTY_ADDRESS, route}.
        properties.add(new String[]{Connector.PROPERTY_ADDRESS, op.getToken().getRoute()});
    }

    /**
     * Close failures are only logged, so callers never see an exception from closing.
     */
    protected void closeChannel(AsyncChannel channel) {
        try {
            channel.close();
            log.log(Level.FINE, "Closed channel {0}", channel);
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Failed to close channel {0} : {1}",
                    new Object[]{channel, ioe});
        }
    }

    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {
        // Each call returns a new ListenOp for the given binding.
        return new ListenOp(completion, binding);
    }

    /**
     * init service with DOM element and idmap.
     * @param element root element for routing
     * @param idMap
     * @throws XMLConfigurationException
     */
    @Override
    public void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException {
        // Base configuration runs first; the dispatcher from idMap is mandatory because every
        // ReadRoutingTokenOp is built with it.
        super.initialize(element, idMap);
        final String KEYSTORE_TYPE = "JKS";
        final String TAG_TIMEOUT = "timeout";
        final String TAG_ISSUETOLERANCE = "issueTolerance";
        final String TAG_KEYSTORE = "keystore";
        final String ATTR_FILE = "file";
        final String TAG_PERMITTEDROUTE = "permittedRoute";
        final String ATTR_SUBJECT = "subject";
        final String TAG_ROUTE = "route";
        final String TAG_MAXTOKENSIZE = "maxTokenSize";
        final String TAG_ALLOW_LEGACY_ALGORITHMS = "allowLegacyAlgorithms";
        this.dispatcher = (AsyncDispatcher) idMap.get(InternalId.DISPATCHER);
        if (this.dispatcher == null) {
            throw new XMLConfigurationException("Internal error: "
                    + "Can't find dispatcher. What have you done?",
                    element);
        }
        //determine timeout
        String timeout = XMLConfigurationUtils.getUniqueElementText(element,
                TAG_TIMEOUT);
        // A missing element keeps the default; a non-numeric value aborts configuration, for
        // example "30s" fails Long.parseLong.
        if (timeout != null) {
            try {
                tokenReadTimeout = Long.parseLong(timeout);
            } catch (NumberFormatException e) {
                log.log(Level.INFO, "Parse failure, timeout: {0}", timeout);
                throw new XMLConfigurationException("Invalid timeout value: "
                        + timeout, element);
            }
        }

        String maxTokenSize = XMLConfigurationUtils.getUniqueElementText(
                element, TAG_MAXTOKENSIZE);
        if (maxTokenSize != null) {
            try {
                // maxTokenSize becomes the token read buffer size; for example "16384" doubles the
                // default of 8192.
                tokenReadBufferSize = Integer.parseInt(maxTokenSize);
            } catch (NumberFormatException nfe) {
                log.log(Level.INFO, "Invalid maxTokenSize value: {0}",
                        maxTokenSize);
                throw new XMLConfigurationException(
                        "Invalid maxTokenSize value: " + maxTokenSize, element);
            }
        }

        //determine routing tolerance
        String issueTolerance = XMLConfigurationUtils.getUniqueElementText(
                element, TAG_ISSUETOLERANCE);
        if (issueTolerance != null) {
            try {
                // The parsed integer goes straight to the gateway and replaces
                // TOKEN_ISSUE_TOLERANCE.
                gateway.setIssueTolerance(Integer.parseInt(issueTolerance));
            } catch (NumberFormatException e) {
                log.log(Level.INFO, "Parse failure, tolerance: {0}",
                        issueTolerance);
                throw new XMLConfigurationException("Invalid tolerance value: "
                        + issueTolerance, element);
            }
        }

        // Allow legacy algorithms
        String allowLegacy = XMLConfigurationUtils.getUniqueElementText(
                element, TAG_ALLOW_LEGACY_ALGORITHMS);
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" turns legacy
        // algorithms off; a missing or empty element keeps the default true.
        if (allowLegacy != null && !allowLegacy.isEmpty()) {
            allowLegacyAlgorithms = Boolean.parseBoolean(allowLegacy);
        }

        // The keystore element is mandatory and must name a file; DOM getAttribute returns an
        // empty string for a missing attribute, hence the comparison with "".
        keyStoreElement = XMLConfigurationUtils.getUniqueElement(element, TAG_KEYSTORE);
        if (keyStoreElement == null) {
            throw new XMLConfigurationException("Missing keystore element", element);
        }
        String keyStoreFile = keyStoreElement.getAttribute(ATTR_FILE);
        if (keyStoreFile.equals("")) {
            throw new XMLConfigurationException("Keystore has missing file attribute", keyStoreElement);
        }

        // Sender certificates load before decryption keys; a failure in either throws out of
        // initialize.
        jksFactory = new KeyStoreFactory(keyStoreElement, idMap);
        KeyStore keystore = jksFactory.initializeKeyStore();
        char[] keystorePass = jksFactory.getKeyStorePass();
        loadSenderCerts(keystore, keystorePass);
        loadDecryptionKeys(keystore, keystorePass);

        // find permitted routes
        boolean bFoundRoute = false;
        // getElementsByTagName matches permittedRoute elements at any depth under the root, in
        // document order.
        NodeList permits = element.getElementsByTagName(TAG_PERMITTEDROUTE);
        for (int i = 0; i < permits.getLength(); i++) {
            Element permit = (Element) permits.item(i);
            String subject = permit.getAttribute(ATTR_SUBJECT);
            if (subject.equals("")) {
                throw new XMLConfigurationException(
                        "permittedRoute element has missing subject attribute",
                        permit);
            }
            String[] routes = XMLConfigurationUtils.getElementTexts(permit, TAG_ROUTE);
            if (routes != null) {
                for (String r : routes) {
                    // Each route child is permitted for the subject, so a permit with three routes
                    // adds three entries.
                    gateway.addPermittedRouteForSenderCertId(subject, r);
                    bFoundRoute = true;
                }
            }
        }
        // Having no routes only produces a warning; configuration still succeeds.
        if (!bFoundRoute) {
            log.log(Level.WARNING, "Route service {0} has no permitted routes",
                    element.getAttribute("id"));
        }

        FileWatcherService watcherService =
                        (FileWatcherService)idMap.get(InternalId.WATCHER_SERVICE);
        // Registered last, so the watch begins only after keys and certificates have loaded;
        // updates to this file reach fileUpdated.
        watcherService.addListener(keyStoreFile, this);
    }

    /**
     * Load decryption keys from specified keystore
     */
    private void loadDecryptionKeys(KeyStore keystore, char[] keystorePass)
            throws XMLConfigurationException {
        // Matches recipient elements at any depth under the keystore element.
        NodeList recipients
                = keyStoreElement.getElementsByTagName(TAG_RECIPIENT);
        ArrayList<KeyStore.PrivateKeyEntry> pkes = new ArrayList<>();
        // With no recipient elements, every key entry is read with the keystore password; an entry
        // that cannot be read is logged and skipped, whereas in the listed case any failure
        // aborts.
        if (recipients.getLength() == 0) {
            // No recipients specified, so load every private key entry
            Enumeration<String> aliases = null;
            try {
                aliases = keystore.aliases();
            } catch (KeyStoreException e) {
                log.log(Level.INFO, "Alias failure: {0}", e.toString());
                throw new XMLConfigurationException("Failed to obtain keystore alias list for recipients:\n"
                        + e, keyStoreElement);
            }
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    if (keystore.isKeyEntry(alias)) {
                        KeyStore.Entry entry = keystore.getEntry(
                                alias, new KeyStore.PasswordProtection(keystorePass));
                        KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                        pkes.add(pke);
                    }
                } catch (KeyStoreException e) {
                    log.log(Level.CONFIG, "Load keystore failed for recipient private key {0} : {1}",
                            new Object[]{alias, e.toString()});
                } catch (NoSuchAlgorithmException e) {
                    log.log(Level.CONFIG, "No such algorithm for recipient private key {0} : {1}",
                            new Object[]{alias, e.toString()});
                } catch (UnrecoverableEntryException e) {
                    log.log(Level.CONFIG, "Cannot recover corrupt entry for recipient private key {0} : {1}",
                            new Object[]{alias, e.toString()});
                }
            }
        } else {
            // Iterate over all listed recipients
            for (int i = 0; i < recipients.getLength(); i++) {
                Element recipient = (Element) recipients.item(i);
                String entryName = recipient.getAttribute(ATTR_ENTRY);
                if (entryName.equals("")) {
                    throw new XMLConfigurationException("Recipient elment has missing entry attribute", recipient);
                }
                // Listed recipients are opened with their own entry password, not the keystore
                // password, and both attributes are mandatory.
                String entryPassword = recipient.getAttribute(ATTR_PASSWORD);
                if (entryPassword.equals("")) {
                    throw new XMLConfigurationException("Recipient elment has missing password attribute", recipient);
                }
                try {
                    KeyStore.Entry entry = keystore.getEntry(entryName,
                            new KeyStore.PasswordProtection(entryPassword.toCharArray()));
                    if (entry == null) {
                        // A missing entry is raised as an exception so the catch below reports it
                        // like any other load failure.
                        throw new Exception();
                    }
                    KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
                    pkes.add(pke);
                } catch (Exception e) {
                    log.log(Level.INFO, "Key failure: {0}", e.toString());
                    throw new XMLConfigurationException("Failed to load keystore entry for recipient private key '"
                       + entryName + "'", keyStoreElement);
                }
            }
        }
        // At least one decryption key is required whichever branch ran; for example a keystore
        // holding only trusted certificates fails here.
        if (pkes.isEmpty()) {
            throw new XMLConfigurationException("No gateway decryption key found in keystore", keyStoreElement);
        }
        receiverDecryptionKeys = pkes.toArray(new KeyStore.PrivateKeyEntry[0]);
    }

    /**
     * Load certs from specified keystore
     */
    private void loadSenderCerts(KeyStore keystore, char[] keystorePass)
            throws XMLConfigurationException {
        NodeList signatures
                = keyStoreElement.getElementsByTagName(TAG_SIGNATURE);

        ArrayList<X509Certificate> x509s = new ArrayList<>();
        // With no signature elements, every trusted certificate entry is loaded; unlike the
        // decryption keys, any read error here aborts.
        if (signatures.getLength() == 0) {
            // No signatures specified, so load every trusted certificate entry
            Enumeration<String> aliases = null;
            try {
                aliases = keystore.aliases();
            } catch (KeyStoreException kse) {
                log.log(Level.WARNING, "Failed to get keystore aliases : {0}",
                        kse);
                throw new XMLConfigurationException("Failed to obtain keystore alias list for signatures:\n"
                        + kse, keyStoreElement);
            }
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    if (keystore.isCertificateEntry(alias)) {
                        KeyStore.Entry entry =
                                keystore.getEntry(alias, null);
                        KeyStore.TrustedCertificateEntry tce =
                                (KeyStore.TrustedCertificateEntry) entry;
                        Certificate cert = tce.getTrustedCertificate();
                        X509Certificate x509 = (X509Certificate) cert;
                        x509s.add(x509);
                    }
                } catch (KeyStoreException kse) {
                    log.log(Level.WARNING, "Certificate keystore failure: {0}",
                            kse);
                    throw new XMLConfigurationException("Can't load trusted signature certificate: "
                            + alias, keyStoreElement);
                } catch (NoSuchAlgorithmException nsae) {
                    log.log(Level.WARNING,
                            "Cannot find algorithm for keystore entry {0} : {1}",
                            new Object[]{alias, nsae});
                    throw new XMLConfigurationException(
                            "Can't find algorithm for trusted signature certificate: "
                            + alias, keyStoreElement);
                } catch (UnrecoverableEntryException uee) {
                    log.log(Level.WARNING, "Cannot recover corrupt keystore entry {0} : {1}",
                            new Object[]{alias, uee});
                    throw new XMLConfigurationException(
                            "Cannot recover corrupt trusted signature certificate: "
                            + alias, keyStoreElement);
                }
            }
        } else {
            // Iterate over all listed signature certificates
            for (int i = 0; i < signatures.getLength(); i++) {
                Element signature = (Element) signatures.item(i);
                String entryName = signature.getAttribute(ATTR_ENTRY);
                if (entryName.equals("")) {
                    throw new XMLConfigurationException("Signature elment has missing entry attribute", signature);
                }
                try {
                    KeyStore.Entry  entry =
                            keystore.getEntry(entryName, null);
                    // getEntry returns null for an unknown alias; this XMLConfigurationException
                    // is not among the caught types and propagates unchanged.
                    if (entry == null) {
                        throw new XMLConfigurationException("No keystore entry for specified signature certificate "
                                + entryName, keyStoreElement);
                    }
                    KeyStore.TrustedCertificateEntry  tce =
                            (KeyStore.TrustedCertificateEntry ) entry;
                    Certificate cert = tce.getTrustedCertificate();
                    X509Certificate x509 = (X509Certificate) cert;
                    x509s.add(x509);
                } catch (KeyStoreException kse) {
                    log.log(Level.WARNING, "Keystore failure while loading entry {1} : {0}",
                            new Object[]{entryName, kse});
                    throw new XMLConfigurationException("Failed to load keystore entry for specified signature certificate "
                            + signature, keyStoreElement);
                } catch (NoSuchAlgorithmException nsae) {
                    log.log(Level.WARNING, "Cannot find algorithm for signature {0} : {1}",
                            new Object[]{entryName, nsae});
                    throw new XMLConfigurationException("Can't find algorithm for specified trusted signature certificate "
                                    + signature, keyStoreElement);
                } catch (UnrecoverableEntryException uee) {
                    log.log(Level.WARNING, "Cannot recover corrupt keystore entry {0} : {1}",
                            new Object[]{entryName, uee});
                    throw new XMLConfigurationException("Can't recover corrupt entry for specified trusted signature certificate "
                                    + signature, keyStoreElement);
                }
            }
        }
        if (x509s.isEmpty()) {
            throw new XMLConfigurationException(
                    "No trusted signatures found in keystore."
                    + " Use the \"gateway server add\" command to add a trusted server.",
                    keyStoreElement);
        }
        // Set only after the whole list has loaded and is non-empty, so a failed reload leaves the
        // previous array for validations.
        senderSigningCerts.set(x509s.toArray(new X509Certificate[0]));
    }

    /**
     * If a keystore file was installed or updated, reload the sender
     * certificates from the keystore.
     *
     * @param fileName name of file that changed.
     */
    @Override
    public void fileUpdated(String fileName) {

        log.log(Level.FINEST, "Received update for: {0}", fileName);
        try {
            // Only sender certificates are reloaded; decryption keys and permitted routes stay as
            // initialize left them. fileName is only logged, so any update reloads the configured
            // keystore.
            KeyStore keystore = jksFactory.initializeKeyStore();
            char[] keystorePass = jksFactory.getKeyStorePass();
            loadSenderCerts(keystore, keystorePass);
        } catch (XMLConfigurationException e) {
            // Because loadSenderCerts publishes only at its end, a failed reload keeps the
            // previous certificates.
            log.log(Level.WARNING, "Unable to reload keystore {0} : {1}",
                    new Object[] {fileName, e});
        }
    }

    @Override
    public String toString() {
        // Shows the sub service, then ":" and the binding when a listener with a binding exists,
        // for example "sub:b <- Router".
        return subService + (listener != null && listener.binding() !=
                null ? ":" + listener.binding() : "") + " <- Router";
    }
}
