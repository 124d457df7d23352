package async.channel.websocket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** The websocket opening handshake (RFC 6455 version 13, and the older Hixie-76) and the routing token
 * carried by the first websocket message.
 * 
 * @see WebsocketFrame
 */
public class Websocket {

	/** Matches a whole, possibly partial, HTTP request carrying an "Upgrade: websocket" header */
	public static final Pattern UPGRADE_HEADER_RE = Pattern.compile(".*\r\nUpgrade:[ \t]*websocket[ \t]*\r\n.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The protocol versions understood */
	private static final int VERSION_13 = 13;
	private static final int VERSION_HIXIE76 = 76;

	/** The GUID appended to the client key for the RFC 6455 Sec-WebSocket-Accept value */
	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private static final String CRLF = "\r\n";
	private static final String BLOCK_END = "\r\n\r\n";

	/** The length of the Hixie-76 request body (key3) */
	private static final int HIXIE76_KEY3_LENGTH = 8;

	/** The Hixie-76 closing frame, sent back in reply to the client's */
	private static final byte[] HIXIE76_CLOSE = {(byte)0xFF, 0x00};

	/** The opening handshake request sent by the client */
	public static class HandshakeRequest {

		private int version = -1;
		private String resource;
		private final Map<String,String> headers = new HashMap<>();
		private long key1;
		private long key2;
		private byte[] key3;

		public HandshakeRequest() {
		}

		/** Reads the handshake request
		 * @param buffer the bytes received so far, from its position
		 * @return 0 when the request is complete, and the buffer's position is set after it; -5 if more bytes are needed
		 * @throws WebsocketException if the request is not a valid or supported websocket handshake
		 */
		public int read(ByteBuffer buffer) throws WebsocketException {
			byte[] bytes = new byte[buffer.remaining()];
			buffer.duplicate().get(bytes);
			String text = new String(bytes, StandardCharsets.ISO_8859_1);

			int end = text.indexOf(BLOCK_END);
			if (end < 0)
				return -5;
			int length = end + BLOCK_END.length();

			String[] lines = text.substring(0, end).split(CRLF);
			String[] requestLine = lines[0].split(" ");
			if (requestLine.length != 3 || !requestLine[0].equals("GET") || !requestLine[2].startsWith("HTTP/"))
				throw new WebsocketException("Invalid handshake request line: " + lines[0]);
			resource = requestLine[1];

			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon <= 0)
					throw new WebsocketException("Invalid handshake header: " + lines[i]);
				headers.merge(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim(),
						(a, b) -> a + ", " + b);
			}

			if (!"websocket".equalsIgnoreCase(headers.get("upgrade")))
				throw new WebsocketException("Not a websocket upgrade request");

			String wsVersion = headers.get("sec-websocket-version");
			if (wsVersion != null) {
				if (!wsVersion.equals(String.valueOf(VERSION_13)))
					throw new WebsocketException("Unsupported websocket version: " + wsVersion);
				if (headers.get("sec-websocket-key") == null)
					throw new WebsocketException("Missing Sec-WebSocket-Key");
				version = VERSION_13;
			} else if (headers.get("sec-websocket-key1") != null && headers.get("sec-websocket-key2") != null) {
				if (headers.get("host") == null)
					throw new WebsocketException("Missing Host");
				if (bytes.length < length + HIXIE76_KEY3_LENGTH)
					return -5;
				key1 = hixie76KeyNumber(headers.get("sec-websocket-key1"));
				key2 = hixie76KeyNumber(headers.get("sec-websocket-key2"));
				key3 = Arrays.copyOfRange(bytes, length, length + HIXIE76_KEY3_LENGTH);
				length += HIXIE76_KEY3_LENGTH;
				version = VERSION_HIXIE76;
			} else {
				throw new WebsocketException("Unsupported websocket handshake");
			}

			buffer.position(buffer.position() + length);
			return 0;
		}

		public int getVersion() { return version; }

		/** @return the sub-protocol chosen: the first one the client offered in Sec-WebSocket-Protocol, or null */
		public String getProtocol() {
			String protocols = headers.get("sec-websocket-protocol");
			return protocols == null ? null : protocols.split(",")[0].trim();
		}

		/** @return whether the client offered the permessage-deflate extension */
		private boolean offersDeflate() {
			String extensions = headers.get("sec-websocket-extensions");
			if (extensions == null)
				return false;
			for (String extension : extensions.split(","))
				if (extension.split(";")[0].trim().equalsIgnoreCase("permessage-deflate"))
					return true;
			return false;
		}

		/** The number of a Hixie-76 key: its digits divided by its spaces */
		private static long hixie76KeyNumber(String key) throws WebsocketException {
			String digits = key.replaceAll("[^0-9]", "");
			int spaces = key.length() - key.replace(" ", "").length();
			if (digits.isEmpty() || digits.length() > 10 || spaces == 0)
				throw new WebsocketException("Invalid Hixie-76 key: " + key);
			long number = Long.parseLong(digits);
			if (number % spaces != 0)
				throw new WebsocketException("Invalid Hixie-76 key: " + key);
			return number / spaces;
		}
	}

	/** The server's answer to a {@link HandshakeRequest} */
	public static class HandshakeResponse {

		private final HandshakeRequest request;
		private final boolean compressionAllowed;
		private boolean compression = false;
		private byte[] response;

		/**
		 * @param request the request answered
		 * @param compressionAllowed whether permessage-deflate may be accepted if the client offers it
		 */
		public HandshakeResponse(HandshakeRequest request, boolean compressionAllowed) {
			this.request = request;
			this.compressionAllowed = compressionAllowed;
		}

		/** Makes the response a short HTTP error
		 * @param status the HTTP status; anything other than a 4xx or 5xx status gives 400
		 */
		public void error(int status) {
			int code = (status >= 400 && status < 600) ? status : 400;
			compression = false;
			response = ("HTTP/1.1 " + code + " Websocket Handshake Failed" + CRLF + "Connection: close" + CRLF
					+ "Content-Length: 0" + BLOCK_END).getBytes(StandardCharsets.ISO_8859_1);
		}

		/** Makes the response accepting the request
		 * @throws WebsocketException if the request has not been read
		 */
		public void generateResponse() throws WebsocketException {
			String protocol = request.getProtocol();
			StringBuilder sb = new StringBuilder();

			if (request.getVersion() == VERSION_13) {
				String key = request.headers.get("sec-websocket-key");
				byte[] accept = digest("SHA-1", (key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1));
				compression = compressionAllowed && request.offersDeflate();

				sb.append("HTTP/1.1 101 Switching Protocols").append(CRLF);
				sb.append("Upgrade: websocket").append(CRLF);
				sb.append("Connection: Upgrade").append(CRLF);
				sb.append("Sec-WebSocket-Accept: ").append(Base64.getEncoder().encodeToString(accept)).append(CRLF);
				if (protocol != null)
					sb.append("Sec-WebSocket-Protocol: ").append(protocol).append(CRLF);
				if (compression)
					sb.append("Sec-WebSocket-Extensions: permessage-deflate").append(CRLF);
				sb.append(CRLF);
				response = sb.toString().getBytes(StandardCharsets.ISO_8859_1);

			} else if (request.getVersion() == VERSION_HIXIE76) {
				// an absent Origin is sent back as "null", the serialization of an opaque origin
				String origin = String.valueOf(request.headers.get("origin"));
				String scheme = origin.startsWith("https:") ? "wss://" : "ws://";

				sb.append("HTTP/1.1 101 WebSocket Protocol Handshake").append(CRLF);
				sb.append("Upgrade: WebSocket").append(CRLF);
				sb.append("Connection: Upgrade").append(CRLF);
				sb.append("Sec-WebSocket-Origin: ").append(origin).append(CRLF);
				sb.append("Sec-WebSocket-Location: ").append(scheme).append(request.headers.get("host"))
						.append(request.resource).append(CRLF);
				if (protocol != null)
					sb.append("Sec-WebSocket-Protocol: ").append(protocol).append(CRLF);
				sb.append(CRLF);
				byte[] header = sb.toString().getBytes(StandardCharsets.ISO_8859_1);

				// the answer: MD5 of the two key numbers (big-endian 32 bits each) and key3
				ByteBuffer challenge = ByteBuffer.allocate(8 + HIXIE76_KEY3_LENGTH);
				challenge.putInt((int)request.key1).putInt((int)request.key2).put(request.key3);
				byte[] answer = digest("MD5", challenge.array());

				response = Arrays.copyOf(header, header.length + answer.length);
				System.arraycopy(answer, 0, response, header.length, answer.length);

			} else {
				throw new WebsocketException("No websocket handshake request to answer");
			}
		}

		/** @return whether permessage-deflate was accepted */
		public boolean getCompression() { return compression; }

		/** @return the exact length in bytes of the response */
		public int getLength() { return response == null ? 0 : response.length; }

		/** Writes the response into the buffer, which must have {@link #getLength()} bytes remaining
		 * @throws WebsocketException if no response has been made
		 */
		public void writeResponse(ByteBuffer buffer) throws WebsocketException {
			if (response == null)
				throw new WebsocketException("No websocket handshake response generated");
			buffer.put(response);
		}

		private static byte[] digest(String algorithm, byte[] input) throws WebsocketException {
			try {
				return MessageDigest.getInstance(algorithm).digest(input);
			} catch (NoSuchAlgorithmException e) {
				throw new WebsocketException("No " + algorithm + " digest: " + e);
			}
		}
	}

	/** Reads the routing token from the first websocket message, using {@link WebsocketFrame}.
	 * The return values are 0 when done, -5 when more bytes are needed, -2 for a close frame (see
	 * {@link #getControlFrameResponse()}) and other negative values for protocol errors.
	 */
	public static class RoutingToken {

		private final int version;
		private final WebsocketFrame frame;
		private int bodyLength = 0;

		/**
		 * @param version the version of the handshake request
		 * @param compression whether permessage-deflate was accepted
		 */
		public RoutingToken(int version, boolean compression) {
			this.version = version;
			frame = new WebsocketFrame(compression);
		}

		/** Reads the frame header from the buffer's position; for version 13 the position is moved after it */
		public int readTokenLength(ByteBuffer buffer) {
			if (version == VERSION_13)
				return frame.parseVersion13Length(buffer);

			// Hixie-76: a text frame 0x00 .. 0xFF, or the closing frame 0xFF 0x00
			int start = buffer.position();
			if (!buffer.hasRemaining())
				return -5;
			if (buffer.get(start) == HIXIE76_CLOSE[0]) {
				if (buffer.remaining() < HIXIE76_CLOSE.length)
					return -5;
				return buffer.get(start + 1) == HIXIE76_CLOSE[1] ? -2 : -8;
			}
			if (buffer.get(start) != 0x00)
				return -8;
			for (int i = start + 1; i < buffer.limit(); i++) {
				if (buffer.get(i) == (byte)0xFF) {
					bodyLength = i - start + 1;
					return 0;
				}
			}
			return -5;
		}

		/** @return the number of bytes {@link #readTokenBody(ByteBuffer)} reads */
		public int getTokenBodyLength() { return version == VERSION_13 ? frame.getBodyLength() : bodyLength; }

		/** Reads the rest of the frame, leaving the buffer's position after it */
		public int readTokenBody(ByteBuffer buffer) {
			int status;
			if (version == VERSION_13) {
				status = frame.parseVersion13Remainder(buffer);
			} else {
				if (buffer.remaining() < bodyLength)
					return -5;
				ByteBuffer frameBuffer = buffer.slice();
				frameBuffer.limit(bodyLength);
				status = frame.parseHixie76(frameBuffer);
				buffer.position(buffer.position() + bodyLength);
			}
			if (status == 0 && frame.closed())
				return -2;
			return status;
		}

		public byte[] getToken() { return frame.getData(); }

		/** @return the control frame to send back after a close frame */
		public byte[] getControlFrameResponse() {
			return version == VERSION_13 ? frame.getResponse() : HIXIE76_CLOSE;
		}
	}
}
