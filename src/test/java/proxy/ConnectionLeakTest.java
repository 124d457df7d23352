package proxy;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConnectionLeakTest {

	/** An echo backend that counts its open connections; each stays open until the gateway closes it. */
	static ServerSocket countingEchoServer(AtomicInteger open) throws Exception {
		ServerSocket server = new ServerSocket(0, 500, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					open.incrementAndGet();
					new Thread(() -> {
						try (Socket c = s) {
							c.getInputStream().transferTo(c.getOutputStream());
						} catch (Exception e) {
						} finally {
							open.decrementAndGet();
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	/** The route's connection count (its list is copied without a lock, so a copy may be retried). */
	static int listed(Route route) {
		while (true) {
			try {
				return route.getRunningConnections().size();
			} catch (java.util.ConcurrentModificationException e) {
			}
		}
	}

	@Test(timeout = 60000)
	public void clientsThatCloseAtOnceLeaveNothing() throws Exception {
		AtomicInteger open = new AtomicInteger();
		int port = TestGateway.freePort();
		try (ServerSocket backend = countingEchoServer(open);
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services>"
						+ "<service id='tcp' class='TcpService'/>"
						+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
						+ "<client id='out'><address>127.0.0.1:" + backend.getLocalPort() + "</address></client></route>"
						+ "</routes></proxy>")) {
			Route route = gw.proxy.getRoutes().get(0);
			for (int i = 0; i < 300; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					s.setSoTimeout(5000);
					if (i % 2 == 0) {
						// close right after the reply while the backend keeps its end open
						s.getOutputStream().write('x');
						assertEquals('x', s.getInputStream().read());
					}
				}
			}
			long deadline = System.currentTimeMillis() + 20000;
			while ((listed(route) > 0 || open.get() > 0)
					&& System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertEquals("connections listed", 0, listed(route));
			assertEquals("backend connections open", 0, open.get());
		}
	}
}
