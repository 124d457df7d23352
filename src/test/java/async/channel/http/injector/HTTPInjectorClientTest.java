/*
 * Drives an HTTPInjectorClient behind an HTTPFilterService, each test starting its own gateway in
 * a fresh directory and closing it with try-with-resources. The first test sends forged copies of
 * the injected headers. It then checks, from what a header-echoing backend received, that the
 * client removed them, signed the values it took from the request, and produced a signature that
 * verifies against the keystore certificate. The second checks that a body is relayed when its
 * length header is lowercase. The third drives the client's connect and write operations directly,
 * with no service or route.
 */
package async.channel.http.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import async.AsyncOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;

import proxy.TestGateway;

/**
 * An HTTPInjectorClient behind an HTTPFilterService, injecting signed data in text/plain into requests to a backend
 * that answers with the headers it got.
 */
public class HTTPInjectorClientTest {

	@Test(timeout = 30000)
	public void signedDataVerifiesAndClientCopiesAreRemoved() throws Exception {
		Path dir = TestGateway.newDir();
		// Creates the keystore holding the key under the entry name the injector signs with; the
		// same file is loaded again below to get the verifying certificate.
		Path keystore = TestGateway.keystore(dir, "gateway.jks", "OSGD_GATEWAY");
		int port = TestGateway.freePort();
		String headers;
		try (ServerSocket backend = TestGateway.headerEchoServer();
				TestGateway gw = TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(keystore)
						+ "<services><service id='tcp' class='TcpService'/><service id='http' class='HTTPFilterService'>"
						+ "<subService id='tcp'><binding>127.0.0.1:" + port + "</binding></subService></service></services>"
						+ "<clients><client id='out' class='TcpClient'/><client id='inj' class='HTTPInjectorClient'>"
						+ "<subClient id='out'/><signedDataEncoding>text/plain</signedDataEncoding>"
						+ "<inject src='header' name='X-User' signeddata='user' plaindata='X-Plain-User'/>"
						+ "<inject src='cookie' name='session' signeddata='session'/></client></clients>"
						+ "<routes><route><service id='http'><binding>*</binding></service><client id='inj'><address>127.0.0.1:"
						+ backend.getLocalPort() + "</address></client></route></routes></proxy>");
				Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// The request carries the signed-data header twice in different letter cases, a forged
			// plain copy and a cookie whose name merely ends in "session", so the assertions can
			// show none of these reach the backend.
			s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nx-user: alice\r\nosgd-signed-data: user=forged\r\n"
					+ "OSGD-Signed-Data: user=forged\r\nx-plain-user: forged\r\nCookie: mysession=evil; session=good\r\n\r\n").getBytes());
			// readAllBytes returns only once the backend closes, so the whole echoed header block
			// is collected.
			headers = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}

		List<String> signedData = new ArrayList<String>(), plain = new ArrayList<String>();
		String signature = null, algorithm = null, encoding = null;
		// Names are compared in lower case because the forged copies differ in case; lines with no
		// ": ", such as the request line, give a single field and match no case.
		for (String line : headers.split("\r\n")) {
			String[] field = line.split(": ", 2);
			switch (field[0].toLowerCase()) {
			case "osgd-signed-data": signedData.add(field[1]); break;
			case "x-plain-user": plain.add(field[1]); break;
			case "osgd-data-signature": signature = field[1]; break;
			case "osgd-signature-algorithm": algorithm = field[1]; break;
			case "osgd-signed-data-encoding": encoding = field[1]; break;
			}
		}
		assertEquals(headers, "text/plain", encoding);
		// One signed-data header means both forged copies were dropped and only the injected one
		// remains; its value lists session, timestamp and user in that order, with session taken
		// from the cookie named exactly "session" rather than "mysession".
		assertEquals(headers, 1, signedData.size());
		assertTrue(headers, signedData.get(0).matches("session=good&timestamp=\\d+&user=alice"));
		// Only "alice" from the x-user header appears as the plain copy, not the forged value.
		assertEquals(headers, List.of("alice"), plain);

		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		// The algorithm comes from the header the client added, and the signature is
		// base64url-decoded before being checked over the UTF-8 bytes of the signed data.
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(ks.getCertificate("OSGD_GATEWAY"));
		verifier.update(signedData.get(0).getBytes(StandardCharsets.UTF_8));
		assertTrue(headers, verifier.verify(Base64.getUrlDecoder().decode(signature)));
	}

	/** A request's body is passed on after its headers, whatever the case of its content-length header. */
	@Test(timeout = 30000)
	public void bodyFollowsLowercaseContentLength() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services><service id='tcp' class='TcpService'/>"
						+ "<service id='http' class='HTTPFilterService'><subService id='tcp'><binding>127.0.0.1:" + port
						+ "</binding></subService></service></services><clients><client id='out' class='TcpClient'/><client id='inj'"
						+ " class='HTTPInjectorClient'><subClient id='out'/></client></clients><routes><route><service id='http'>"
						+ "<binding>*</binding></service><client id='inj'><address>127.0.0.1:" + backend.getLocalPort()
						+ "</address></client></route></routes></proxy>");
				Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// With no inject elements the request must arrive unchanged; the echo backend returns
			// it, so reading exactly its length (one byte per ASCII character) shows the five body
			// bytes followed the headers.
			String request = "POST / HTTP/1.1\r\nHost: 127.0.0.1\r\ncontent-length: 5\r\n\r\nhello";
			s.getOutputStream().write(request.getBytes());
			assertEquals(request, new String(s.getInputStream().readNBytes(request.length()), StandardCharsets.ISO_8859_1));
		}
	}

	/**
	 * Registers the completion before starting so a completion that fires at once is not missed,
	 * blocks until it fires, and returns the operation's status; the tests treat 0 as success.
	 */
	static int run(AsyncOp op) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		op.completion(done::countDown);
		op.start();
		done.await();
		return op.status();
	}

	/** An empty write with nothing buffered leaves the channel open for the next request. */
	@Test(timeout = 30000)
	public void emptyWriteKeepsChannelOpen() throws Exception {
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services/><clients><client id='out'"
						+ " class='TcpClient'/><client id='inj' class='HTTPInjectorClient'><subClient id='out'/></client></clients>"
						+ "<routes/></proxy>")) {
			// With no services or routes the client is fetched from the gateway's id map and
			// connected straight to the echo server.
			AsyncConnectOp connect = ((AsyncChannelClient) gw.idMap.get("inj")).connect(null, "127.0.0.1:" + backend.getLocalPort());
			assertEquals(0, run(connect));
			// The zero-length write must complete with status 0 and leave the channel usable,
			// which the following real write and the isOpen check confirm.
			assertEquals(0, run(connect.result().output().write(null, ByteBuffer.allocate(0))));
			assertEquals(0, run(connect.result().output().write(null, ByteBuffer.wrap("GET / HTTP/1.1\r\n\r\n".getBytes()))));
			assertTrue(connect.result().isOpen());
		}
	}
}
