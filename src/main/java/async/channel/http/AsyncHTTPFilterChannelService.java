/*
 * Decides which listener gets each accepted sub-channel by reading its first bytes and trying to
 * parse them as HTTP request headers. subChannelAccepted starts a ReadHeaderOp for each channel
 * and keeps it in readers until the op's completion runs onReadHeaderComplete. Parsed headers are
 * copied into the channel's additional info. Plain HTTP gets the "*" binding, and an Upgrade
 * header replaces it with its lowercased value. A binding rejected by isValidBinding, or input
 * that is not HTTP, falls back to the null binding. initialize sets the timeout, size limits,
 * binding lists and client-cert rule, so it must run before channels are accepted.
 */
package async.channel.http;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.channel.ssl.AsyncSSLChannel;
import async.channel.util.AsyncTimeoutReadAndReplayOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Filters the protocol based on initial bytes read and routes them to different
 * sub-services.
 *
 */
public class AsyncHTTPFilterChannelService extends AsyncMultiplexedChannelService {
    /**
     * Prefix put in front of each lowercased header name stored in a channel's additional info;
     * "Content-Type" is stored as "httpheader.content-type". AsyncHTTPUpgradeChannelService uses
     * the same keys.
     */
    public static final String HTTP_HEADER_INFO_PREFIX = "httpheader.";

    private static final Logger LOG =
            Logger.getLogger(AsyncHTTPFilterChannelService.class.getName());
    /**
     * Binding chosen for any successfully parsed HTTP request; listen also maps the name "http" to
     * this value.
     */
    private static final String HTTP_BINDING = "*";
    private static final String ALT_HTTP_BINDING = "http";
    private static final int DEFAULT_MIN_REQUEST_LINE_BYTES = 0;
    /**
     * 30 * 1000 = 30000, used as the read op's timeout unless the "timeout" element overrides it.
     */
    private static final long DEFAULT_READHEADER_TIMEOUT = 30 * 1000;
    /**
     * Upper limit on bytes handed to each read op, overridable through the "maxHeaderSize"
     * element.
     */
    private static final int DEFAULT_MAX_HEADER_SIZE = 8192;

    /**
     * These three are read when each ReadHeaderOp is constructed, so changing them affects only
     * reads started afterwards.
     */
    private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;
    private int minRequestLineBytes = DEFAULT_MIN_REQUEST_LINE_BYTES;
    private int maxHeaderSize = DEFAULT_MAX_HEADER_SIZE;

    // Lists of valid/invalid bindings.
    private String[] validBindings = new String[0];
    /**
     * Filled by String.split(",") in initialize, which does not trim, so "a, b" yields "a" and "
     * b" and the second entry matches only " b".
     */
    private String[] invalidBindings = new String[0];

    // Whether client certs are required.
    private boolean needClientAuth = false;

    // Read operations in progress.
    private ArrayList<ReadHeaderOp> readers = new ArrayList<ReadHeaderOp>();


    /**
     * Handles a read from a sub-channel and reads the protocol headers.
     */
    class ReadHeaderOp extends AsyncTimeoutReadAndReplayOp implements Runnable {
        /**
         * Becomes true only after parseHTTPHeaders returns without HTTPProtocolException;
         * onReadHeaderComplete routes a false op to the null binding.
         */
        private boolean isHttp = false;
        private String binding;

        /**
         * completion(this) is called after super because an explicit constructor call cannot take
         * this as an argument; null is passed first and then replaced.
         */
        ReadHeaderOp(AsyncChannel channel) {
            super(null, AsyncHTTPFilterChannelService.this.dispatcher,
                    AsyncHTTPFilterChannelService.this.readHeaderTimeout, channel,
                    AsyncHTTPFilterChannelService.this.maxHeaderSize);
            completion(this);
        }

        private boolean isHttp() {
            return this.isHttp;
        }

        private String getBinding() {
            return this.binding;
        }

        /**
         * Any BufferUnderflowException raised by parseHTTPHeaders is not caught here and passes
         * out to the caller.
         */
        @Override
        protected void parseBuffer(ByteBuffer buffer)
        throws BufferUnderflowException {
            HTTPRequest httpRequest =
                    new HTTPRequest(AsyncHTTPFilterChannelService.this.minRequestLineBytes);
            try {
                httpRequest.parseHTTPHeaders(buffer);
                // Default binding for HTTP; the header loop below can replace it with an Upgrade
                // value.
                this.isHttp = true;
                this.binding = AsyncHTTPFilterChannelService.HTTP_BINDING;
                LOG.log(Level.FINEST, "Selected HTTP_BINDING");
            } catch (HTTPProtocolException e) {
                this.isHttp = false;
                LOG.log(Level.FINEST, "Protocol not recognised as HTTP");
                return;
            }

            // Writes into the channel's own additional-info map, so services further along can
            // read these headers, for example "httpheader.upgrade".
            HashMap<String, String> headerInfo = channel.input().getAdditionalInfo();
            for (Map.Entry<String, String> header : httpRequest.getHeaders().entrySet()) {
                LOG.log(Level.FINEST, "HTTP Header: {0}", header);
                headerInfo.put(HTTP_HEADER_INFO_PREFIX + header.getKey().toLowerCase(),
                               header.getValue());
                // The header name is matched without regard to case, and the value is lowercased,
                // so "Upgrade: WebSocket" selects the binding "websocket".
                if (header.getKey().equalsIgnoreCase("Upgrade")) {
                    this.binding = header.getValue();
                    this.binding = this.binding.toLowerCase();
                }
            }

            // If clients certificates are required, must have peer Id
            if (AsyncHTTPFilterChannelService.this.needClientAuth) {
                String peerId = channel.input().getAdditionalInfo().get(AsyncSSLChannel.SSL_PEER_ID);
                if (peerId == null || peerId.isEmpty()) {
                    LOG.log(Level.FINEST, "Mandatory Peer Id not provided");
                    status(AsyncStatus.ERROR);
                }
            }
        }

        @Override
        public void run() {
            // Runs as the op's completion, set in the constructor.
            AsyncHTTPFilterChannelService.this.onReadHeaderComplete(this);
        }
    }

    /**
     * Create a new AsyncHTTPFilterChannelService.
     */
    public AsyncHTTPFilterChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Invoked when a read operation completes on a sub-channel.
     *
     * @param op the completed read operation.
     */
    private synchronized void onReadHeaderComplete(ReadHeaderOp op) {
        this.readers.remove(op);
        if (op.status() != AsyncStatus.OK) {
            LOG.log(Level.FINE, "HTTP filter read failed status={0}", op.status());
            closeReadHeaderOpChannels(op);
            return;
        }

        String acceptBinding = null;
        if (op.isHttp()) {
            // Check if binding is valid.
            if (isValidBinding(op.getBinding())) acceptBinding = op.getBinding();
        }
        LOG.log(Level.FINE, "selected binding: {0}", acceptBinding);

        // Only the replay channel is closed when no listener takes it.
        if (!this.addAcceptedToListener(acceptBinding, op.getReplayChannel(), null)) {
            LOG.finer("no listener for selected binding");
            try { op.getReplayChannel().close(); } catch (IOException e) {
                LOG.log(Level.FINER, "{0}", e.toString());
            }
        }
    }

    /**
     * Each close is attempted in its own try block, so a failure closing the replay channel still
     * lets the underlying channel be closed; failures are only logged.
     */
    private static void closeReadHeaderOpChannels(ReadHeaderOp op) {
        // Close the replay channel and the underlying channel.
        AsyncChannel replayChannel = op.getReplayChannel();
        try {
            if (replayChannel != null) {
                LOG.log(Level.FINER, "Closing replay channel {0}", replayChannel);
                replayChannel.close();
            }
        } catch(IOException ioe) {
            LOG.log(Level.FINER, "Failed to close {0} replay channel: {1}", new Object[]{
                replayChannel, ioe
            });
        }
        AsyncChannel opChannel = op.getChannel();
        try {
            LOG.log(Level.FINER, "Closing channel {0}", opChannel);
            opChannel.close();
        } catch(IOException ioe) {
            LOG.log(Level.FINER, "Failed to close {0} channel: {1}", new Object[]{
                opChannel, ioe
            });
        }
    }

    /**
     * The op is added to readers before start because its completion may run at once and remove
     * it; starting first could leave a finished op in the list.
     */
    @Override
    protected boolean subChannelAccepted(AsyncChannel ac) {
        ReadHeaderOp op = new ReadHeaderOp(ac);
        // Add read operation to list quickly since it is possible to get
        // immediate completion of the read.
        if (this.readers.add(op)) {
            op.start();
            return true;
        } else return false;
    }

    /**
     * A null binding is accepted without validation. A non-null binding that fails isValidBinding
     * makes listen return null instead of a listen op.
     */
    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {
        // Remap http to *.
        if (binding != null && binding.equals(ALT_HTTP_BINDING)) binding = HTTP_BINDING;
        if (binding != null) {
            if (!isValidBinding(binding)) return null;
        }
        return new AsyncConcurrentSubChannelService.ListenOp(completion, binding);
    }


    /**
     * Checks whether the specified binding is valid.
     *
     * To be valid, all requested bindings must be in the valid list (if the
     * valid list is non-empty) and not in the invalid list.
     *
     * @param binding the binding to check.
     */
    protected boolean isValidBinding(String binding) {
        boolean isValid = false;
        if (this.validBindings.length != 0) {
            for (String validBinding : this.validBindings) {
                if (binding.equals(validBinding)) {
                    isValid = true;
                    break;
                }
            }
        } else isValid = true;
        if (!isValid) return false;

        for (String invalidBinding : this.invalidBindings) {
            if (binding.equals(invalidBinding)) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }


    /**
     * @param element the XML element with the configuration.
     * @param idMap the map of model objects constructed so far.
     */
    @Override
    public void initialize(Element element, Map<String,Object> idMap)
    throws XMLConfigurationException {
        final String TAG_TIMEOUT = "timeout";
        final String TAG_MINBYTES = "minBytes";
        final String TAG_MAXHEADERSIZE = "maxHeaderSize";
        final String TAG_VALID_BINDINGS = "validBindings";
        final String TAG_INVALID_BINDINGS = "invalidBindings";
        final String TAG_CLIENT_CERTS = "clientcerts";
        final String TAG_CLIENT_CERTS_REQUIRED = "required";
        final String TAG_CLIENT_CERTS_OPTIONAL = "optional";
        final String TAG_CLIENT_CERTS_DISABLED = "disabled";

        // Perform default initialization.
        super.initialize(element, idMap);

        String timeout = XMLConfigurationUtils.getUniqueElementText(element, TAG_TIMEOUT);
        if (timeout != null) {
            try {
                this.readHeaderTimeout = Long.parseLong(timeout);
            } catch(NumberFormatException e) {
                LOG.log(Level.INFO, "Invalid timeout value: {0}", timeout);
                throw new XMLConfigurationException("Invalid timeout value: " + timeout,
                        element);
            }
        }

        String minBytes = XMLConfigurationUtils.getUniqueElementText(element, TAG_MINBYTES);
        if (minBytes != null) {
            try {
                this.minRequestLineBytes = Integer.parseInt(minBytes);
            } catch(NumberFormatException e) {
                LOG.log(Level.INFO, "Invalid minBytes value: {0}", minBytes);
                throw new XMLConfigurationException("Invalid minBytes value: " + minBytes,
                        element);
            }
        }

        String maxHeaderSize = XMLConfigurationUtils.getUniqueElementText(element, TAG_MAXHEADERSIZE);
        if (maxHeaderSize != null) {
            try {
                this.maxHeaderSize = Integer.parseInt(maxHeaderSize);
            } catch(NumberFormatException e) {
                LOG.log(Level.INFO, "Invalid maxHeaderSize value: {0}", maxHeaderSize);
                throw new XMLConfigurationException("Invalid maxHeaderSize value: " + maxHeaderSize,
                        element);
            }
        }

        String validBindings = XMLConfigurationUtils.getUniqueElementText(
                element, TAG_VALID_BINDINGS);
        if (validBindings != null) this.validBindings = validBindings.split(",");

        String invalidBindings = XMLConfigurationUtils.getUniqueElementText(
                element, TAG_INVALID_BINDINGS);
        if (invalidBindings != null) this.invalidBindings = invalidBindings.split(",");

        String clientCertsText = XMLConfigurationUtils.getUniqueElementText(
                element, TAG_CLIENT_CERTS);
        LOG.log(Level.FINEST, "Client certificates : {0}", clientCertsText);
        // Client certificates become mandatory only for the exact text "required"; any other text,
        // or no element, leaves needClientAuth false.
        if (clientCertsText != null && clientCertsText.equals(TAG_CLIENT_CERTS_REQUIRED)) {
            this.needClientAuth = true;
        }
    }

    /**
     * @see  java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Produces, for example, "svc:ws <- HTTPFilter", or "svc <- HTTPFilter" when subBinding is
        // null.
        return this.subService +
                ((this.subBinding != null) ? ":" + this.subBinding : "") + " <- HTTPFilter";
    }
}
