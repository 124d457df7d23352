/*
 * Tests route behaviour in a gateway started in this JVM: limits that refuse connections and then
 * accept again, limits changed at run time, cancelling a route, removing and re-adding a service,
 * listing connections while they close, and logging when the route's port is already taken. The
 * helpers build a configuration with one service and one client. They probe a port by sending one
 * byte and waiting for its echo, and poll until a route lists an expected number of connections.
 */
package proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class RouteTest {

	/**
	 * The limit text is inserted verbatim inside the route element, so an empty string leaves the
	 * route without a maxConnections element.
	 */
	static String route(int port, int backend, String limit) {
		return "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
				+ "<client id='out'><address>127.0.0.1:" + backend + "</address></client>" + limit + "</route>";
	}

	static String gateway(String routes) {
		return "<proxy><services><service id='tcp' class='TcpService'/>"
				+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>" + routes
				+ "</routes></proxy>";
	}

	/** A connection whose byte came back through the route, or null if it is refused or closed. */
	static Socket relay(int port) {
		try {
			Socket s = new Socket("127.0.0.1", port);
			// A two-second read timeout turns a connection that is accepted but never relayed into
			// an IOException, so relay returns null instead of blocking.
			s.setSoTimeout(2000);
			s.getOutputStream().write('x');
			// read returns -1 when the route closes the connection, and that also ends in null.
			if (s.getInputStream().read() == 'x')
				return s;
			s.close();
		} catch (IOException e) {
		}
		return null;
	}

	/** Whether a connection is served within a few seconds. */
	static boolean served(int port) throws Exception {
		// Retries every 20 ms for up to five seconds, because a route that was just at its limit
		// or just restarted may refuse the first attempts.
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
		// Polls because the route may list a relayed connection slightly after the echo arrives;
		// if five seconds pass, the final assert reports the actual count.
		while (ConnectionLeakTest.listed(route) != count && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertEquals(count, ConnectionLeakTest.listed(route));
	}

	@Test(timeout = 60000)
	public void limitRefusesAndRestarts() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(),
						gateway(route(port, backend.getLocalPort(), "<maxConnections>2</maxConnections>")));
				Socket held = relay(port)) {
			Route route = gw.proxy.getRoutes().get(0);
			assertTrue(held != null);
			try (Socket second = relay(port)) {
				assertTrue(second != null);
				// Waits until both held connections are counted, so the third attempt meets a
				// route that is certainly at its limit of 2.
				awaitListed(route, 2);
				assertEquals(null, relay(port));
			}
			// short connections come and go while one is held open
			for (int round = 0; round < 20; round++) {
				// Each round opens ten connections that write one byte and close at once, then
				// requires a full relay; the route keeps serving only if slots freed by closed
				// connections come back.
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

	/** The route's connections are listed while many of them close at once. */
	@Test(timeout = 60000)
	public void listsConnectionsWhileTheyClose() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(), gateway(route(port, backend.getLocalPort(), "")))) {
			Route route = gw.proxy.getRoutes().get(0);
			List<Socket> held = new ArrayList<Socket>();
			for (int i = 0; i < 200; i++)
				held.add(relay(port));
			awaitListed(route, 200);
			// Closing happens on another thread, so the loop below reads the connection list while
			// it shrinks; any exception from that read fails the test.
			new Thread(() -> held.forEach(s -> {
				try {
					s.close();
				} catch (IOException e) {
				}
			})).start();
			// Spins with no sleep until the list is empty; the test timeout bounds the wait.
			while (!route.getRunningConnections().isEmpty())
				;
		}
	}

	@Test(timeout = 60000)
	public void setMaxConnectionsAndReinitializeService() throws Exception {
		int free = TestGateway.freePort(), none = TestGateway.freePort(), stopped = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(), gateway(route(free, backend.getLocalPort(), "")
						+ route(none, backend.getLocalPort(), "<maxConnections>0</maxConnections>")
						+ route(stopped, backend.getLocalPort(), "<maxConnections>0</maxConnections>")))) {
			Route route = gw.proxy.getRoutes().get(0);

			// a route configured without a limit takes one
			route.setMaxConnections(1);
			try (Socket first = relay(free)) {
				assertTrue(first != null);
				awaitListed(route, 1);
				// With a limit of 1 and one held connection, a further connection gets no echo.
				assertEquals(null, relay(free));
				// raised on the saturated route: binds again at once
				route.setMaxConnections(2);
				try (Socket second = relay(free)) {
					assertTrue(second != null);
					awaitListed(route, 2);
					assertEquals(null, relay(free));
				}
			}
			// Once both held connections are closed, the route serves again.
			assertTrue(served(free));

			// a route configured with maxConnections 0 starts when given a limit, and one can be stopped
			Route zero = gw.proxy.getRoutes().get(1);
			assertEquals(null, relay(none));
			zero.setMaxConnections(1);
			assertTrue(served(none));
			Route never = gw.proxy.getRoutes().get(2);
			// The third route, limited to 0 and never given a limit, is cancelled, and started
			// must then be false.
			never.cancel();
			assertFalse(never.started());

			// remove the service, then add it again: its routes serve again
			gw.proxy.reinitializeService("tcp", null, gw.idMap);
			assertEquals(null, relay(free));
			Path xml = gw.dir.resolve("service.xml");
			Files.writeString(xml, "<service id='tcp' class='TcpService'/>");
			// Re-adding the service from a file that holds only its element restarts its routes,
			// including the one whose limit was raised from 0 earlier.
			gw.proxy.reinitializeService("tcp", xml.toString(), gw.idMap);
			assertTrue(served(free));
			assertTrue(served(none));
		}
	}

	@Test(timeout = 60000)
	public void portHeldByAnotherProgramDoesNotSpin() throws Exception {
		AtomicInteger severe = new AtomicInteger();
		Handler counter = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE)
					severe.incrementAndGet();
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Counts SEVERE records from the logger of that name while the gateway tries to bind a
		// port that another socket already holds.
		Logger tcp = Logger.getLogger("async.channel.tcp.AsyncTcpChannelService");
		tcp.addHandler(counter);
		try (ServerSocket held = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
				TestGateway gw = TestGateway.start(TestGateway.newDir(), gateway(route(held.getLocalPort(), 9, "")))) {
			Thread.sleep(1000);
			// At most two SEVERE records within one second shows that the failed bind is not
			// retried in a tight loop.
			assertTrue("SEVERE lines: " + severe.get(), severe.get() <= 2);
		} finally {
			// The handler is removed in finally because loggers are shared by every test in this
			// JVM.
			tcp.removeHandler(counter);
		}
	}
}
