package async.channel.websocket;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;

/** Utility class to handle the parsing of the websocket data frame to extract the content data 
 * HOW IT WORKS: 
 * Request will be parsed for the first two bytes initially using the parseVersion13Length() method
 * This gets the opcode, the data length (length of data of the request)
 * and whether or not it is masked (bit set or not)
 * If the data length is 0, then depending on the opcode it can be a close request (8), a ping request (9), or one to be ignored
 * If there is data in that request it will be read with parseVersion13Remainder(), which unmasks
 * (and, if needed, decompresses) the data, of which the data length is found in the previous step.
 * 
 * Private methods parse13FirstByte(), parse13Length(), parse13Remaining(), getLength(), handlePing(), handleClose()
 * Parse individual parts of the websocket data frame and load the relevant information into the relevant
 * fields, to be read by the caller through the getters
 * Private utility method getLength() used to convert a set of bytes (2 or 8) into a long
 * The ping() and closed() flags tell the caller that the frame is not a routing token but a control frame.
 */
public class WebsocketFrame {
	
	private static final Logger log = Logger.getLogger(WebsocketFrame.class.getName());
	
	/** Constants used to extract data from the websocket frame */
	private static final int LENGTH_PLUS2 = 126;
	private static final int LENGTH_PLUS8 = 127;
	
	/** Frame opcodes */
	private static final int OPCODE_TEXT = 1;
	private static final int OPCODE_CONT = 0;
	private static final int OPCODE_BIN = 2;	
	private static final int OPCODE_CLOSE = 8;
	private static final int OPCODE_PING = 9;
	private static final int OPCODE_PONG = 10;
	
	/** The length of the mask in bytes */
	private static final int MASK_LENGTH = 4;
	
	/** Boolean value determining whether the WebsocketFrame frame supports compression or not */
	private boolean supportCompression = false;
	
	/** Boolean value saying whether the data in the frame will be compressed or not */
	private boolean compressed = false; // RSV 1
	
	/** Value of the opcode, this could be pong numbers/text etc. whatever the client request it at */
	private int opcode = -1;
	
	/** Data length parameter, obtained from parsing the data bytes, good to determine whether there is any to be read or not */
	private int length = 0;
	
	/** FIN bit of the first byte, set when this is the final fragment of a message */
	private boolean finalFragment = false;
	
	/** Will tell us whether the message is masked or not, this will become obvious when parsing the second byte and the payload length*/
	private boolean masked = false;
	
	/** Flags telling whether the frame was a close or ping control frame */
	private boolean closed = false; 
	/**
	 * Set by handlePing and never cleared, so a frame object describes one parsed frame.
	 */
	private boolean ping = false;
	
	/** The payload data of the frame */
	private byte[] data;
	
	// Close frame to be sent back
	private byte[] response; 
	
	/** Constructor 
	 * @param compr whether the client supports compression or not. 
	 */
	public WebsocketFrame (boolean compr){
		supportCompression = compr;
	}
	
	/** Extracts the data frame and parses it to extract opcode, data length and the mask flag.  */
	public int parseVersion13Length(ByteBuffer buffer){
		
		try {
			this.opcode = parse13FirstByte(buffer);
			// The length is kept as an int, so the 64-bit extended length is narrowed by this
			// cast.
			this.length = (int)parse13Length(buffer);
	
			// A frame with payload returns 0 here; close and ping are then flagged in
			// parseVersion13Remainder.
			if (this.length != 0)
				return 0;
			
			switch (this.opcode) {
				case OPCODE_CLOSE:
					handleClose();
					break;
				case OPCODE_PING:
					handlePing();
					return 0;
				default:
					return 0;
			}
			
		} catch (BufferUnderflowException bue){
			// -5 means more bytes are needed, -8 a protocol error and -2 an empty close frame.
			return -5;
		} catch (WebsocketException wse) {
			log.log(Level.WARNING, "{0}", wse);
			return -8;
		}
		return -2;
	}
	
	/** Will parse the remaining data, to be used in cases when the data length is more than 0 
	 *
	 */
	public int parseVersion13Remainder(ByteBuffer buffer){
		
		try {	
			parse13Remaining(this.length, buffer);

			switch (this.opcode) {
				case OPCODE_TEXT:
				case OPCODE_BIN:
					break;
				case OPCODE_PONG:
					break;
				case OPCODE_CLOSE:
					handleClose();
					break;
				case OPCODE_PING:
					handlePing();
					break;
				default:
					log.log(Level.FINE,"Unrecognised control code {0}.", this.opcode);
					break;
			}
			
		} catch (BufferUnderflowException bue){
			return -5;
		} catch (WebsocketException wse) {
			log.log(Level.WARNING, "{0}", wse);
			return -8;			
		}
		// A close with payload still returns 0, so callers check closed().
		return 0;
	}

	public int parseHixie76(ByteBuffer buffer){
		try {
			byte firstByte = buffer.get();
			
			if (firstByte != 0x00)
				throw new WebsocketException("Invalid data framing. The first byte is not 0x00");
			
			// The frame is read by absolute index, so it must start at index 0 and end at the
			// limit.
			byte lastByte = buffer.get(buffer.limit()-1);
			
			if (lastByte != (byte)0xFF)
				throw new WebsocketException("Invalid data framing. The last byte is not 0xFF");
			
			// The payload is everything between the leading 0x00 and the trailing 0xFF, so limit
			// minus 2 bytes.
			data = new byte[buffer.limit()-2];
			
			// data framing bytes are not present
			for (int i = 1; i < buffer.limit()-1; i++){
				data[i-1] = buffer.get(i);
			}

		} catch (WebsocketException wse){
			log.log(Level.WARNING, "{0}", wse);
			return -8;
		}
		return 0;
	}
	
	// getters
	public int getBodyLength() { 
		
		// The four mask bytes come before the payload, so a masked ten-byte payload needs 14
		// bytes.
		if (masked)
			return length + MASK_LENGTH;
		return length;
	}
	public byte[] getData() 	{ return this.data; }
	public boolean ping() 		{ return this.ping; }
	public boolean closed() 	{ return this.closed; }
	public byte[] getResponse() { return this.response; }
	
	
	/***************************** 
	 * 									*
	 * private utility methods *
	 * 									  *
	 ******************************/

	/** Convenience method to parse the first byte of the data frame that contains the FIN bit, the RSV bits and the opcode
	 * @param buffer the buffer containing the headers from which the information is extracted
	 * @throws web socket exception if the values of the parameters are set wrong
	 * @return integer of the opcode to be handled by the rest of the decode process
	 */
	private int parse13FirstByte(ByteBuffer buffer) throws WebsocketException {
		
		// extract the first byte from the buffer, it holds all the interesting parameters
		byte firstByte = buffer.get();
		
		// FIN is saying whether the data fragment has completed or not
		if ((firstByte & (1<<7)) != 0)
			finalFragment = true;
		
		// RSV1, 2 and 3 parameters should be set if there was extensions negotiated during handshake
		if (!supportCompression){
			// Without compression all three RSV bits (0x70) must be clear.
			if ((firstByte & (7 << 4)) != 0)
				throw new WebsocketException("Extension bytes are incorrectly set.");	
		} else {
			// With compression RSV2 and RSV3 (0x30) must be clear and RSV1 marks a compressed
			// payload.
			if ((firstByte & (3 << 4)) != 0)
				throw new WebsocketException("Extension bytes are incorrectly set.");	
			// 6 1<<6 == 64 ---- b0100 0000
			if ((firstByte & (1 << 6)) != 0)
				compressed = true;
		}
		
		// the opcode is held in the low four bits
		return (firstByte & 0x0f);
	}
	
	/** Utility method that parses the second byte of the headers: the length of the data (if any), as well as what masking is present */
	private long parse13Length(ByteBuffer buffer) throws WebsocketException {

		byte secondByte = buffer.get();
		
		// Client frames must be masked, so an unmasked frame is rejected.
		if ( (secondByte & (1 << 7)) != 0)
			masked = true;
		else
			throw new WebsocketException("The client data is not masked.");
		
		long length = (secondByte & 0x7F);

		// A 7-bit length of 126 means a 2-byte length follows and 127 means an 8-byte one; second
		// byte 0xFE followed by 0x01 0x00 is a masked 256-byte payload.
		if (length >= LENGTH_PLUS2){
			if (length == LENGTH_PLUS2)
				length = getLength(buffer, 2);
			else if (length == LENGTH_PLUS8)
				length = getLength(buffer, 8);
			else throw new WebsocketException("Invalid length parameter: " + length);
		}
		
		return length;
	}
	
	/** Reads the data of the frame and unmasks it with the respective mask
	 * @param length length of the data to be read
	 * @param buffer the buffer from which the data is extracted
	 * @throws 	WebsocketException if the data cannot be decompressed
	 */
	private void parse13Remaining(long length, ByteBuffer buffer) throws WebsocketException {
		
		// create a byte array for the mask value, it is four bytes long
		byte[] mask = new byte[MASK_LENGTH];

		// get the mask value as a set of bytes/integer value
		if (masked)
			buffer.get(mask);

		// Create an array to hold the incoming data
		int dataLength = (int)length;
		// buffer.get throws BufferUnderflowException if the payload is incomplete, which the
		// caller reports as -5.
		data = new byte[dataLength];
		// passed to get() an array is filled with the remaining elements from the buffer
		buffer.get(data);

		if (masked) {	
			// Perform the exclusive OR of each byte from the data against the mask (which is of length 4). 
			for (int i = 0; i < data.length; i++)
				data[i] = (byte)(data[i] ^ mask[i%MASK_LENGTH]);
		}
		
		// Decompression comes after unmasking, because the mask covers the compressed bytes.
		if (compressed){
			decompressData();
		}
	}
	
	/** Utility method to read an extended length field of "noOfbytes" bytes (either 2 or 8)
	 * @param buffer the buffer containing the headers from which the information is extracted
	 * @param noOfbytes the number of bytes holding the length
	 * @return the length value
	 */
	private long getLength(ByteBuffer buffer, int noOfbytes){
	
		// extract the bytes
		byte[] lengthData = new byte[noOfbytes];
		buffer.get(lengthData);
		// read the bytes as an unsigned big-endian number
		BigInteger lengthAsLong = new BigInteger(1, lengthData);
		// Signum 1 reads the bytes as unsigned big-endian, so {0x01, 0x00} gives 256.
		return lengthAsLong.longValue();
	}
	
	/** Turns the Ping parameter on */
	private void handlePing(){
		this.ping = true;
	}
	
	/** If a request to close the frame has been parsed, sets the closed flag on */
	private void handleClose(){
		closed = true;
		log.log(Level.FINEST,"Handling a close frame");
		// We'll write back a close frame
		this.response = new byte[2];
		// 0x88 is FIN plus close opcode 8, and 0x00 is unmasked with zero length: an empty close
		// frame.
		response[0] = (byte)0x88;
		response[1] = (byte)0x0;
	}
	
	private void decompressData() throws WebsocketException {
		try {
			// nowrap reads raw deflate data without a zlib header or checksum.
			Inflater inflater = new Inflater(true);
			inflater.setInput(data, 0, data.length);
			
			byte[] out = new byte[4096];
			int offset = 0;
			while (!inflater.finished()){
				// The output starts at 4096 bytes and doubles whenever it is full.
				if (offset == out.length)
					out = Arrays.copyOf(out, out.length * 2);
				int inflated = inflater.inflate(out, offset, out.length - offset);

				// A stream that ends without a final deflate block never reports finished, so a
				// zero return also ends the loop.
				if (inflated <= 0){
					break;
				}
				offset += inflated;
			}
			inflater.end();
			
			data = Arrays.copyOfRange(out, 0, offset);
			
		} catch(Exception e){
			// Any inflate failure, malformed input included, is reported as a WebsocketException.
			throw new WebsocketException("Unable to decompress the routing token");
		}	
	}
}
