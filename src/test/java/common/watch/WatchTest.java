/*
 * Checks file watching: an SSLService picks up a keystore file replaced on disk, and a
 * FileWatcherService listener is told of a file that is created after the listener was added.
 */
package common.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

import proxy.TestGateway;

public class WatchTest {

	static final String CIPHERS = "<ciphersuites><cipher>TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256</cipher>"
			+ "<useCipherSuitesOrder>true</useCipherSuitesOrder></ciphersuites>";

	/**
	 * Subject of the first certificate the server presents, from a full handshake on a new
	 * connection each call.
	 */
	static String serverName(int port) throws Exception {
		try (SSLSocket s = (SSLSocket) TestGateway.trustAll().getSocketFactory().createSocket("127.0.0.1", port)) {
			s.startHandshake();
			return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
		}
	}

	@Test(timeout = 60000)
	public void replacedKeystoreReachesSslService() throws Exception {
		Path dir = TestGateway.newDir();
		Path keystore = TestGateway.keystore(dir, "local.jks", "first");
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(dir, "<proxy><services><service id='tcp' class='TcpService'/>"
						+ "<service id='ssl' class='SSLService'><subService id='tcp'/>"
						+ TestGateway.keystoreElement(keystore) + CIPHERS + "</service></services>"
						+ "<clients><client id='out' class='TcpClient'/></clients><routes><route>"
						+ "<service id='ssl'><binding>127.0.0.1:" + port + "</binding></service><client id='out'>"
						+ "<address>127.0.0.1:" + backend.getLocalPort() + "</address></client></route></routes></proxy>")) {
			assertEquals("CN=first", serverName(port));

			// Made in another directory and moved over the old file, so the watched path is
			// replaced whole rather than written in place.
			Path next = TestGateway.keystore(TestGateway.newDir(), "local.jks", "second");
			Files.move(next, keystore, StandardCopyOption.REPLACE_EXISTING);
			long end = System.currentTimeMillis() + 20000;
			// Polls every 200 ms for up to 20 s; the assert after the loop reports the name still
			// served if the switch never came.
			while (!serverName(port).equals("CN=second") && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertEquals("CN=second", serverName(port));
		}
	}

	@Test(timeout = 30000)
	public void fileThatAppearsLaterIsReported() throws Exception {
		Path file = TestGateway.newDir().resolve("revocation.xml");
		BlockingQueue<String> updates = new ArrayBlockingQueue<String>(10);
		// The path does not exist yet; the queue collects each reported path string and holds at
		// most 10.
		new FileWatcherService().addListener(file.toString(), updates::add);
		// A 1.5 s pause shows that nothing is reported while the file is missing.
		Thread.sleep(1500);
		assertTrue(updates.isEmpty());
		Files.writeString(file, "<revocation/>");
		assertEquals(file.toString(), updates.poll(10, TimeUnit.SECONDS));
	}
}
