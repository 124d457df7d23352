package async.channel.websocket;

import async.AsyncStatus;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.channel.AsyncWriteOp;

import config.xml.XMLConfigurationException;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/** Extends AsyncSubChannelClient to add Websocket functionality to a base client.
 * <p> This class is a subchannel client, like its parent, meaning that it exists
 * only as a front end to a base client.  This class extends AsyncSubChannelClient,
 * which in turn is a subclass of the AsyncChannelClient class.</p>
 * @see AsyncSubChannelClient
 * @see AsyncChannelClient
 *
 */
public class AsyncWebsocketChannelClient extends AsyncSubChannelClient {

	/**
	 * Logs at FINEST the protocol header written after each connect.
	 */
	private static final Logger log = Logger.getLogger(AsyncWebsocketChannelClient.class.getName());

	/**Private class to handle the connection to a server socket.
	 */
	private final class ConnectOp extends AsyncConnectOp{
		
		private AsyncConnectOp subConnectOp;
		private AsyncWriteOp writeOp;
		
		/** Constructor, calls the parent class constructor, initiates the connectOp
		 * @param completion
		 * @param address
		 */
		ConnectOp(Runnable completion, String address, String protocol){
			super(completion);
			// The protocol header is written only after this sub-client connect completes, from
			// onConnectComplete.
			this.subConnectOp = subClient.connect(new Runnable(){public void run(){ onConnectComplete(protocol);}}, address);
			this.writeOp = null; 
		}
		
		@Override
		public Executor executor(){
			return subConnectOp.executor();
		}
		@Override
		public void start(){
			subConnectOp.start();
		}
		@Override
		public void cancel(){
			subConnectOp.cancel();
			// Cancel reaches whichever step is in flight: the connect, or the header write once it
			// has been created.
			if(writeOp != null)
				writeOp.cancel();
		}

		private void onConnectComplete(String protocol) {
			
			// A failed connect is passed on with its own negative status, and no header is
			// written.
			if(subConnectOp.status()<0){
				complete(subConnectOp.status());
				return;
			}
			
			if(protocol == null){
				log.log(Level.WARNING,"No protocol from websocket for channel {0}, using default", subConnectOp.result());
				protocol = "AIP";
			}
			
			byte[] header = {87 /*W*/, 69 /*E*/, 66 /*B*/, 83 /*S*/};

			// The two default protocol names are padded to four bytes, so "WEBS" plus "XML " makes
			// an eight-byte header; other names are sent as given.
			if(protocol.equals("AIP") || protocol.equals("XML"))
				protocol+=" ";
					
			log.log(Level.FINEST,"Writing {0} websocket header to client for {1}",new Object[]{protocol, subConnectOp.result()});
			
			ByteBuffer bb = ByteBuffer.allocate(header.length + protocol.getBytes().length);
			bb.put(header);
			bb.put(protocol.getBytes());

			bb.flip();
			// The write completion is what finishes the connect, so the op does not complete until
			// the header has gone out.
			writeOp = subConnectOp.result().output().write(new Runnable(){public void run(){onWriteComplete();}}, bb );
			writeOp.start();
		}		
		
		private void onWriteComplete() {
			if(writeOp.status()<0){
				complete(writeOp.status());
				return;
			}

			// Clean up write buffer
			writeOp = null;

			// Done
			connected =  subConnectOp.result();
			complete(AsyncStatus.OK);
		}
	}
	
	/** Connect to a server, using the abstract client
	 * @param completion the object to call when connect completes
	 * @param address the address to connect to
	 * @return AsyncConnectOp object that has initiated a connection
	 */
	public AsyncConnectOp connect(Runnable completion, String address) {
		
		// The address may carry a protocol as a third part, as appended by
		// AsyncWebsocketChannelService; "host:1234:XML" gives address "host:1234" and protocol
		// "XML".
		String[] addressParts = address.split(":");

		String protocol = null;
		
		// With more than three parts the protocol stays null and everything after the second part
		// is dropped.
		if(addressParts.length==3){
			protocol = addressParts[2];
		}
		
		// The address needs at least one colon, since the second part is read unconditionally.
		address = addressParts[0] + ":" + addressParts[1];
			
		return new ConnectOp(completion, address, protocol);
	}

	/** Initialise the async channel client
	 * 
	 * @param element the xml configuration
	 * @param idMap map to search for referenced objects
	 * @throws XMLConfigurationException if the config is invalid
	 */
	public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException {
		super.initialize(element, idMap);
	}
	
	@Override
	public String toString(){ return subClient + (address!=null?":"+address:"") + " -> Websocket";}
}
