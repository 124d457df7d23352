/*
 * Runs a gateway from XML settings and checks TLS on both sides of it: an SSLService that accepts
 * TLS and reports the client certificate's subject, and an SSLClient that speaks TLS to a server
 * the test drives by hand with an SSLEngine. Each test builds keystores in a fresh directory,
 * starts the gateway on free local ports and talks to it through plain or TLS sockets, with echo
 * servers or a raw channel as backends.
 */
package async.channel.ssl;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.Test;

import proxy.TestGateway;

public class SSLChannelTest {

	/**
	 * Cipher suite settings shared by the TLS services below: one TLS 1.2 suite and one TLS 1.3
	 * suite.
	 */
	static final String CIPHERS = "<ciphersuites><cipher>TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256</cipher>"
			+ "<cipher>TLS_AES_128_GCM_SHA256</cipher><useCipherSuitesOrder>true</useCipherSuitesOrder></ciphersuites>";

	/**
	 * Builds a route from a 'tcp' service bound to port on loopback to the named client and
	 * backend port; callers swap the quoted 'tcp' for another service id with replace, which here
	 * touches only the service id because the client is 'out'.
	 */
	static String route(int port, String client, int address) {
		return "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service><client id='" + client
				+ "'><address>127.0.0.1:" + address + "</address></client></route>";
	}

	/**
	 * TLS in on the global keystore with a client certificate: relayed, and the peer's name is in the info; where
	 * client certificates are required, a client without one is not relayed.
	 */
	@Test(timeout = 60000)
	public void clientCertificateOnGlobalKeystore() throws Exception {
		Path dir = TestGateway.newDir();
		Path gw = TestGateway.keystore(dir, "gw.jks", "gw"), client = TestGateway.keystore(dir, "client.jks", "peer");
		String cer = dir.resolve("peer.cer").toString();
		// The client's certificate goes into the gateway keystore so that the gateway accepts it
		// as a client certificate.
		TestGateway.keytool("-exportcert", "-keystore", client.toString(), "-storepass", "changeit", "-alias", "peer",
				"-file", cer);
		TestGateway.keytool("-importcert", "-noprompt", "-keystore", gw.toString(), "-storepass", "changeit",
				"-alias", "peer", "-file", cer);
		// Two listeners: port for the service with optional client certificates, required for the
		// one that demands them.
		int port = TestGateway.freePort(), required = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway g = TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(gw) + "<services>"
						+ "<service id='tcp' class='TcpService'/><service id='tls' class='SSLService'>"
						+ "<subService id='tcp'/>" + CIPHERS + "<clientcerts>optional</clientcerts></service>"
						+ "<service id='req' class='SSLService'><subService id='tcp'/>" + CIPHERS
						+ "<clientcerts>required</clientcerts></service>"
						+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ route(port, "out", backend.getLocalPort()).replace("'tcp'", "'tls'")
						+ route(required, "out", backend.getLocalPort()).replace("'tcp'", "'req'") + "</routes></proxy>");
				Socket s = TestGateway.trustAll(client).getSocketFactory().createSocket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("hello".getBytes());
			assertEquals("hello", new String(s.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1));
			// The first route's only running connection carries the subject of the certificate the
			// client presented.
			assertEquals("CN=peer", g.proxy.getRoutes().get(0).getRunningConnections().get(0).getAdditionalInfo()
					.get("SSL_PEER_ID"));
			// No client keystore here, so there is no certificate to offer; the refusal may show
			// as end of stream on read or as an IOException from the handshake the write starts,
			// and either passes.
			try (Socket none = TestGateway.trustAll().getSocketFactory().createSocket("127.0.0.1", required)) {
				none.setSoTimeout(10000);
				none.getOutputStream().write("hello".getBytes());
				assertEquals(-1, none.getInputStream().read());
			} catch (IOException e) {
				// refused in the handshake
			}
		}
	}

	/** TLS out to a server that writes its answer and its close_notify in one write: the answer arrives. */
	@Test(timeout = 60000)
	public void answerWithCloseArrives() throws Exception {
		Path dir = TestGateway.newDir();
		Path gw = TestGateway.keystore(dir, "gw.jks", "gw");
		int port = TestGateway.freePort();
		try (ServerSocketChannel server = ServerSocketChannel.open()
				.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				TestGateway g = TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(gw) + "<services>"
						+ "<service id='tcp' class='TcpService'/></services><clients>"
						+ "<client id='out' class='TcpClient'/><client id='tls' class='SSLClient'>"
						+ "<subClient id='out'/></client></clients><routes>"
						+ route(port, "tls", ((InetSocketAddress) server.getLocalAddress()).getPort())
						+ "</routes></proxy>");
				Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("ping\n".getBytes());
			try (SocketChannel ch = server.accept()) {
				// The test plays the TLS server: a context on the gateway keystore supplies the
				// server key, and server mode makes the engine answer the gateway's SSLClient.
				SSLEngine engine = TestGateway.trustAll(gw).createSSLEngine();
				engine.setUseClientMode(false);
				// Each buffer holds 65536 bytes, more than one TLS record needs; in stays in fill
				// mode between loop passes.
				ByteBuffer in = ByteBuffer.allocate(1 << 16), app = ByteBuffer.allocate(1 << 16),
						out = ByteBuffer.allocate(1 << 16);
				engine.beginHandshake();
				// Drives the handshake by hand until the 5 bytes of the request are decrypted into
				// app; once the handshake is over the status is NOT_HANDSHAKING and the else
				// branch goes on unwrapping application data.
				while (app.position() < 5) {
					HandshakeStatus hs = engine.getHandshakeStatus();
					if (hs == HandshakeStatus.NEED_TASK) {
						engine.getDelegatedTask().run();
					} else if (hs == HandshakeStatus.NEED_WRAP) {
						out.clear();
						engine.wrap(ByteBuffer.allocate(0), out);
						ch.write(out.flip());
					} else {
						// Flip to read, unwrap, then compact back to fill mode so the bytes of a
						// partial record are kept; more is read from the channel only on
						// underflow.
						in.flip();
						SSLEngineResult r = engine.unwrap(in, app);
						in.compact();
						if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && ch.read(in) < 0)
							throw new AssertionError("closed before the request");
					}
				}
				assertEquals("ping\n", new String(app.array(), 0, 5, StandardCharsets.ISO_8859_1));
				// The answer and the close_notify are wrapped into the same buffer and sent with
				// one write, so both reach the gateway together.
				out.clear();
				engine.wrap(ByteBuffer.wrap("pong\n".getBytes()), out);
				engine.closeOutbound();
				engine.wrap(ByteBuffer.allocate(0), out);
				ch.write(out.flip());
			}
			// The plain client still gets the whole answer although the TLS stream ended right
			// after it.
			assertEquals("pong\n", new String(s.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1));
		}
	}
}
