/*
 * Runs a WebsocketService in front of a WebsocketClient route and drives it with raw HTTP and
 * hand-built frames. start makes keystores, has a separate JVM issue a token for the backend
 * address, and starts the gateway; handshake then opens a socket and upgrades it. The first binary
 * frame after the upgrade carries the token, after which the echo backend receives a header naming
 * the protocol followed by the client's frames; the last test parses one compressed frame directly
 * with WebsocketFrame.
 */
package async.channel.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

import proxy.TestGateway;

public class WebsocketServiceTest {

	/**
	 * Gateway port set by start and read by handshake, so start must run first.
	 */
	private int port;
	/**
	 * Token bytes read back from the issuer's file in start, sent as the payload of the first
	 * frame.
	 */
	private byte[] token;

	/** A masked client frame */
	static byte[] frame(int opcode, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FIN bit set, opcode in the low bits.
		out.write(0x80 | opcode);
		// Short payloads fit the 7-bit length; longer ones use marker 126 and a 16-bit big-endian
		// length, so 40000 = 0x9C40 is written as 126, 0x9C, 0x40, since write keeps only the low
		// 8 bits of each int.
		if (payload.length < 126) {
			out.write(0x80 | payload.length);
		} else {
			out.write(0x80 | 126);
			out.write(payload.length >> 8);
			out.write(payload.length);
		}
		// Fixed mask: payload byte i is XORed with mask[i % 4], as client frames must be masked.
		byte[] mask = {0x12, 0x34, 0x56, 0x78};
		out.writeBytes(mask);
		for (int i = 0; i < payload.length; i++)
			out.write(payload[i] ^ mask[i % 4]);
		return out.toByteArray();
	}

	/** Starts a WebsocketService on port that admits a token, made with the issuer stand-in, routing to backend */
	private TestGateway start(ServerSocket backend) throws Exception {
		Path dir = TestGateway.newDir();
		Path gatewayKs = TestGateway.keystore(dir, "gateway.jks", "gateway");
		Path senderKs = TestGateway.keystore(dir, "sender.jks", "sender");
		String sender = dir.resolve("sender.cer").toString(), gatewayCert = dir.resolve("gateway.cer").toString();
		TestGateway.keytool("-exportcert", "-keystore", senderKs.toString(), "-storepass", "changeit", "-alias", "sender", "-file", sender);
		// The gateway keystore trusts the sender's certificate, and the gateway certificate is
		// exported for the issuer.
		TestGateway.keytool("-importcert", "-noprompt", "-keystore", gatewayKs.toString(), "-storepass", "changeit", "-alias", "trusted", "-file", sender);
		TestGateway.keytool("-exportcert", "-keystore", gatewayKs.toString(), "-storepass", "changeit", "-alias", "gateway", "-file", gatewayCert);
		String route = "127.0.0.1:" + backend.getLocalPort();
		Path tokenFile = dir.resolve("token");
		// The issuer runs in its own JVM with sun.security packages exported, takes the sender
		// key, the gateway certificate, the route and the current time, and writes the token to
		// tokenFile; its merged output is the failure message if it exits non-zero.
		Process issuer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED",
				"--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"stubs/TokenIssuer.java", senderKs.toString(), "changeit", "sender", gatewayCert, route,
				Long.toString(System.currentTimeMillis()), tokenFile.toString()).redirectErrorStream(true).start();
		String output = new String(issuer.getInputStream().readAllBytes());
		assertEquals(output, 0, issuer.waitFor());
		byte[] framed = Files.readAllBytes(tokenFile);
		// The first 8 bytes of the written file are left out of the token.
		token = Arrays.copyOfRange(framed, 8, framed.length);

		port = TestGateway.freePort();
		// Tokens signed by CN=sender may name only the echo backend's address; the gateway route
		// itself gives the client no address.
		return TestGateway.start(dir, "<proxy><services><service id='tcp' class='TcpService'/>"
				+ "<service id='ws' class='WebsocketService'><subService id='tcp'><binding>127.0.0.1:" + port + "</binding></subService>"
				+ TestGateway.keystoreElement(gatewayKs) + "<permittedRoute subject='CN=sender'><route>" + route + "</route></permittedRoute></service>"
				+ "</services><clients><client id='tcpc' class='TcpClient'/><client id='wsc' class='WebsocketClient'><subClient id='tcpc'/></client>"
				+ "</clients><routes><route><service id='ws'/><client id='wsc'/></route></routes></proxy>");
	}

	/** Connects to the service, does the handshake offering protocol (or none) and checks its answer */
	private Socket handshake(String protocol) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(15000);
		s.getOutputStream().write(("GET /gateway HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n" + (protocol == null ? "" : "Sec-WebSocket-Protocol: " + protocol + "\r\n")
				+ "Sec-WebSocket-Version: 13\r\n\r\n").getBytes());
		String response = "";
		// Reads one byte at a time up to the blank line that ends the headers, so no frame bytes
		// are taken from the stream.
		while (!response.endsWith("\r\n\r\n"))
			response += (char)s.getInputStream().read();
		// Both a 101 status and the accept value that goes with the fixed key are required.
		assertTrue(response, response.startsWith("HTTP/1.1 101 ")
				&& response.contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		return s;
	}

	@Test(timeout = 60000)
	public void tokenFrameIsRoutedAndFollowingFramesRelayed() throws Exception {
		try (ServerSocket backend = TestGateway.echoServer(); TestGateway gw = start(backend); Socket s = handshake("AIP")) {
			byte[] following = frame(2, "following frame".getBytes());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Token frame and the next frame go out in one write, so the gateway has to split them
			// itself.
			out.writeBytes(frame(2, token));
			out.writeBytes(following);
			s.getOutputStream().write(out.toByteArray());
			// the echoing backend sends back what it received
			byte[] echoed = s.getInputStream().readNBytes(8 + following.length);
			assertEquals("WEBSAIP ", new String(echoed, 0, 8, StandardCharsets.ISO_8859_1));
			assertArrayEquals(following, Arrays.copyOfRange(echoed, 8, echoed.length));
		}
	}

	@Test(timeout = 60000)
	public void closeFrameInPlaceOfTokenIsAnsweredAndEnds() throws Exception {
		try (ServerSocket backend = TestGateway.echoServer(); TestGateway gw = start(backend); Socket s = handshake("AIP")) {
			// Close frame with status 1000, 0x03E8, as its payload.
			s.getOutputStream().write(frame(8, new byte[] {0x03, (byte)0xE8}));
			InputStream in = s.getInputStream();
			// The gateway answers with an unmasked close frame with empty payload, 0x88 0x00, and
			// then closes.
			assertArrayEquals(new byte[] {(byte)0x88, 0x00}, in.readNBytes(2));
			assertEquals(-1, in.read());
		}
	}

	@Test(timeout = 60000)
	public void protocolOfTheHandshakeIsWrittenToBackend() throws Exception {
		try (ServerSocket backend = TestGateway.echoServer(); TestGateway gw = start(backend)) {
			// none offered: the client's default; one longer than four letters: written whole
			for (String[] c : new String[][] {{null, "WEBSAIP "}, {"binary", "WEBSbinary"}}) {
				try (Socket s = handshake(c[0])) {
					s.getOutputStream().write(frame(2, token));
					assertEquals(c[1], new String(s.getInputStream().readNBytes(c[1].length()), StandardCharsets.ISO_8859_1));
				}
			}
		}
	}

	@Test
	public void longCompressedFrameIsReadWhole() {
		// random bytes deflate to more than 32767 bytes, a 16-bit length with its top bit set
		byte[] payload = new byte[40000];
		// A fixed seed keeps the payload, and so the deflated length, the same on every run.
		new Random(1).nextBytes(payload);
		// nowrap true gives raw deflate data without a zlib header or trailer.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(payload);
		deflater.finish();
		byte[] deflated = new byte[50000];
		// deflate returns how many bytes it wrote into the 50000-byte buffer, and only those
		// become the frame payload.
		byte[] f = frame(2, Arrays.copyOf(deflated, deflater.deflate(deflated)));
		f[0] |= 0x40; // RSV1: compressed
		WebsocketFrame frame = new WebsocketFrame(true);
		ByteBuffer b = ByteBuffer.wrap(f);
		// Both parse steps must return 0 on this whole frame, and the inflated data must equal the
		// original 40000 bytes.
		assertEquals(0, frame.parseVersion13Length(b));
		assertEquals(0, frame.parseVersion13Remainder(b));
		assertArrayEquals(payload, frame.getData());
	}
}
