/*
 * Checks that a RouterClient writes its configured token ahead of the relayed data: a plain
 * loopback ServerSocket acts as the next hop, and the gateway routes a local TcpService through
 * the RouterClient to it.
 */
package async.channel.router;

import static org.junit.Assert.assertArrayEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import proxy.TestGateway;

public class RouterClientTest {

	@Test(timeout = 30000)
	public void sendsTokenFirst() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket next = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services>"
						+ "<service id='tcp' class='TcpService'/></services><clients><client id='out' class='TcpClient'/>"
						+ "<client id='router' class='RouterClient'><subClient id='out'/><token>abc123</token></client>"
						+ "</clients><routes><route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
						+ "<client id='router'><address>127.0.0.1:" + next.getLocalPort() + "</address></client>"
						+ "</route></routes></proxy>");
				Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("hello".getBytes());
			try (Socket hop = next.accept()) {
				hop.setSoTimeout(10000);
				// Arrays.copyOf pads "abc123" with zero bytes to 64, so the token field must be
				// exactly 64 bytes with the rest zero, and the client's "hello" must follow it.
				assertArrayEquals(Arrays.copyOf("abc123".getBytes(), 64), hop.getInputStream().readNBytes(64));
				assertArrayEquals("hello".getBytes(), hop.getInputStream().readNBytes(5));
			}
		}
	}
}
