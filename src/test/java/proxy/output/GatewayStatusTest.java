package proxy.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

import proxy.TestGateway;

public class GatewayStatusTest {

	private static String status(Path keystore, int port, String... args) throws Exception {
		// Expects exit status 0.
		return status(0, keystore, port, args);
	}

	/** A TcpService and the reflection service over TLS on the given port. */
	private static String reflectionServices(int port) {
		return "<service id='tcp' class='TcpService'/>"
				+ "<service id='ssl' class='SSLService'><subService id='tcp'><binding>127.0.0.1:" + port
				+ "</binding></subService><ciphersuites><cipher>TLS_AES_128_GCM_SHA256</cipher>"
				+ "<useCipherSuitesOrder>true</useCipherSuitesOrder></ciphersuites></service>"
				+ "<service id='refl' class='ReflectionService'><subService id='ssl'/></service>";
	}

	/** Runs GatewayStatus as its users do, trusting the gateway's keystore, and returns what it prints. */
	private static String status(int exit, Path keystore, int port, String... args) throws Exception {
		// The trust store is the gateway's own keystore, so the child accepts its certificate;
		// serverId.mapping.file points at the serverid file written beside it.
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Djavax.net.ssl.trustStore=" + keystore, "-DserverId.mapping.file=" + keystore.resolveSibling("serverid"),
				"proxy.output.GatewayStatus", "127.0.0.1", Integer.toString(port), "sgd.example.com"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		// The exit status is asserted with the child's output as the message, so a failure shows
		// what it printed.
		assertEquals(output, exit, p.waitFor());
		return output;
	}

	/** A backend on 127.0.0.2, a server named other than localhost, that echoes each connection's bytes back. */
	private static ServerSocket namedServer() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket c = server.accept();
					new Thread(() -> {
						// try (c) closes the accepted socket once echoing ends.
						try (c) {
							c.getInputStream().transferTo(c.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static void relays(Socket s) throws Exception {
		s.setSoTimeout(10000);
		s.getOutputStream().write("ping".getBytes());
		// readNBytes blocks until all four bytes return or the ten-second timeout throws.
		assertEquals("ping", new String(s.getInputStream().readNBytes(4)));
	}

	/**
	 * An HTTP connection (its balanceid header mapped to a server name) through an HTTPFilterService route, a
	 * router connection and a plain relay connection, both to a named server, held open and reported over the
	 * reflection service's HTTPS.
	 */
	@Test(timeout = 60000)
	public void reportsOpenConnections() throws Exception {
		Path dir = TestGateway.newDir();
		Path keystore = TestGateway.keystore(dir, "gateway.jks", "localhost");
		// A second key pair, issuer, signs tokens: its certificate is imported into the gateway
		// keystore, and the gateway's certificate is exported for the token to be encrypted to.
		TestGateway.keystore(dir, "issuer.jks", "issuer");
		TestGateway.keytool("-exportcert", "-keystore", dir + "/issuer.jks", "-storepass", "changeit",
				"-alias", "issuer", "-file", dir + "/issuer.cer");
		TestGateway.keytool("-importcert", "-noprompt", "-keystore", keystore.toString(), "-storepass", "changeit",
				"-alias", "issuer", "-file", dir + "/issuer.cer");
		TestGateway.keytool("-exportcert", "-keystore", keystore.toString(), "-storepass", "changeit",
				"-alias", "localhost", "-file", dir + "/gateway.cer");
		// Maps balanceid s1 to sgd1.example.com, the name the reports are expected to show for the
		// HTTP connection.
		Files.writeString(dir.resolve("serverid"), "s1=sgd1.example.com\n");
		int port = TestGateway.freePort(), reflection = TestGateway.freePort(), relay = TestGateway.freePort(),
				router = TestGateway.freePort();
		// The Balanceid and User-Agent values here reappear as the destination and the last field
		// of the delimited listing.
		String request = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: probe\r\nBalanceid: s1\r\n\r\n";
		try (ServerSocket backend = TestGateway.echoServer(); ServerSocket named = namedServer()) {
			String route = "127.0.0.2:" + named.getLocalPort();
			try (TestGateway gw = TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(keystore) + "<services>"
						+ reflectionServices(reflection)
						+ "<service id='http' class='HTTPFilterService'><subService id='tcp'><binding>127.0.0.1:" + port
						+ "</binding></subService></service>"
						+ "<service id='router' class='RouterService'><subService id='tcp'><binding>127.0.0.1:" + router
						+ "</binding></subService>" + TestGateway.keystoreElement(keystore)
						+ "<permittedRoute subject='CN=issuer'><route>" + route + "</route></permittedRoute></service>"
						+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ "<route><service id='http'><binding>*</binding></service>"
						+ "<client id='out'><address>localhost:" + backend.getLocalPort() + "</address></client></route>"
						+ "<route><service id='tcp'><binding>127.0.0.1:" + relay + "</binding></service>"
						+ "<client id='out'><address>" + route + "</address></client></route>"
						+ "<route><service id='router'/><client id='out'/></route>"
						+ "</routes></proxy>");
					Socket s = new Socket("127.0.0.1", port);
					Socket r = new Socket("127.0.0.1", relay);
					Socket t = new Socket("127.0.0.1", router)) {
				s.getOutputStream().write(request.getBytes());
				// The whole request must echo back unchanged through the HTTP filter route.
				assertEquals(request, new String(s.getInputStream().readNBytes(request.length())));
				relays(r);
				Path token = dir.resolve("token");
				// TokenIssuer is loaded by name and its main is invoked in this JVM; it writes a
				// framed token for the named server's route, issued now, into the token file.
				Class.forName("TokenIssuer").getMethod("main", String[].class).invoke(null, (Object) new String[] {
						dir + "/issuer.jks", "changeit", "issuer", dir + "/gateway.cer", route,
						Long.toString(System.currentTimeMillis()), token.toString() });
				// Sending the framed token asks the router for that route.
				t.getOutputStream().write(Files.readAllBytes(token));
				t.setSoTimeout(10000);
				// The router answers with eight bytes, and the byte at index 4 must be zero before
				// relaying through it is tested.
				assertEquals(0, t.getInputStream().readNBytes(8)[4]);
				relays(t);

				// With limits of 10 per category, each category header shows its count against
				// that limit; the three held connections make the total.
				String summary = status(keystore, reflection, "-maxconns", "10", "10", "10");
				assertTrue(summary, summary.contains("Total connections: 3\n")
						&& summary.contains("AIP Connections (1/10)\n - 127.0.0.2 (1)\n")
						&& summary.contains("HTTP Connections (1/10)\n - sgd1.example.com (1)"));
				String counts = status(keystore, reflection, "-maxconns", "10", "10", "10", "-delimiter", ",");
				assertEquals("0,3,1,1,0,9,9,10,STD\n", counts);
				String all = status(keystore, reflection, "-all");
				// The plain relay connection appears with an empty type.
				assertTrue(all, all.contains("Client IP: 127.0.0.1\nDestination: sgd1.example.com\n")
						&& all.contains("Type: HTTP\n") && all.contains("Type: AIP (TCC)\n") && all.contains("Type: \n"));
				String listing = status(keystore, reflection, "-all", "-delimiter", ",");
				// Each delimited line of the full listing has eleven fields; the HTTP connection's
				// line ends with n/a and the User-Agent probe.
				assertTrue(listing, Pattern.compile("^\\d+,127\\.0\\.0\\.1,sgd1\\.example\\.com,\\d+,[^,]+,HTTP,\\d+,\\d+,\\d+,n/a,probe$",
						Pattern.MULTILINE).matcher(listing).find());

				// a route whose service was removed (Proxy.reinitializeService) is still summed up
				gw.proxy.reinitializeService("router", null, gw.idMap);
				summary = status(keystore, reflection, "-maxconns", "10", "10", "10");
				assertTrue(summary, summary.contains("Total connections: 3\n"));
			}
		}
	}

	/** A certificate that names neither 127.0.0.1 nor localhost, the name it looks up to, is refused. */
	@Test(timeout = 60000)
	public void refusesCertificateOfAnotherName() throws Exception {
		Path dir = TestGateway.newDir();
		Path keystore = TestGateway.keystore(dir, "gateway.jks", "gateway");
		int reflection = TestGateway.freePort();
		try (TestGateway gw = TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(keystore) + "<services>"
				+ reflectionServices(reflection)
				+ "</services><clients/><routes/></proxy>")) {
			String output = status(1, keystore, reflection, "-all");
			assertTrue(output, output.contains("HTTPS hostname wrong"));
		}
	}
}
