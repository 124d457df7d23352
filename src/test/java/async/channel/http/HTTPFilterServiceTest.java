/*
 * Starts a gateway from inline XML configuration and talks to it over plain sockets. The first
 * test checks that an HTTPFilterService sends an HTTP request to its `*` route and other bytes to
 * its route with no binding. The second checks that a service requiring client certificates closes
 * an upgrade request that carries no peer id. Each test closes its servers and gateway through
 * try-with-resources.
 */
package async.channel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import proxy.TestGateway;

/**
 * An HTTPFilterService sending HTTP requests to its `*` route and other bytes to its default route.
 */
public class HTTPFilterServiceTest {

	/**
	 * The 10000 ms socket timeouts below make a stalled read fail well inside this 30000 ms limit.
	 */
	@Test(timeout = 30000)
	public void requestsGoToStarOtherBytesToDefault() throws Exception {
		// The free port becomes the TcpService sub-service's listening binding.
		int port = TestGateway.freePort();
		// The `*` route leads to a server that echoes request headers, and the route with no
		// binding leads to a plain echo server.
		try (ServerSocket http = TestGateway.headerEchoServer(); ServerSocket echo = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services><service id='tcp' class='TcpService'/>"
						+ "<service id='http' class='HTTPFilterService'><subService id='tcp'><binding>127.0.0.1:" + port
						+ "</binding></subService></service></services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ "<route><service id='http'><binding>*</binding></service><client id='out'><address>127.0.0.1:"
						+ http.getLocalPort() + "</address></client></route>"
						+ "<route><service id='http'/><client id='out'><address>127.0.0.1:" + echo.getLocalPort()
						+ "</address></client></route></routes></proxy>")) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(10000);
				s.getOutputStream().write("GET /a HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
				// readAllBytes returns only once the header echo server closes the connection.
				String response = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				assertTrue(response, response.startsWith("HTTP/1.0 200 OK\r\n") && response.contains("GET /a HTTP/1.1\r\n"));
			}
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(10000);
				// The text is not an HTTP request line, so the bytes take the route with no
				// binding.
				s.getOutputStream().write("hello, not HTTP\n".getBytes());
				// The echo server keeps the connection open, so exactly 16 bytes are read: the
				// length of "hello, not HTTP\n".
				assertEquals("hello, not HTTP\n", new String(s.getInputStream().readNBytes(16), StandardCharsets.ISO_8859_1));
			}
		}
	}

	/** With clientcerts required, a request without a peer id is refused, also when it asks for an upgrade. */
	@Test(timeout = 30000)
	public void clientCertsRequiredRefusesUpgradeWithoutPeerId() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket echo = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services><service id='tcp' class='TcpService'/>"
						+ "<service id='http' class='HTTPFilterService'><subService id='tcp'><binding>127.0.0.1:" + port
						+ "</binding></subService><clientcerts>required</clientcerts></service></services><clients><client"
						+ " id='out' class='TcpClient'/></clients><routes><route><service id='http'><binding>foo</binding></service>"
						+ "<client id='out'><address>127.0.0.1:" + echo.getLocalPort() + "</address></client></route></routes></proxy>");
				Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// The request names the single route's binding foo as its upgrade, but plain TCP
			// carries no client certificate, so there is no peer id.
			s.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: foo\r\n\r\n".getBytes());
			// -1 means the gateway closed the connection without sending a single byte back.
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
