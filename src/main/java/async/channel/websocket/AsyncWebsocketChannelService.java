/*
 * Runs the server side of a websocket front end on each accepted channel: a timed read of the
 * handshake request, a written handshake response, then a read of the routing token from websocket
 * frames, after which the inherited routing logic continues. Each stage is an async op whose
 * completion callback starts the next, and a failed handshake stage closes the channel. The parsed
 * handshake request and the compression flag settled by the response are carried into the token
 * reader. Once routing is validated, the protocol named in the handshake is appended to the
 * address property so AsyncWebsocketChannelClient.connect can split it back off. The dispatcher,
 * compression, handshake timeout and read size come from initialize and are used by ops created
 * afterwards.
 */
package async.channel.websocket;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.channel.router.AsyncRouterChannelService;
import async.channel.router.RoutingProtocol;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import common.InternalId;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import proxy.Connector;

/** {@link AsyncRouterChannelService} subclass that handles websocket related actions and delegates the routing protocol
 * bit to a sub-channel service.
 * 
 *
 */
public class AsyncWebsocketChannelService extends AsyncRouterChannelService {
	
	private static final Logger log = Logger.getLogger(AsyncWebsocketChannelService.class.getName());

	protected static final String INFO_WEBSOCK_VERSION = "websock-version";
	protected static final String INFO_WEBSOCK_COMPRESSED = "websock-compressed";
	public static final String DEFAULT_WEBSOCK_BINDING="websocket";
	
	/**
	 * Used until initialize parses a websocketTimeout element.
	 */
	private static final long DEFAULT_HANDSHAKE_TIMEOUT = 30000;
	
	/** The default read buffer size used for the handshake tokens read in by the service
	 */
	private static final int DEFAULT_HANDSHAKE_READSIZE = 8192;

	/**
	 * Reads the handshake request under the configured timeout; parseBuffer signals an incomplete
	 * request with BufferUnderflowException and a malformed one with an ERROR status.
	 */
	protected class HandshakeOp extends AsyncTimeoutReadAndReplayOp {
		private Websocket.HandshakeRequest request;
		
		public HandshakeOp(AsyncChannel channel) {
			// The completion is null here and is set by subChannelAccepted before start; timeout
			// and read size are read from the service fields at construction.
			super(null, AsyncWebsocketChannelService.this.dispatcher, handshakeTimeout, channel, handshakeReadBufferSize);
		}

		@Override
		protected void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException {
			// A negative status means the read already failed, so the op is cancelled instead of
			// parsed.
			if (status() < 0) { 
				log.log(Level.WARNING,"Failed to parse buffer for {0} : {1}", new Object[]{ channel,status() }); 
				cancel();
				return; 
			}
			
			// store the handshake request read from this channel
			request = new Websocket.HandshakeRequest();
			
			
			// A new request object is built on every call, so nothing from an earlier incomplete
			// parse is kept.
			try {
				int handshakeStatus = request.read(buffer);
								
				// -5 means the handshake is not complete yet; it becomes BufferUnderflowException
				// so it is treated as needing more data rather than as an error.
				if (handshakeStatus == -5) {
					log.log(Level.FINE, "read {0} bytes. Failed to receive the full handshake.", buffer.position());
					throw new BufferUnderflowException();
				} 
			} catch (WebsocketException e) {
				log.log(Level.WARNING, "Websocket handshake failed for {0} : {1}", new Object[]{ channel,e.toString() });
				// ERROR makes onHandshakeReadComplete see a negative status and close the channel.
				status(AsyncStatus.ERROR);
			}
		}
		
		public Websocket.HandshakeRequest getRequest() {
			return request;
		}
	}

	/**
	 * Writes a prepared websocket control frame, such as the close reply built by the token
	 * reader, to a channel's output.
	 */
	protected class WebsocketControlFrameResponseOp extends AsyncWriteOp{

		private final AsyncWritableByteChannel channel;
		private byte[] control;

		WebsocketControlFrameResponseOp(AsyncWritableByteChannel channel, byte[] controlData, Runnable completion){
			// The buffer is sized exactly to the control bytes and filled in start.
			super(completion, ByteBuffer.allocate(controlData.length));
			this.channel = channel;
			this.control = controlData;
		}
		
		@Override
		public void start() {
			
			// Write control frame response
			AsyncOp writeOp = channel.write(()->onWriteResponseComplete(), buffer());
			buffer().order(ByteOrder.LITTLE_ENDIAN);
			ByteBuffer dupe = buffer().duplicate();
			
			dupe.put(control);

			writeOp.start();

		}
	
		private synchronized void onWriteResponseComplete() {
			complete(status());
		}
		
		
		@Override
		public void cancel(){ status(AsyncStatus.CANCELLED); }
		
		@Override
		public Executor executor() { return AsyncWebsocketChannelService.this.executor(); }

	}
	
	/**
	 * Builds the handshake response for a parsed request and writes it, keeping the compression
	 * outcome for the token reader.
	 */
	protected class HandshakeResponseOp extends AsyncWriteOp {
		private final AsyncWritableByteChannel channel;
		private final Websocket.HandshakeRequest request;
		private boolean compression;
		private AsyncWriteOp writeOp;
		
		public HandshakeResponseOp(Websocket.HandshakeRequest in, AsyncWritableByteChannel out) {
			// No completion or buffer is given here; onHandshakeReadComplete sets the completion,
			// and start allocates a buffer sized to the response.
			super(null, null);
			this.request = in;
			channel = out;
		}

		@Override
		public Executor executor() { return AsyncWebsocketChannelService.this.executor(); }


		@Override
		public void start() {
			try {
				// The service-wide compression setting is offered here, and getCompression
				// afterwards reports what the response settled on.
				Websocket.HandshakeResponse handshakeOut = new Websocket.HandshakeResponse(request, websocketCompression);
				
				// If this op already has a negative status, an error response is produced instead
				// of the normal one.
				if (status < 0) {
					handshakeOut.error(status);
				} else {
					handshakeOut.generateResponse();
				}
				
				compression = handshakeOut.getCompression();
				
				ByteBuffer b = ByteBuffer.allocate(handshakeOut.getLength());
				
				// writeOp is assigned before start() is called below, so the callback can read it
				// to complete with the write's status.
				writeOp = channel.write(() -> complete(writeOp.status()), b);
				
				// The response goes through a duplicate so b keeps position 0 and its full limit
				// for the write.
				ByteBuffer out = b.duplicate();
				handshakeOut.writeResponse(out);
				
				writeOp.start();
				
			} catch (WebsocketException e) {
				log.log(Level.WARNING, "Failed send websocket response to {0} : {1}", new Object[]{ channel,e });
				// Failing to build the response completes with ERROR, which makes
				// onHandshakeResponseComplete close the channel.
				complete(AsyncStatus.ERROR);
			}
		}

		@Override
		public void cancel() {
			complete(AsyncStatus.CANCELLED);
		}
		
		public boolean isCompressed() {
			return compression;
		}
	}

	/**
	 * readToken relies on the RoutingToken created by readHeader, so readHeader must have run for
	 * the current token first.
	 */
	protected class ReadWSRoutingTokenOp extends AsyncRouterChannelService.ReadRoutingTokenOp {
		
		/** The read size when reading the token length */
		private static final int WEBSOCKET_HEADERLENGTH_READSIZE = 4;
		
		private final Websocket.HandshakeRequest request;
		private final boolean compression;
		private Websocket.RoutingToken websocketRoutingToken;

		public ReadWSRoutingTokenOp(AsyncChannel channel, Websocket.HandshakeRequest request, boolean compression) {
			super(channel);
			this.request = request;
			this.compression = compression;
		}

		@Override
		protected void readHeader(ByteBuffer buffer) throws RoutingProtocol.RouteProtocolException {
			// Fewer than WEBSOCKET_HEADERLENGTH_READSIZE bytes cannot hold the frame header, so
			// more data is needed before parsing.
			if (buffer.remaining() < WEBSOCKET_HEADERLENGTH_READSIZE) { throw new BufferUnderflowException(); }

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// A new RoutingToken is built per header from the handshake's version and the
			// negotiated compression flag.
			websocketRoutingToken = new Websocket.RoutingToken(request.getVersion(), compression);
			
			// Status 0 is success, -5 means too few bytes, -2 means the client sent a close frame,
			// and any other value is a protocol error.
			int tokenStatus = websocketRoutingToken.readTokenLength(buffer);
			
			if (tokenStatus == -5){
				log.log(Level.FINE,"Not enough bytes to read token length from {0}", this.channel);
				throw new BufferUnderflowException();
			}
			
			if (tokenStatus == -2) {
				handleClose();
			} else if(tokenStatus != 0){
				throw new RoutingProtocol.RouteProtocolException("Could not read token length from websocket",RoutingProtocol.Status.ERROR);
			}

			// The frame's body length becomes the length of the generic routing request header.
			requestHeader = new RoutingProtocol.RequestHeader(websocketRoutingToken.getTokenBodyLength());
		}

		@Override
		protected void readToken(ByteBuffer buffer) throws RoutingProtocol.RouteProtocolException {
			
			buffer.order(ByteOrder.LITTLE_ENDIAN);	
			
			// Same status handling as readHeader; on 0 the decoded token replaces the generic
			// request token.
			int tokenStatus = websocketRoutingToken.readTokenBody(buffer);
			
			if (tokenStatus == -5){
				log.log(Level.FINE,"Not enough bytes to read token from {0}", this.channel);
				throw new BufferUnderflowException();
			}
			
			if (tokenStatus == -2) {
				handleClose();
			} else if(tokenStatus != 0){
				throw new RoutingProtocol.RouteProtocolException("Could not read token body from websocket",RoutingProtocol.Status.ERROR);
			}			
			
			requestToken = new RoutingProtocol.RequestToken(websocketRoutingToken.getToken());
		}
		
		/**
		 * Sends the close reply without waiting for it, since its completion is empty, then throws
		 * so the token read ends with an error.
		 */
		private void handleClose() throws RoutingProtocol.RouteProtocolException{
			byte[] controlData = websocketRoutingToken.getControlFrameResponse();
			
			new WebsocketControlFrameResponseOp(channel.output(), controlData, () -> {}).start();
		
			throw new RoutingProtocol.RouteProtocolException("Client closed the websocket",RoutingProtocol.Status.ERROR);
	
		}
		
		/**
		 * May return null; onRoutingComplete passes it on either way.
		 */
		public String getProtocol() { return request.getProtocol(); }
	}
	
	public AsyncWebsocketChannelService(Runnable completion){
		super(completion);	
	}
	
	/** The timeout for receiving the full HTTP request */
	private long handshakeTimeout = DEFAULT_HANDSHAKE_TIMEOUT;
	
	/** The read size used when reading the handshake requests */	
	private int handshakeReadBufferSize = DEFAULT_HANDSHAKE_READSIZE;
	
	/** The dispatcher started by the service, used in creating the AsyncTimeoutReadAndReplayOp */
	private AsyncDispatcher dispatcher;
	
	/** Whether the client should support compression through websocket or not */
	private boolean websocketCompression;
	
	/** Starts the handshake process for the accepted channel
	 * There is the option to set a timeout value hereby we can close the connection, this can be read out from the config file
	 * @param channel the channel to read websocket data from
	 */
	protected boolean subChannelAccepted(AsyncChannel channel) {
		
		HandshakeOp handshakeOp = new HandshakeOp(channel);
		// The completion is attached after construction because it needs a reference to the op
		// itself.
		handshakeOp.completion(new Runnable() { public void run() { onHandshakeReadComplete(handshakeOp); } });
		handshakeOp.start();
		
		log.log(Level.FINEST,"Websocket channel {0} accepted", channel);
		
		// Returns at once; the handshake continues asynchronously.
		return true;
	}
	
	/** Called when websocket handshake request is read. Completes the handshake adn kickstarts the routing token reading procedure
	 * @param op the handshake operation used for reading the request
	 */
	protected void onHandshakeReadComplete(HandshakeOp op){
		
		log.log(Level.FINEST,"Handshake read complete for {0} : status {1}", new Object[]{ op.getChannel(),op.status() });
		
		// A failed or timed-out handshake read closes the channel and stops the chain.
		if (op.status() < 0) {
			log.log(Level.WARNING, "Failed to read websocket handshake for {0} : status {1}", new Object[]{ op.getChannel(),op.status() });
			closeChannel(op.getChannel());
			
			return;
		}
		
		// The request parsed by the read and the channel's output are handed to the response op.
		HandshakeResponseOp responseOp = new HandshakeResponseOp(op.request, op.getChannel().output());
		responseOp.completion(new Runnable() { public void run() { onHandshakeResponseComplete(op, responseOp); } });
		responseOp.start();
		
	}
	
	 /** No routing protocol response is sent on a websocket channel; the completion is run directly.
	  */
	protected void sendProtocolResponse(AsyncChannel channel, RoutingProtocol.Status status, Runnable completion) {
		log.log(Level.FINE,"No RP response required for {0}", channel);
		// The completion runs on the service executor rather than inline.
		executor().execute(completion);
	}
	
	/** Called when the routing token validation is completed */
	@Override
	protected void onRoutingComplete(AsyncRouterChannelService.ValidateRoutingTokenOp op, Vector<String[]> properties){
		
		// Base routing handling runs first; the protocol is added to the properties afterwards.
		super.onRoutingComplete(op, properties);
		
		String protocol=null;
		AsyncRouterChannelService.ReadRoutingTokenOp readOp = op.getReadTokenOp();
		// Only a websocket token reader carries a protocol; for any other read op it stays null
		// and the address is left unchanged.
		if(readOp instanceof ReadWSRoutingTokenOp){
			ReadWSRoutingTokenOp readWsOp = (ReadWSRoutingTokenOp)readOp;
			protocol = readWsOp.getProtocol();
		}
		
		// protocol may be null, then the address is left without one and the client uses its default
		log.log(Level.FINEST,"Adding websocket protocol {0} to {1}",new Object[]{protocol, op.getChannel()});

		addProtocolToAddress(properties, protocol);
	}

	private void addProtocolToAddress(Vector<String[]> properties, String protocol){

		String[] addressProp = null;
		
		// The first two-element property whose name matches the address key, ignoring case, is
		// taken; entries of other sizes or with null parts are skipped.
		for(String prop[] : properties){
			if(prop.length!=2 || prop[0] == null || prop[1] == null)
				continue;
			if(prop[0].equalsIgnoreCase(Connector.PROPERTY_ADDRESS)){
				addressProp = prop;
				break;
			}
		}
		
		// Example: address host:8080 with protocol XML becomes host:8080:XML, the three-part form
		// the client's connect splits back into address and protocol. Removing and re-adding moves
		// the entry to the end of the vector.
		if(addressProp != null && protocol != null){
			properties.remove(addressProp);
			addressProp[1] += ":" + protocol;
			log.log(Level.FINEST,"Updating address property to {0}", addressProp[1]);
			properties.add(addressProp);
		}
	}

	protected void onHandshakeResponseComplete(HandshakeOp op, HandshakeResponseOp response){
		
		log.log(Level.FINEST,"Handshake response complete for {0} : status {1}", new Object[]{ op.getChannel(),response.status() });
		
		// A failed response write closes the channel instead of reading a routing token.
		if (response.status() < 0) {
			log.log(Level.WARNING, "Failed to complete websocket handshake for {0} : status {1}", new Object[]{ op.getChannel(),response.status() });
			closeChannel(op.getChannel());
			return;
		}

		// The token reader gets the channel, the parsed request for its version and protocol, and
		// the compression flag the response settled on.
		final ReadWSRoutingTokenOp readTokenOp = new ReadWSRoutingTokenOp(op.getChannel(), op.getRequest(), response.isCompressed());
		readTokenOp.completion( new Runnable(){ public void run(){onRoutingTokenReadComplete(readTokenOp);}} );

		readTokenOp.start();
	}

	
	/** Initialise the service from a configuration element
	 * Reads optional elements from the config file, the defaults are used if not specified
	 * Expects a dispatcher to be specified in the configuration, this implementation will not function correctly without it
	 */
	public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException {

		// Base configuration is read first, so subBinding is defaulted at the end only if it left
		// none.
		super.initialize(element, idMap);
		
		final String TAG_WEBSOCKETCOMPRESSION = "websocketCompression";
		final String COMPRESSION_ON = "on";
		final String COMPRESSION_OFF = "off";

		final String TAG_WEBSOCKETTIMEOUT = "websocketTimeout";
		final String TAG_WEBSOCKETREADSIZE = "websocketReadSize";
		
		// Required because every HandshakeOp passes this dispatcher to its timed read.
		dispatcher = (AsyncDispatcher) idMap.get(InternalId.DISPATCHER);
		if (dispatcher == null) {
			throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", element);
		}

		String compression = XMLConfigurationUtils.getUniqueElementText(element, TAG_WEBSOCKETCOMPRESSION);
		// A missing element means on; on and off match in any case; any other text turns
		// compression off and is only logged.
		if (compression == null){
			// default is true
			websocketCompression = true;
		} else if (compression.equalsIgnoreCase(COMPRESSION_ON)) {
			websocketCompression = true;
		} else if (compression.equalsIgnoreCase(COMPRESSION_OFF)) {
			websocketCompression = false;
		} else {
			websocketCompression = false;
			log.log(Level.FINE, "Invalid value for the websocket compression: {0}", compression);
		}		
		
		String timeout = XMLConfigurationUtils.getUniqueElementText(element, TAG_WEBSOCKETTIMEOUT);
		if(timeout != null){
			// A value that does not parse fails configuration rather than falling back to the
			// default.
			try {
				handshakeTimeout = Long.parseLong(timeout);
			} catch (NumberFormatException e){
				log.log(Level.INFO, "Parse failure, websocket timeout: {0}", timeout);
				throw new XMLConfigurationException("Invalid websocket timeout value: " + timeout, element);
			}
		}
		
		String readSize = XMLConfigurationUtils.getUniqueElementText(element, TAG_WEBSOCKETREADSIZE);
		if(readSize != null){
			// Same rule as the timeout: an unparsable read size throws.
			try {
				handshakeReadBufferSize = Integer.parseInt(readSize);
			} catch (NumberFormatException e){
				log.log(Level.INFO, "Parse failure, websocket read size: {0}", readSize);
				throw new XMLConfigurationException("Invalid websocket read size value: " + readSize, element);
			}
		}
		
		// Uses the websocket binding when the base configuration set none.
		if (subBinding == null)
			subBinding = DEFAULT_WEBSOCK_BINDING;
	}
	
	/**
	 * Example: sub-service text, then :binding if one is set, then <- Websocket.
	 */
	public String toString(){ return subService+(listener.binding()!=null?":"+listener.binding():"")+" <- Websocket"; }
}
