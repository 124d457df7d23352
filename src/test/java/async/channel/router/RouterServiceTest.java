/*
 * Runs one gateway for the class with a RouterService that reads a signed token and answers with a
 * magic word and a status. On success it relays to the route the token names, provided the
 * signer's subject is permitted that route. Setup builds gateway, issuer and rogue keystores and
 * swaps certificates so the gateway accepts the issuer's signatures and tokens can be made for the
 * gateway's certificate. Each test makes a token with the TokenIssuer class, sends it and reads
 * the 8-byte reply. Cases covered: a good token, a wrong route, a stale issue time, an untrusted
 * signer, a negative length, and a bad keystore entry.
 */
package async.channel.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import async.channel.router.RoutingProtocol.Status;
import config.xml.XMLConfigurationException;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import proxy.TestGateway;

/**
 * A RouterService on 127.0.0.1 given tokens made by the stand-in issuer (stubs/TokenIssuer.java).
 */
public class RouterServiceTest {

	static Path dir;
	static ServerSocket backend;
	static TestGateway gw;
	static int port;
	static String route;

	@BeforeClass
	public static void start() throws Exception {
		dir = TestGateway.newDir();
		Path gateway = TestGateway.keystore(dir, "gateway.jks", "gateway");
		TestGateway.keystore(dir, "issuer.jks", "issuer");
		TestGateway.keystore(dir, "rogue.jks", "issuer"); // same subject, a key the gateway does not trust
		// Importing the issuer's certificate into the gateway keystore is what lets the issuer's
		// signature be accepted while the rogue key under the same subject is not; the gateway
		// certificate is exported for making tokens.
		TestGateway.keytool("-exportcert", "-keystore", dir + "/issuer.jks", "-storepass", "changeit",
				"-alias", "issuer", "-file", dir + "/issuer.cer");
		TestGateway.keytool("-importcert", "-noprompt", "-keystore", gateway.toString(), "-storepass", "changeit",
				"-alias", "issuer", "-file", dir + "/issuer.cer");
		TestGateway.keytool("-exportcert", "-keystore", gateway.toString(), "-storepass", "changeit",
				"-alias", "gateway", "-file", dir + "/gateway.cer");
		backend = TestGateway.echoServer();
		route = "127.0.0.1:" + backend.getLocalPort();
		port = TestGateway.freePort();
		gw = TestGateway.start(dir, "<proxy><services><service id='tcp' class='TcpService'/>"
				+ "<service id='router' class='RouterService'><subService id='tcp'><binding>127.0.0.1:" + port
				+ "</binding></subService>" + TestGateway.keystoreElement(gateway)
				+ "<permittedRoute subject='CN=issuer'><route>" + route + "</route></permittedRoute></service>"
				+ "</services><clients><client id='out' class='TcpClient'/></clients>"
				+ "<routes><route><service id='router'/><client id='out'/></route></routes></proxy>");
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.close();
		backend.close();
	}

	/** Issues a token with the stand-in, sends it to the router and reads the router's status. */
	static Socket send(String keystore, String route, long issued, int expected) throws Exception {
		// Every call writes the token to this same file, which standardContentTagConnects reads
		// back after its own send.
		Path token = dir.resolve("token");
		// TokenIssuer is loaded by name and its main run with the signing keystore, its password,
		// the signer's alias, the gateway certificate, the route, the issue time in milliseconds
		// and the output path.
		Class.forName("TokenIssuer").getMethod("main", String[].class).invoke(null, (Object) new String[] {
				dir.resolve(keystore).toString(), "changeit", "issuer", dir + "/gateway.cer", route,
				Long.toString(issued), token.toString() });
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(10000);
		s.getOutputStream().write(Files.readAllBytes(token));
		// The reply is four ASCII magic bytes followed by the status as a little-endian int,
		// compared with the expected status's integer value.
		byte[] response = s.getInputStream().readNBytes(8);
		assertEquals("SgdG", new String(response, 0, 4, "US-ASCII"));
		assertEquals(expected, ByteBuffer.wrap(response, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		return s;
	}

	static void refused(String keystore, String route, long issued) throws Exception {
		// After an INVALID_TOKEN status the router must close the connection, seen as end of
		// stream.
		try (Socket s = send(keystore, route, issued, Status.INVALID_TOKEN.toInteger())) {
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test(timeout = 30000)
	public void validTokenConnectsAndRelays() throws Exception {
		try (Socket s = send("issuer.jks", route, System.currentTimeMillis(), Status.CONNECTED.toInteger())) {
			s.getOutputStream().write("ping".getBytes());
			assertEquals("ping", new String(s.getInputStream().readNBytes(4)));
			// the token is added to the info the services before the router recorded
			Map<String, String> info = gw.proxy.getRoutes().get(0).getRunningConnections().get(0).getAdditionalInfo();
			assertEquals("127.0.0.1", info.get("CLIENT_IP_ADDR"));
			assertTrue(info.containsKey("TOKEN"));
		}
	}

	/** The same token with its encrypted content tagged [0] IMPLICIT, as the standard has it, connects too. */
	@Test(timeout = 30000)
	public void standardContentTagConnects() throws Exception {
		send("issuer.jks", route, System.currentTimeMillis(), Status.CONNECTED.toInteger()).close();
		byte[] t = Files.readAllBytes(dir.resolve("token"));
		// The scan starts past the 8-byte framing (magic and length, as
		// negativeTokenLengthIsAnError sends it) and finds an OCTET STRING tag 4 with a two-byte
		// long-form length equal to the bytes after its four header bytes; at i = 600 of a
		// 1000-byte token that length must be 396. The match's tag is rewritten as 0x80.
		for (int i = 8; i < t.length - 4; i++) // the OCTET STRING (tag, 0x82, length) that ends the token
			if (t[i] == 4 && t[i + 1] == (byte) 0x82 && ((t[i + 2] & 0xff) << 8 | t[i + 3] & 0xff) == t.length - i - 4)
				t[i] = (byte) 0x80;
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(t);
			// Expects the magic followed by a zero status.
			assertArrayEquals("SgdG\0\0\0\0".getBytes("US-ASCII"), s.getInputStream().readNBytes(8));
		}
	}

	@Test(timeout = 30000)
	public void routeNotPermittedIsRefused() throws Exception {
		refused("issuer.jks", "127.0.0.1:" + TestGateway.freePort(), System.currentTimeMillis());
	}

	@Test(timeout = 30000)
	public void tokenOutsideToleranceIsRefused() throws Exception {
		// The token is issued twenty minutes (1,200,000 ms) in the past.
		refused("issuer.jks", route, System.currentTimeMillis() - 20 * 60000L);
	}

	@Test(timeout = 30000)
	public void untrustedSignerIsRefused() throws Exception {
		refused("rogue.jks", route, System.currentTimeMillis());
	}

	@Test(timeout = 30000)
	public void negativeTokenLengthIsAnError() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// Sends only the 8-byte header, the magic and a length of -1 as a little-endian int,
			// with no token body.
			s.getOutputStream().write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("SgdG".getBytes()).putInt(-1).array());
			byte[] response = s.getInputStream().readNBytes(8);
			assertEquals(Status.ERROR.toInteger(), ByteBuffer.wrap(response, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test(timeout = 30000)
	public void missingSignatureEntryIsAConfigurationError() throws Exception {
		try {
			// The start must fail with a configuration exception naming the missing signature
			// entry; reaching fail means the gateway started.
			TestGateway.start(TestGateway.newDir(), "<proxy><services><service id='tcp' class='TcpService'/>"
					+ "<service id='router' class='RouterService'><subService id='tcp'/><keystore file='" + dir
					+ "/gateway.jks' password='" + dir + "/password'><signature entry='nosuch'/></keystore></service>"
					+ "</services><clients/><routes/></proxy>");
			fail("started");
		} catch (XMLConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}
}
