/*
 * Checks how the gateway opens its keystore: with the element from keystoreElement its key serves
 * TLS, and a separate gateway process given a bare keystore element and no terminal exits with
 * ExitCode.NEED_JKS_PASS.
 */
package common;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

import proxy.TestGateway;

public class KeyStorePasswordTest {

	/**
	 * Settings with one SSLService route from port to the backend port; the keystore XML is
	 * inserted as given, ahead of the services.
	 */
	static String config(String keystore, int port, int backend) {
		return "<proxy>" + keystore + "<services><service id='tcp' class='TcpService'/>"
				+ "<service id='tls' class='SSLService'><subService id='tcp'/><ciphersuites>"
				+ "<cipher>TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256</cipher><useCipherSuitesOrder>true"
				+ "</useCipherSuitesOrder></ciphersuites></service></services><clients>"
				+ "<client id='out' class='TcpClient'/></clients><routes><route><service id='tls'><binding>127.0.0.1:"
				+ port + "</binding></service><client id='out'><address>127.0.0.1:" + backend
				+ "</address></client></route></routes></proxy>";
	}

	/** The password file opens the keystore: its key serves TLS. */
	@Test(timeout = 60000)
	public void passwordFileOpensKeystore() throws Exception {
		Path dir = TestGateway.newDir();
		Path keystore = TestGateway.keystore(dir, "gw.jks", "gw");
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway g = TestGateway.start(dir,
						config(TestGateway.keystoreElement(keystore), port, backend.getLocalPort()));
				SSLSocket s = (SSLSocket) TestGateway.trustAll().getSocketFactory().createSocket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("hello".getBytes());
			assertEquals("hello", new String(s.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1));
			// The server certificate's subject shows that the served key is the one made in
			// gw.jks.
			assertEquals("CN=gw", s.getSession().getPeerPrincipal().getName());
		}
	}

	/** Without a password file and without a console the gateway ends with NEED_JKS_PASS. */
	@Test(timeout = 60000)
	public void noPasswordNoConsoleEndsNeedJksPass() throws Exception {
		Path dir = TestGateway.newDir();
		Path keystore = TestGateway.keystore(dir, "gw.jks", "gw");
		Path config = dir.resolve("gateway.xml");
		// Backend port 1 is never used, since the process is expected to exit before it serves.
		Files.writeString(config, config("<keystore file='" + keystore + "'/>", TestGateway.freePort(), 1));
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "proxy.ProxyServer", config.toString())
				.redirectErrorStream(true).start();
		// Closing stdin gives the child end of input at once, so it cannot sit waiting for a typed
		// password.
		p.getOutputStream().close();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; the
		// output is the failure message.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, ExitCode.NEED_JKS_PASS, p.waitFor());
	}
}
