/*
 * Checks that a TokenClient picks its outgoing client from a type suffix on the route address: a
 * known type reaches the echo backend, an address without a suffix uses the fallback client, and
 * an unknown type gets the accepted connection closed.
 */
package async.channel.token;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.junit.Test;

import proxy.TestGateway;

public class TokenClientTest {

	/**
	 * fallback is raw XML placed inside the client element; an empty string leaves no fallback.
	 */
	static String route(int port, String address, String fallback) {
		return "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
				+ "<client id='token'><address>" + address + "</address>" + fallback + "</client></route>";
	}

	/** What comes back for one byte: the byte, or -1 when the gateway closes (or resets) the connection. */
	static int echo(int port) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write('x');
			return s.getInputStream().read();
		} catch (SocketException e) {
			return -1;
		}
	}

	@Test(timeout = 60000)
	public void choosesClientByType() throws Exception {
		int typed = TestGateway.freePort(), fallback = TestGateway.freePort(), unknown = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer()) {
			String to = "127.0.0.1:" + backend.getLocalPort();
			try (TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services>"
					+ "<service id='tcp' class='TcpService'/></services><clients>"
					+ "<client id='out' class='TcpClient'/>"
					+ "<client id='token' class='TokenClient'><availableClient id='out' type='plain'/></client>"
					+ "</clients><routes>"
					+ route(typed, to + ":plain", "")
					+ route(fallback, to, "<fallback>out</fallback>")
					+ route(unknown, to + ":other", "")
					+ "</routes></proxy>")) {
				assertEquals('x', echo(typed));
				assertEquals('x', echo(fallback));
				// no client for the type: the accepted connection is closed
				assertEquals(-1, echo(unknown));
			}
		}
	}
}
