/*
 * Completes an HTTP Upgrade on each accepted sub-channel and then hands the channel to the single
 * registered listener. A ReadHeaderOp reads the request with a timeout and size limit. It takes
 * the protocol from the "httpheader.upgrade" additional info when a service above set it, and
 * otherwise parses the headers itself. onReadHeaderComplete then writes the response built by
 * getResponse, and onWriteHeaderComplete passes the channel to the listener; a failed read or
 * write closes the channel instead. initialize must run first because it supplies the dispatcher
 * that each ReadHeaderOp is built with.
 */
package async.channel.http;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.AsyncWriteOp;
import async.channel.util.AsyncTimeoutReadOp;
import async.dispatch.AsyncDispatcher;

import common.InternalId;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Handles binary HTTP upgrade mechanisms.
 *
 */
public class AsyncHTTPUpgradeChannelService extends AsyncConcurrentSubChannelService {
    private static final Logger LOG =
            Logger.getLogger(AsyncHTTPUpgradeChannelService.class.getName());
    private static final int DEFAULT_MIN_REQUEST_LINE_BYTES = 0;
    private static final long DEFAULT_READHEADER_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_MAX_HEADER_SIZE = 8192;

    private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;
    private int minRequestLineBytes = DEFAULT_MIN_REQUEST_LINE_BYTES;
    private int maxHeaderSize = DEFAULT_MAX_HEADER_SIZE;
    /**
     * Same key the filter service builds from its prefix plus the lowercased "Upgrade" header
     * name.
     */
    private static String HTTP_UPGRADE_INFO= "httpheader.upgrade";

    private AsyncDispatcher dispatcher;

    // Read operations in progress.
    private List<ReadHeaderOp> readers = Collections.synchronizedList(new ArrayList<ReadHeaderOp>());

    /**
     * Holds at most one listener; startListener refuses a second until cancelListener clears it.
     */
    protected ListenOp listener;

    /**
     * Performs a binary HTTP upgrade
     */
    class ReadHeaderOp extends AsyncTimeoutReadOp implements Runnable {
        private String protocol;

        public String getProtocol() {
            return protocol;
        }


        @Override
        public AsyncChannel getChannel() {
            return channel;
        }

        /**
         * Captures dispatcher, timeout and size limit when constructed, so initialize must already
         * have set the dispatcher.
         */
        ReadHeaderOp(AsyncChannel channel) {
            super(null, AsyncHTTPUpgradeChannelService.this.dispatcher,
                    AsyncHTTPUpgradeChannelService.this.readHeaderTimeout, channel,
                    AsyncHTTPUpgradeChannelService.this.maxHeaderSize);
            completion(this);
        }

        /**
         * When a service above already supplied the protocol, the headers are only skipped.
         * Otherwise they are parsed here, and a request with no Upgrade header gets ERROR. In
         * either path, bytes left after the request also set ERROR, so the client must wait for
         * the response before sending more.
         */
        @Override
        protected void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException {
            // Check if upgrade info is available from above
            protocol = channel.input().getAdditionalInfo().get(HTTP_UPGRADE_INFO);
            if (protocol != null) {
                LOG.log(Level.FINEST, "Obtained protocol from service above: {0}", protocol);
                // Make sure the buffer's position is updated to after the headers
                try {
                    HTTPRequest.positionAfterRequest(buffer);
                    if (buffer.hasRemaining()) {
                        this.status(AsyncStatus.ERROR);
                        LOG.log(Level.WARNING, "Additional bytes sent after Upgrade request");
                    }
                } catch (HTTPProtocolException e) {
                    this.status(AsyncStatus.ERROR);
                    LOG.log(Level.WARNING, "Failed to move position to after HTTP headers");
                }
                return;
            }
            // No upgrade info available
            HTTPRequest httpRequest =
                    new HTTPRequest(AsyncHTTPUpgradeChannelService.this.minRequestLineBytes);
            try {
                httpRequest.parseHTTPHeaders(buffer);
                if (buffer.hasRemaining()) {
                    this.status(AsyncStatus.ERROR);
                    LOG.log(Level.WARNING, "Additional bytes sent after Upgrade request");
                }
            } catch (HTTPProtocolException e) {
                this.status(AsyncStatus.ERROR);
                LOG.log(Level.WARNING, "Protocol not recognised as HTTP");
                return;
            }

            // Headers are gathered in a local map and copied to the channel only once an Upgrade
            // value is found, so a rejected request leaves the channel's additional info
            // unchanged.
            HashMap<String, String> headerInfo = new HashMap<String, String>();
            for (Map.Entry<String, String> header : httpRequest.getHeaders().entrySet()) {
                LOG.log(Level.FINEST, "HTTP Header: {0}", header);
                headerInfo.put(AsyncHTTPFilterChannelService.HTTP_HEADER_INFO_PREFIX +
                        header.getKey().toLowerCase(), header.getValue());
            }
            // Unlike the filter service, the value is not lowercased here, so "WebSocket" reaches
            // the response unchanged.
            this.protocol = headerInfo.get(AsyncHTTPFilterChannelService.HTTP_HEADER_INFO_PREFIX + "upgrade");
            if (this.protocol == null) {
                LOG.log(Level.WARNING, "Not an HTTP Upgrade request, no upgrade protocol");
                this.status(AsyncStatus.ERROR);
                return;
            }
            LOG.log(Level.FINEST, "HTTP Upgrade request to {0}", this.protocol);
            // Set additional info for later services to use.
            this.channel.input().getAdditionalInfo().putAll(headerInfo);
        }

        @Override
        public void run() {
            AsyncHTTPUpgradeChannelService.this.onReadHeaderComplete(this);
        }
    }

    /**
     * Create a new AsyncHTTPUpgradeChannelService.
     */
    public AsyncHTTPUpgradeChannelService(Runnable completion ) {
        super(completion);
    }

    /**
     * On success the upgrade response is written, and the listener is notified only after the
     * write finishes. The completion is attached before start, so a write that finishes at once
     * still reaches onWriteHeaderComplete.
     */
    private void onReadHeaderComplete(final ReadHeaderOp op) {
        this.readers.remove(op);
        LOG.log(Level.FINEST, "Read complete, writing response");
        if (op.status() == AsyncStatus.OK) {
            ByteBuffer responseBuffer = getResponse(op);
            AsyncWriteOp writeOp = op.getChannel().output().write(null, responseBuffer);
            writeOp.completion(new Runnable() {
                @Override
                public void run() {
                    onWriteHeaderComplete(op.getChannel(), writeOp);
                }
            });
            LOG.log(Level.FINEST, "Start write op");
            writeOp.start();
        } else {
            LOG.log(Level.WARNING, "Failed to successful read HTTP Upgrade request");
            this.closeChannel(op.getChannel());
        }
    }
    
    /**
     * A status above zero with a listener present hands the channel over. Any other status, or no
     * listener, closes the channel.
     */
    private synchronized void onWriteHeaderComplete(AsyncChannel channel, AsyncWriteOp op) {
        if (op.status() > 0 && listener != null) {
            listener.pendingAccepted(channel, null);
        } else {
            LOG.log(Level.WARNING, "Failed to successfully write HTTP Upgrade response status = {0}", AsyncStatus.toString(op.status()));        
            this.closeChannel(channel);
        }
    }

    /**
     * Creates a response based on the client request.
     *
     * @param requestOp the upgrade request.
     *
     * @return a ByteBuffer with the upgrade response.
     */
    protected ByteBuffer getResponse(ReadHeaderOp requestOp) {
        LOG.log(Level.FINEST, "getting response");
        HTTPResponseUpgrade response = new HTTPResponseUpgrade(requestOp.getProtocol(), null);
        return response.getBuffer();
    }

    /**
     * Adds the op before starting it, so an immediate completion finds it in readers to remove.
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

    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {
        return new ListenOp(completion, binding);
    }

    /**
     * Returns false while another listener is set, leaving the existing one in place.
     */
    @Override
    protected synchronized boolean startListener(ListenOp listener) {
        if (this.listener != null) return false;
        LOG.log(Level.FINEST, "Started listening on binding {0}", listener.binding());
        this.listener = listener;
        return true;
    }

    /**
     * Clears the stored listener without comparing it to the argument; returns false only when no
     * listener is set.
     */
    @Override
    protected synchronized boolean cancelListener(ListenOp listener) {
        if (this.listener == null) return false;
        this.listener = null;
        return true;
    }

    /**
     * Closes the provided channel
     *
     * @param channel the channel to close.
     */
    protected void closeChannel(AsyncChannel channel) {
        try {
            channel.close();
            LOG.log(Level.FINE, "Closed channel {0}", channel);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed to close channel {0} : {1}", new Object[]{channel, ioe});
        }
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

        // Perform default initialization.
        super.initialize(element, idMap);

        // The dispatcher comes from the shared id map under InternalId.DISPATCHER, and
        // initialization fails if it is absent.
        this.dispatcher = (AsyncDispatcher)idMap.get(InternalId.DISPATCHER);
        if (this.dispatcher == null) {
            throw new XMLConfigurationException(
                    "Internal error: Can't find dispatcher. What have you done?", element);
        }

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

        String minBytes = XMLConfigurationUtils.getUniqueElementText(element,
                TAG_MINBYTES);
        if (minBytes != null) {
            try {
                this.minRequestLineBytes = Integer.parseInt(minBytes);
            } catch(NumberFormatException e) {
                LOG.log(Level.INFO, "Invalid minBytes value: {0}", minBytes);
                throw new XMLConfigurationException("Invalid minBytes value: " + minBytes,
                        element);
            }
        }

        String maxHeaderSize = XMLConfigurationUtils.getUniqueElementText(element,
                TAG_MAXHEADERSIZE);
        if (maxHeaderSize != null) {
            try {
                this.maxHeaderSize = Integer.parseInt(maxHeaderSize);
            } catch(NumberFormatException e) {
                LOG.log(Level.INFO, "Invalid maxHeaderSize value: {0}", maxHeaderSize);
                throw new XMLConfigurationException("Invalid maxHeaderSize value: " + maxHeaderSize,
                        element);
            }
        }

    }

    /**
     * @see  java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Produces, for example, "svc:ws <- HTTPUpgradeChannelService", omitting ":binding" when
        // subBinding is null.
        return this.subService +
                ((this.subBinding != null) ? ":" + this.subBinding : "") +
                " <- HTTPUpgradeChannelService";
    }
}
