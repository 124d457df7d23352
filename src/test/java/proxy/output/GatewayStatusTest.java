package proxy.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import proxy.TestGateway;

public class GatewayStatusTest {

	/** Runs GatewayStatus as its users do, trusting the gateway's keystore, and returns what it prints. */
	private static String status(Path keystore, int port, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Djavax.net.ssl.trustStore=" + keystore, "-DserverId.mapping.file=" + keystore.resolveSibling("serverid"),
				"proxy.output.GatewayStatus", "127.0.0.1", Integer.toString(port), "sgd.example.com"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, 0, p.waitFor());
		return output;
	}

	/** An HTTP connection held open through an HTTPFilterService route, reported over the reflection service's HTTPS. */
	@Test(timeout = 60000)
	public void reportsOpenConnection() throws Exception {
		Path dir = TestGateway.newDir();
		Path keystore = TestGateway.keystore(dir, "gateway.jks", "gateway");
		int port = TestGateway.freePort(), reflection = TestGateway.freePort();
		String request = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: probe\r\n\r\n";
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(keystore) + "<services>"
						+ "<service id='tcp' class='TcpService'/>"
						+ "<service id='ssl' class='SSLService'><subService id='tcp'><binding>127.0.0.1:" + reflection
						+ "</binding></subService><ciphersuites><cipher>TLS_AES_128_GCM_SHA256</cipher>"
						+ "<useCipherSuitesOrder>true</useCipherSuitesOrder></ciphersuites></service>"
						+ "<service id='refl' class='ReflectionService'><subService id='ssl'/></service>"
						+ "<service id='http' class='HTTPFilterService'><subService id='tcp'><binding>127.0.0.1:" + port
						+ "</binding></subService></service>"
						+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ "<route><service id='http'><binding>*</binding></service>"
						+ "<client id='out'><address>localhost:" + backend.getLocalPort() + "</address></client></route>"
						+ "</routes></proxy>");
				Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(request.getBytes());
			assertEquals(request, new String(s.getInputStream().readNBytes(request.length())));

			String summary = status(keystore, reflection, "-maxconns", "10", "10", "10");
			assertTrue(summary, summary.contains("Total connections: 1\n")
					&& summary.contains("HTTP Connections (1/10)\n - localhost (1)"));
			String counts = status(keystore, reflection, "-maxconns", "10", "10", "10", "-delimiter", ",");
			assertEquals("0,1,0,1,0,10,9,10,STD\n", counts);
			String all = status(keystore, reflection, "-all");
			assertTrue(all, all.contains("Client IP: 127.0.0.1\nDestination: localhost\n") && all.contains("Type: HTTP\n"));
			String listing = status(keystore, reflection, "-all", "-delimiter", ",");
			assertTrue(listing, listing.matches("\\d+,127\\.0\\.0\\.1,localhost,\\d+,[^,]+,HTTP,\\d+,\\d+,\\d+,n/a,probe\n"));
		}
	}
}
