package proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RouteTest {

	static String gateway(int port, int backend, String limit) {
		return "<proxy><services><service id='tcp' class='TcpService'/>"
				+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
				+ "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
				+ "<client id='out'><address>127.0.0.1:" + backend + "</address></client>" + limit + "</route>"
				+ "</routes></proxy>";
	}

	/** A connection whose byte came back through the route, or null if it is refused or closed. */
	static Socket relay(int port) {
		try {
			Socket s = new Socket("127.0.0.1", port);
			s.setSoTimeout(2000);
			s.getOutputStream().write('x');
			if (s.getInputStream().read() == 'x')
				return s;
			s.close();
		} catch (IOException e) {
		}
		return null;
	}

	/** Whether a connection is served within a few seconds. */
	static boolean served(int port) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			Socket s = relay(port);
			if (s != null) {
				s.close();
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static void awaitListed(Route route, int count) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (ConnectionLeakTest.listed(route) != count && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertEquals(count, ConnectionLeakTest.listed(route));
	}

	@Test(timeout = 60000)
	public void limitRefusesAndRestarts() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(),
						gateway(port, backend.getLocalPort(), "<maxConnections>2</maxConnections>"));
				Socket held = relay(port)) {
			Route route = gw.proxy.getRoutes().get(0);
			assertTrue(held != null);
			try (Socket second = relay(port)) {
				assertTrue(second != null);
				awaitListed(route, 2);
				assertEquals(null, relay(port));
			}
			// short connections come and go while one is held open
			for (int round = 0; round < 8; round++) {
				for (int i = 0; i < 10; i++) {
					try (Socket s = new Socket("127.0.0.1", port)) {
						s.getOutputStream().write('x');
					} catch (IOException e) {
						// refused while the route is at its limit
					}
				}
				assertTrue("round " + round, served(port));
			}
		}
	}
}
