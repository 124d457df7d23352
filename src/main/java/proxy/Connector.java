package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.AsyncConnectOp;
import async.channel.AsyncListenOp;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An instance of Connector sets up incoming channel connections and attempts to open corresponding outgoing connections.
 * If successful the two connections are added to a Connection which obtains data from each and forwards it to the other.
 */
public class Connector implements Runnable {

	private static final Logger log = Logger.getLogger(Connector.class.getName());
	
	public static final String PROPERTY_ADDRESS = "connector.address";

	/**
	 * Static so connection ids are unique across all Connector instances, not per connector.
	 */
	private static final Object monitor = new Object();
	private static long nextConnectionId = 0;	// Next connection identifier
	
	private AsyncListenOp listener;			// Listener attached to service
	private AsyncChannelClient client;		// Client to attempt connected from
	private String defaultAddress;			// Default client address
	
	public Connector(AsyncChannelService server, String binding, AsyncChannelClient client, String address) {
		// The listener is started as soon as the connector is built; no separate start() call is
		// needed.
		listener = server.listen(this, binding);
		this.client = client;
		defaultAddress = address;
		listener.start();
	}

	public final Executor executor() {
		return listener.executor();
	}

	/**
	 * The connector is handed to listen() as its runnable; this callback does nothing.
	 */
	public void run() {
	}

	public void stop() {
		listener.cancel();
	}

	public void start() {
		listener.start();
	}

	/**
	 * An operation that connects both the server and client channels and creates a connection to move data between them.
	 */
	public class CreateConnectionOp extends AsyncOp {

		private AsyncAcceptOp acceptOp;		// Initial accept operation
		private AsyncConnectOp connectOp;	// Follow on connect operation
		private Connection connection = null; // Connection result

		public CreateConnectionOp(Runnable completion) {
			super(completion);
		}
		
		/**
		 * Get created connection result. 
		 * @return Connection (or null if the operation wasn't successful)
		 */
		public final Connection result() {
			// Non-null only after the operation completed with OK.
			return connection;
		}
				
		/*
		 * Start accepting the server connection
		 */
		@Override
		public final void start() {
			log.finer("accepting connection");
			// Accepting comes first; the outgoing connect starts only from onAccepted, after a
			// channel exists.
			acceptOp = listener.accept(new Runnable() {
				@Override
				public void run() {
					onAccepted();
				}});
			acceptOp.start();
		}

		/**
		 *  Cancel operation.
		 */
		@Override
		public final void cancel() {
			log.finest("");
			if (acceptOp != null)
				acceptOp.cancel();
			if (connectOp != null)
				connectOp.cancel();
		}

		/**
		 * Return the executor operation runs on.
		 */
		@Override
		public final Executor executor() {
			return Connector.this.listener.executor();
		}

		/*
		 * If we successfully accepted the server connection try to connect the client.
		 * Otherwise complete the operation with the result of the accept.
		 */
		private void onAccepted() {
			
			// A negative status is a failure; it is saved before acceptOp is cleared.
			if (acceptOp.status() < 0) {
				
				int ret = acceptOp.status(); 

				log.log(Level.FINE, "accept failed: {0}", AsyncStatus.toString(acceptOp.status()));
				acceptOp = null;
				complete(ret);
			}
			else {
				// A successful accept without a channel completes with UNEXPECTED and no connect
				// is attempted.
				if (acceptOp.result() == null)
				{
					log.severe("ERROR: Accepted connection without valid channel");
					complete(AsyncStatus.UNEXPECTED);
					acceptOp = null;
					return;
                }

                // The first property that is exactly a two-entry pair named connector.address
                // overrides the default address.
                String address = defaultAddress;

				Vector<String []> props = acceptOp.getProperties();
				if (props != null) {
					/*
					 * Get client connection address from properties (if present)
					 */
					for (String [] p : props) {
						if (p.length == 2 && p[0].equals(PROPERTY_ADDRESS)) {
							address = p[1];
							break;
						}
					}
					/*
					 * Ensure the client uses the same properties as the server
					 */
					if (props.size() > 0) {
						client.setProperties(props);
					}
				}

				log.log(Level.FINE, "connecting client to {0}", address);
				
				// A null address is still passed to connect; it only draws a warning.
				if (address == null) {
					log.warning("Warning: Attempting connection with no client address specified");
				}
				
				connectOp = client.connect(new Runnable() {
					@Override
					public void run() {
						onConnected();
					}},
					address);
				
				// If no connect operation can be created, the accepted channel is closed and the
				// operation completes with NORESOURCE.
				if (connectOp == null) {
					try {
						acceptOp.result().close();
					}
					catch (IOException iox) {
						log.log(Level.INFO, "close() exception:\n {0}", iox.toString());
					}
					complete(AsyncStatus.NORESOURCE);
				}
				else {
					connectOp.start();
				}
            }
        }

		/*
		 * If the client successfully connected finish up by creating the connection channel.
		 * Otherwise complete the operation with the result of the connect.
		 */
		private void onConnected() {

			int ret;

			if (connectOp.status() < 0) {
				log.log(Level.FINE, "connect failed: {0}", AsyncStatus.toString(connectOp.status()));

				ret = connectOp.status(); 

				// A failed connect closes the accepted channel so it is not left open without a
				// peer.
				try {
					acceptOp.result().close();
				}
				catch (IOException iox) {
					log.log(Level.INFO, "close() exception:\n {0}", iox.toString());
				}
			}
			else {
				if (connectOp.result() == null)
				{
					log.severe("ERROR: Connected without valid channel.");
					ret = AsyncStatus.UNEXPECTED; 
                }
				else {
					// Shared monitor: ids run 1 to Integer.MAX_VALUE; after MAX_VALUE the counter
					// resets to 0, so the next id is 1 again and 0 is never issued.
					synchronized (monitor) {
						if (nextConnectionId == Integer.MAX_VALUE)
							nextConnectionId = 0;
						connection = new Connection(executor(),
								null,
								acceptOp.result(),
								connectOp.result(),
								++nextConnectionId);
					}
					ret = AsyncStatus.OK;
				}
			}
			
            // Both references are cleared before completing, so a later cancel() has nothing to
            // cancel.
            connectOp = null;
            acceptOp = null;
            complete(ret);
        }

	}

	/**
	 * Create a new CreateConnectionOp.
	 * @param completion Operation completion action (may be null)
	 * @return New CreateConnectionOp instance
	 */
	public CreateConnectionOp createConnection(Runnable completion) {
		return new CreateConnectionOp(completion);
	}
}
