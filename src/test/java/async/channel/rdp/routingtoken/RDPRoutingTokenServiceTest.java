/*
 * Exercises RDPRoutingTokenService, which reads a TPKT/X.224 connection request, takes the backend
 * address from its cookie and relays the connection there. The shared config binds a
 * token-requiring service with a timeout on one port, a spare service on another and an unbound
 * one. It routes only the first, to a TcpClient that has no address of its own. The first test
 * opens many connections at once and checks each reaches the backend its own packet names; the
 * second drives the spare service's listen and accept operations directly.
 */
package async.channel.rdp.routingtoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelService;
import async.channel.AsyncListenOp;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import proxy.TestGateway;

public class RDPRoutingTokenServiceTest {

	/** A TPKT/X.224 connection request whose cookie routes to 127.0.0.1:port. */
	static byte[] packet(int port) {
		// The address is written as an integer whose lowest byte is 127 and top byte is 1, i.e.
		// the bytes 127,0,0,1 from low to high; the port has its two bytes swapped, so 4321
		// (0x10E1) becomes 0xE110, written as 57616.
		byte[] cookie = ("Cookie: msts=" + (127 | 1L << 24) + "." + (((port & 0xff) << 8) | (port >> 8)) + ".0000\r\n")
				.getBytes(StandardCharsets.US_ASCII);
		// Eleven header bytes precede the cookie: the TPKT version, a reserved zero and the
		// two-byte total length, then the X.224 length indicator counting the 6 + cookie bytes
		// after itself, the 0xE0 code, four zero bytes and a final zero.
		return ByteBuffer.allocate(11 + cookie.length).put((byte) 3).put((byte) 0).putShort((short) (11 + cookie.length))
				.put((byte) (6 + cookie.length)).put((byte) 0xE0).putInt(0).put((byte) 0).put(cookie).array();
	}

	static String config(int port, int spare) {
		return "<proxy><services><service id='tcp' class='TcpService'/>"
				+ "<service id='rdp' class='RDPRoutingTokenService'><subService id='tcp'><binding>127.0.0.1:" + port
				+ "</binding></subService><timeout>1000</timeout><requireToken>true</requireToken></service>"
				+ "<service id='spare' class='RDPRoutingTokenService'><subService id='tcp'><binding>127.0.0.1:" + spare
				+ "</binding></subService></service>"
				+ "<service id='unbound' class='RDPRoutingTokenService'><subService id='tcp'/></service>"
				+ "</services><clients><client id='out' class='TcpClient'/></clients>"
				+ "<routes><route><service id='rdp'/><client id='out'/></route></routes></proxy>";
	}

	@Test(timeout = 30000)
	public void eachConnectionReachesItsOwnTokensBackend() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket a = TestGateway.echoServer("A", new AtomicInteger());
				ServerSocket b = TestGateway.echoServer("B", new AtomicInteger());
				TestGateway gw = TestGateway.start(TestGateway.newDir(), config(port, TestGateway.freePort()))) {
			int[] backends = { a.getLocalPort(), b.getLocalPort() };
			// All forty sockets connect before any packet is written, so the service has many
			// token reads pending at once; even-numbered connections name backend A and odd ones
			// B.
			Socket[] sockets = new Socket[40];
			try {
				for (int i = 0; i < sockets.length; i++) {
					sockets[i] = new Socket("127.0.0.1", port);
					sockets[i].setSoTimeout(10000);
				}
				for (int i = 0; i < sockets.length; i++) {
					sockets[i].getOutputStream().write(packet(backends[i % 2]));
				}
				for (int i = 0; i < sockets.length; i++) {
					byte[] sent = packet(backends[i % 2]);
					InputStream in = sockets[i].getInputStream();
					// Each echo server first writes its own name, so the first byte shows which
					// backend got this connection, followed by the echoed packet and then the
					// later data.
					assertEquals("connection " + i, i % 2 == 0 ? 'A' : 'B', in.read());
					assertArrayEquals(sent, in.readNBytes(sent.length));
					sockets[i].getOutputStream().write("more".getBytes());
					assertEquals("more", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
				}
			} finally {
				for (Socket s : sockets) {
					if (s != null) {
						s.close();
					}
				}
			}

			// sends nothing: dropped after the timeout, never relayed on an earlier connection's token
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(10000);
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	@Test(timeout = 30000)
	public void listenOpStaysOpenAndAccepts() throws Exception {
		int spare = TestGateway.freePort();
		try (TestGateway gw = TestGateway.start(TestGateway.newDir(), config(TestGateway.freePort(), spare))) {
			// Keeps 1 unless the listen completion stores a different status, so the later check
			// fails if the listener ends with another status after an accept.
			AtomicInteger listenStatus = new AtomicInteger(1);
			CountDownLatch accepted = new CountDownLatch(1);
			AsyncChannelService service = (AsyncChannelService) gw.idMap.get("spare");
			// A one-element array lets the completion lambda reach the listen op, which is
			// assigned only after listen returns.
			AsyncListenOp[] listener = new AsyncListenOp[1];
			listener[0] = service.listen(() -> listenStatus.set(listener[0].status()), null);
			listener[0].start();
			AsyncAcceptOp accept = listener[0].accept(accepted::countDown);
			accept.start();
			try (Socket s = new Socket("127.0.0.1", spare)) {
				s.getOutputStream().write(packet(4321));
				assertTrue(accepted.await(10, TimeUnit.SECONDS));
				assertEquals(AsyncStatus.OK, accept.status());
				// The accepted channel's connector.address property carries the address taken from
				// the packet's cookie, here port 4321.
				assertTrue(accept.getProperties().stream()
						.anyMatch(p -> p[0].equals("connector.address") && p[1].equals("127.0.0.1:4321")));
				accept.result().close();
			}
			assertEquals("listen op completed", 1, listenStatus.get());

			// the restarted accept reports the second channel's address alone
			CountDownLatch second = new CountDownLatch(1);
			// The same accept op is restarted with a new completion; its properties must then hold
			// only the second channel's entry, nothing left from the first.
			accept.completion(second::countDown);
			accept.start();
			try (Socket s = new Socket("127.0.0.1", spare)) {
				s.getOutputStream().write(packet(4322));
				assertTrue(second.await(10, TimeUnit.SECONDS));
				assertEquals(1, accept.getProperties().size());
				accept.result().close();
			}

			// a token read that ends after the listener is cancelled drops its channel
			try (Socket s = new Socket("127.0.0.1", spare)) {
				s.setSoTimeout(10000);
				// The pause gives the gateway time to accept this connection and start reading its
				// token before the listener is cancelled and the packet sent.
				Thread.sleep(500);
				listener[0].cancel();
				s.getOutputStream().write(packet(4321));
				assertEquals(-1, s.getInputStream().read());
			}

			// a sub service that gives no listener (no binding) reports NORESOURCE
			assertEquals(AsyncStatus.NORESOURCE, ((AsyncChannelService) gw.idMap.get("unbound")).status());
		}
	}
}
