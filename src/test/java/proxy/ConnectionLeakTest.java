package proxy;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConnectionLeakTest {

	/** The route's connection count. */
	static int listed(Route route) {
		return route.getRunningConnections().size();
	}

	@Test(timeout = 60000)
	public void clientsThatCloseAtOnceLeaveNothing() throws Exception {
		AtomicInteger open = new AtomicInteger();
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer("", open);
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
