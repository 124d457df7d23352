package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * This implements the TCP channel client functionality.
 * 
 */
public class AsyncTcpChannelClient
extends AsyncChannelClient {

    private static final Logger log = Logger.getLogger(AsyncTcpChannelClient.class.getName());

	// Configuration tags
	private static final String TAG_TCPOPTIONS = "tcpOptions";

	private static final String TAG_NODELAY = "noDelay";
	private static final String TAG_KEEPALIVE = "keepAlive";
	
	/**
	 * The {@link async.dispatch.AsyncDispatcher}
	 * that this client instance will use.
	 */
	private AsyncDispatcher dispatcher;
	
	/**
	 * Both options are on unless initialize() overrides them. They are applied to each new socket
	 * in ConnectOp.start().
	 */
	private boolean noDelay = true;
	private boolean keepAlive = true;
	
	private class ConnectOp
	extends AsyncConnectOp
	implements Runnable {
      private SocketAddress socketAddress = null;
		private SocketChannel socketChannel;
		private AsyncOp selectOp;
		
		ConnectOp(Runnable completion, String address) {
			super(completion);
			setAddress(address);
		}
		
		private void socketAddress(SocketAddress socketAddress) {
			this.socketAddress = socketAddress;
		}
		
		/**
		 * Accepts "host:port" or a three-part "host:port:x" whose third part is ignored, so
		 * "localhost:8080:x" connects to port 8080. A null value, a wrong part count or a bad port
		 * leaves socketAddress null, and start() then completes UNEXPECTED.
		 */
		private boolean setAddress(String params) {
			if ( params == null )
				return false;
			String[] p = params.split(":");
			if ( p.length == 3 || p.length == 2 ) {
				String hostname = p[0];
				int port;
				try {
					port = Integer.parseInt(p[1]);
				} catch (NumberFormatException e) {
					log.log(Level.SEVERE, "Invalid port. Wanted <hostname>:<port>, found {0}", params);
					return true;
				}
				// The InetSocketAddress constructor tries to resolve the hostname here, on the
				// caller's thread. An unresolved address fails later in connect().
				InetSocketAddress clientAddress = new InetSocketAddress(hostname, port);
				socketAddress(clientAddress);
				return true;
			}
			
			log.log(Level.SEVERE, "Wanted <hostname>:<port>, found {0}", params);
			return false;
		}
		
		@Override
		public void start() {
			/*
			 - Create a non-blocking socket channel (create)
			 - Send a connection request to the server and remember this
			 - Create a select dispatched operation to detect when connection
			 finishes
			 OR
			 - If connection happens immediately, complete immediately
			 */
			status(AsyncStatus.PENDING);
			// Completes before any socket is opened, so there is nothing to close.
			if ( socketAddress == null ) {
				complete(AsyncStatus.UNEXPECTED);
				return;
			}
			
			// Create a new non-blocking socket channel
			try {
				socketChannel = SocketChannel.open();
	            socketChannel.socket().setTcpNoDelay(noDelay);
	            socketChannel.socket().setKeepAlive(keepAlive);

				// Non-blocking must be set before connect(), so connect() returns at once while
				// the handshake goes on.
				socketChannel.configureBlocking(false);
			} catch (Exception e) {
				// Include Socket.open() and configureBlocking() exceptions.
				log.log(Level.SEVERE, "Failed to create socket: {0}", e.toString());
				// We fail the operation immediately
				complete(AsyncStatus.NORESOURCE);
				return;
			}

			// Schedule a select operation now
			selectOp = dispatcher.select(this, socketChannel, SelectionKey.OP_CONNECT);
			
			// Actually try to connect to the server. If it succeeds immediately, then complete
			// the connect operation immediately.
			boolean hasConnected = false;
			try {
				log.log(Level.FINER, "connecting to {0}", socketAddress);
				hasConnected = socketChannel.connect(socketAddress);
			}
			catch ( ConnectException cex ) {
				log.log(Level.FINER, "connect() failed: {0}", cex.toString());
				closeSocket();
				complete(AsyncStatus.ERROR);
				return;
			}
			catch (Exception e) {
				log.log(Level.FINER, "connect() failed: {0}", e.toString());
				closeSocket();
				complete(AsyncStatus.NORESOURCE);
				return;
			}
			
			// An immediate connect completes right here and never starts the select.
			if ( hasConnected ) {
				// First, create a new channel object to pass to the completion handler
				connected = new AsyncTcpChannel(dispatcher, socketChannel);
				// Complete with connected channel
				complete(AsyncStatus.OK);
			} else {
				selectOp.start();
			}
		}
		
		/**
		 * Does nothing before start() has created the select.
		 */
		@Override
		public void cancel() {
			// We just cancel the select.
			// The select's completion handler will complete also THIS operation.
			if ( selectOp != null )
				selectOp.cancel();
		}
		
		@Override
		public final Executor executor() {
			return dispatcher.executor();
		}
		
		private void closeSocket() {
			try {
				socketChannel.close();
			} catch (IOException e) {
				log.log(Level.FINE, "close exception: {0}", e.toString());
			}
		}
		
		@Override
		public void run() {
			// Closes the socket that start() opened, since no channel will be handed out for it.
			if (selectOp.status() == AsyncStatus.CANCELLED ) {
				closeSocket();
				complete(AsyncStatus.CANCELLED);
			} else {
				// The connection attempt has finished

                // Complete the connection process
                log.finest("finish connect");
                try {
                    // A failed connect (refused, timed out) shows up here as an IOException and
                    // completes with ERROR.
                    socketChannel.finishConnect();
                    log.log(Level.FINER, "connected: {0}", socketChannel);
                } catch (IOException e) {
                    // make sure socket is closed on error, otherwise users have no way to get at it
                    log.log(Level.INFO, "finishConnect() exception: {0}", e.toString());
                    try {
                        socketChannel.close();
                    } catch (IOException e2) {
                        log.log(Level.FINE, "finishConnect()/close exception: {0}", e2.toString());
                    }
                    complete(AsyncStatus.ERROR);
                    return;
				}

				// First, create an AsyncTcpChannel object from the socketChannel
				connected = new AsyncTcpChannel(dispatcher, socketChannel);
				// Complete with connected channel
				complete(AsyncStatus.OK);
			}
		}
	}
	
	AsyncTcpChannelClient(AsyncDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	@Override
	public AsyncConnectOp connect(Runnable completion, String address) {
		return new ConnectOp(completion, address);
	}
	
	@Override
	public void initialize(Element element, Map<String, Object> idMap)
	throws XMLConfigurationException {

		// Without tcpOptions the defaults stay. Each option is read separately. parseBoolean gives
		// false for anything other than "true" in any case, so "yes" turns the option off.
		Element tcpOptions = XMLConfigurationUtils.getUniqueElement(
				element, TAG_TCPOPTIONS);
		
		// OK, if we do not have those just return.
		if ( tcpOptions == null )
			return;
		
		String noDelayText = XMLConfigurationUtils.getUniqueElementText(
				tcpOptions, TAG_NODELAY);
		
		if ( noDelayText != null )
			noDelay = Boolean.parseBoolean(noDelayText);

		String keepAliveText = XMLConfigurationUtils.getUniqueElementText(
				tcpOptions, TAG_KEEPALIVE);
		
		if ( keepAliveText != null )
			keepAlive = Boolean.parseBoolean(keepAliveText);
	}

	@Override
	public String toString() {
		return "TCP";
	}
}
