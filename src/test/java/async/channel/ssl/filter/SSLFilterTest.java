/*
 * Checks that an SSLFilterService splits connections on one port by their first bytes: a TLS
 * ClientHello offering cipher c02f goes to the route bound to "c02f", anything else goes to the
 * route with no binding. Each exchange expects its bytes echoed back whole by the chosen backend.
 */
package async.channel.ssl.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import proxy.TestGateway;

public class SSLFilterTest {

	/** A TLS record holding a ClientHello that offers the one cipher suite. */
	static byte[] clientHello(int cipher) throws Exception {
		// Body of the ClientHello: client version 0x0303, 32 zero random bytes, an empty session
		// id, a 2-byte cipher list holding the one suite, and one compression method, 0.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeShort(0x0303);
		d.write(new byte[32]);
		d.writeByte(0);
		d.writeShort(2);
		d.writeShort(cipher);
		d.writeShort(0x0100);
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(record);
		r.write(new byte[] { 0x16, 3, 1 });
		// Record header: handshake type 0x16 with version 3.1. Here the body is 2+32+1+2+2+2 = 41
		// bytes, so the record length is 45 and the handshake header int is 0x01000029, type 1
		// with a 3-byte length.
		r.writeShort(body.size() + 4);
		r.writeInt(0x01000000 | body.size());
		r.write(body.toByteArray());
		return record.toByteArray();
	}

	static byte[] exchange(int port, byte[] data) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(data);
			// Reads back exactly as many bytes as were sent, so a partial echo fails on timeout.
			return s.getInputStream().readNBytes(data.length);
		}
	}

	/** A c02f hello reaches the c02f listener, plain bytes the unbound one; nothing listens on "*". */
	@Test(timeout = 60000)
	public void cipherAndPlainBindings() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket cipher = TestGateway.echoServer(); ServerSocket plain = TestGateway.echoServer();
				TestGateway g = TestGateway.start(TestGateway.newDir(), "<proxy><services>"
						+ "<service id='tcp' class='TcpService'/><service id='f' class='SSLFilterService'>"
						+ "<subService id='tcp'><binding>127.0.0.1:" + port + "</binding></subService></service>"
						+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ "<route><service id='f'><binding>c02f</binding></service><client id='out'><address>127.0.0.1:"
						+ cipher.getLocalPort() + "</address></client></route>"
						+ "<route><service id='f'/><client id='out'><address>127.0.0.1:" + plain.getLocalPort()
						+ "</address></client></route></routes></proxy>")) {
			byte[] hello = clientHello(0xc02f);
			assertArrayEquals(hello, exchange(port, hello));
			byte[] text = "plain text, not a hello".getBytes();
			assertArrayEquals(text, exchange(port, text));
			// Each route saw exactly one connection, so neither input reached the other backend.
			assertEquals(1, g.proxy.getRoutes().get(0).getTotalConnections());
			assertEquals(1, g.proxy.getRoutes().get(1).getTotalConnections());
		}
	}
}
