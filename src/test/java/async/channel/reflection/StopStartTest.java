/*
 * Checks, through a ReflectionService on its own TcpService, that stopping a TCP relay's route or
 * its service by DELETE shuts out new connections while an already open one keeps relaying, and
 * that PUT restores service. A new gateway and echo server are made for each test. Both tests
 * share one helper that takes the item path and the list that reports its state.
 */
package async.channel.reflection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import proxy.TestGateway;

/**
 * Stops and starts a TCP relay's route and service over a reflection service on its own TcpService.
 */
public class StopStartTest {

	ServerSocket backend;
	TestGateway gw;
	int port, admin;

	@Before
	public void start() throws Exception {
		backend = TestGateway.echoServer();
		port = TestGateway.freePort();
		admin = TestGateway.freePort();
		gw = TestGateway.start(TestGateway.newDir(), "<proxy><services><service id='tcp' class='TcpService'/>"
				+ "<service id='admin' class='TcpService'/><service id='refl' class='ReflectionService'>"
				+ "<subService id='admin'><binding>127.0.0.1:" + admin + "</binding></subService></service></services>"
				+ "<clients><client id='out' class='TcpClient'/></clients><routes><route><service id='tcp'><binding>"
				+ "127.0.0.1:" + port + "</binding></service><client id='out'><address>127.0.0.1:"
				+ backend.getLocalPort() + "</address></client></route></routes></proxy>");
	}

	@After
	public void stop() throws Exception {
		gw.close();
		backend.close();
	}

	String request(String method, String uri) throws Exception {
		try (Socket s = new Socket("127.0.0.1", admin)) {
			s.getOutputStream().write((method + " " + uri + " HTTP/1.0\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * A read timeout throws instead of returning false, so a stalled open connection fails the
	 * test; served() turns that, and any refused or reset connect, into false.
	 */
	static boolean relays(Socket s) throws IOException {
		s.setSoTimeout(2000);
		s.getOutputStream().write('x');
		return s.getInputStream().read() == 'x';
	}

	boolean served() {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return relays(s);
		} catch (IOException e) {
			return false;
		}
	}

	/** DELETE leaves the open connection relaying and new ones unserved; PUT serves them again. */
	void stopAndStart(String item, String list) throws Exception {
		try (Socket open = new Socket("127.0.0.1", port)) {
			assertTrue(relays(open));
			request("DELETE", item);
			// The listing marks a stopped item with " Down"; the open connection must still relay
			// afterwards, so stopping affects only new connections.
			assertTrue(request("GET", list).contains(" Down"));
			assertFalse(served());
			assertTrue(relays(open));
			request("PUT", item);
			assertFalse(request("GET", list).contains(" Down"));
			assertTrue(served());
		}
	}

	@Test(timeout = 30000)
	public void stopsAndStartsRoute() throws Exception {
		stopAndStart("/route/0", "/route");
	}

	@Test(timeout = 30000)
	public void stopsAndStartsService() throws Exception {
		stopAndStart("/service/tcp", "/service");
	}
}
