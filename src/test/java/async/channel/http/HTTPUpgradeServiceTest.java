/*
 * Starts one gateway for the whole class, shared by both tests through the static fields, in which
 * an HTTPUpgradeService reached through its TCP sub service on a free local port routes to a
 * TcpClient aimed at a local echo server. The first test completes an upgrade, checks the 101
 * reply, checks that bytes then round-trip through the echo server, and reads the connection's
 * recorded info. The second checks that requests the service rejects are closed without any reply.
 */
package async.channel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import proxy.Connection;
import proxy.Route;
import proxy.TestGateway;

/**
 * An HTTPUpgradeService straight on a TcpService, relaying to an echo server.
 */
public class HTTPUpgradeServiceTest {

	static ServerSocket backend;
	static TestGateway gw;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		backend = TestGateway.echoServer();
		port = TestGateway.freePort();
		gw = TestGateway.start(TestGateway.newDir(), "<proxy><services><service id='tcp' class='TcpService'/>"
				+ "<service id='upgrade' class='HTTPUpgradeService'><subService id='tcp'><binding>127.0.0.1:" + port
				+ "</binding></subService></service></services><clients><client id='out' class='TcpClient'/></clients>"
				+ "<routes><route><service id='upgrade'/><client id='out'><address>127.0.0.1:" + backend.getLocalPort()
				+ "</address></client></route></routes></proxy>");
	}

	@AfterClass
	public static void stop() throws Exception {
		gw.close();
		backend.close();
	}

	/**
	 * Opens a fresh connection to the upgrade service with a ten-second read timeout and writes
	 * the request as ASCII, returning the socket unread so each test consumes the reply its own
	 * way.
	 */
	static Socket send(String request) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(10000);
		s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
		return s;
	}

	@Test(timeout = 30000)
	public void upgradeAnswers101AndRelaysKeepingTheClientAddress() throws Exception {
		try (Socket s = send("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: foo\r\nConnection: Upgrade\r\n\r\n")) {
			String response = "";
			// Reads one byte at a time so the loop stops exactly at the blank line ending the 101
			// headers and swallows no relayed byte before the echo check.
			while (!response.endsWith("\r\n\r\n"))
				response += (char) s.getInputStream().read();
			assertTrue(response, response.startsWith("HTTP/1.1 101 ") && response.contains("\r\nUpgrade: foo\r\n"));
			s.getOutputStream().write("ping".getBytes());
			assertEquals("ping", new String(s.getInputStream().readNBytes(4)));

			// Keeps the info of the last running connection found across all routes; with a single
			// route and this test's socket the only one open, that is this connection.
			Map<String, String> info = null;
			for (Route route : gw.proxy.getRoutes())
				for (Connection c : route.getRunningConnections())
					info = c.getAdditionalInfo();
			assertEquals("127.0.0.1", info.get("CLIENT_IP_ADDR"));
			assertEquals("foo", info.get("httpheader.upgrade"));
		}
	}

	@Test(timeout = 30000)
	public void refusesWithoutUpgradeNonHttpAndExtraBytes() throws Exception {
		// The three requests lack an Upgrade header, are not HTTP at all, and carry bytes after
		// the header block, in that order.
		for (String request : new String[] { "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "hello\r\n\r\n",
				"GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: foo\r\n\r\nextra" }) {
			try (Socket s = send(request)) {
				InputStream in = s.getInputStream();
				// The gateway may close the socket cleanly or reset it; a reset counts as end of
				// stream so either outcome passes, while any byte of reply fails the assertion.
				int first;
				try {
					first = in.read();
				} catch (SocketException reset) {
					first = -1;
				}
				assertEquals(request, -1, first);
			}
		}
	}
}
