/*
 * Checks CRL revocation in an SSLService that requires client certificates. setUp uses openssl to
 * make a test CA, three client certificates and several CRLs, and serves the CRLs from a local
 * HTTP server that counts downloads; it also writes revocation.xml into the directory the gateway
 * is started with. The tests connect with each certificate and watch the download counts to see
 * when the gateway fetches a list again.
 */
package common.revocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import proxy.TestGateway;

public class RevocationTest {

	Path dir;
	HttpServer http;
	/**
	 * Download counts for /ca.crl and /stale.crl; atomic because HTTP server threads increment
	 * them while the test thread reads them.
	 */
	final AtomicInteger hits = new AtomicInteger(), staleHits = new AtomicInteger();

	void openssl(String... args) throws Exception {
		// Runs openssl in dir so the relative file names resolve there; the arguments and merged
		// output form the failure message.
		String[] command = new String[args.length + 1];
		command[0] = "openssl";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(Arrays.toString(args) + output, 0, p.waitFor());
	}

	/** A CA whose CRL is served at /ca.crl: the first download gets first.crl, the later ones second.crl. */
	@Before
	public void setUp() throws Exception {
		dir = TestGateway.newDir();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/ca.crl", exchange -> {
			// The first download creates first.crl at that moment, so its nextUpdate counts from
			// the gateway's first fetch rather than from setUp; every later download gets
			// second.crl.
			if (hits.incrementAndGet() == 1) {
				crl("CA", "first.crl", "-crlsec", "3"); // made now: its nextUpdate comes 2 or 3 seconds after
			}
			serve(exchange, hits.get() == 1 ? "first.crl" : "second.crl");
		});
		http.createContext("/stale.crl", exchange -> {
			staleHits.incrementAndGet();
			serve(exchange, "stale.crl");
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl";
		Files.createDirectory(dir.resolve("ca"));
		Files.writeString(dir.resolve("ca/index.txt"), "");
		Files.writeString(dir.resolve("ca/index2.txt"), "");
		// Two CA sections with separate databases let the same key issue lists that revoke
		// different sets. dp puts the URL in a plain distribution point, reasons puts it in a
		// point limited to keyCompromise, and none adds no extension.
		Files.writeString(dir.resolve("ca.cnf"), "[CA]\ndatabase=ca/index.txt\ndefault_md=sha256\n"
				+ "[CA2]\ndatabase=ca/index2.txt\ndefault_md=sha256\n"
				+ "[dp]\ncrlDistributionPoints=URI:" + url + "\n[reasons]\ncrlDistributionPoints=point\n"
				+ "[point]\nfullname=URI:" + url + "\nreasons=keyCompromise\n[none]\n");
		// Settings with the CA's URL and a timeout of 5000; pastNextUpdateNotFetchedInLoop
		// overwrites this file before starting the gateway.
		Files.writeString(dir.resolve("revocation.xml"), "<revocation><type>crl</type><timeout>5000</timeout>"
				+ "<crl><url>" + url + "</url><issuer>CN=testca</issuer></crl></revocation>");
		String ec = "ec_paramgen_curve:prime256v1";
		openssl("req", "-x509", "-newkey", "ec", "-pkeyopt", ec, "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
				"-subj", "/CN=testca", "-days", "2");
		// good: not revoked, its distribution point carries reasons; revoked: in the first CRL;
		// late: no distribution point (found by issuer), revoked by the second CRL
		int serial = 1;
		// Serials 1, 2 and 3 in this order; each certificate and key are exported as PKCS#12 with
		// password changeit for use as a client keystore.
		for (String[] cert : new String[][] { { "good", "reasons" }, { "revoked", "dp" }, { "late", "none" } }) {
			openssl("req", "-newkey", "ec", "-pkeyopt", ec, "-nodes", "-keyout", cert[0] + ".key", "-out",
					cert[0] + ".csr", "-subj", "/CN=" + cert[0]);
			openssl("x509", "-req", "-in", cert[0] + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial",
					"" + serial++, "-days", "2", "-extfile", "ca.cnf", "-extensions", cert[1], "-out", cert[0] + ".pem");
			openssl("pkcs12", "-export", "-in", cert[0] + ".pem", "-inkey", cert[0] + ".key", "-out",
					cert[0] + ".p12", "-passout", "pass:changeit");
		}
		// CA's list revokes "revoked", CA2's "revoked" and "late"
		for (String[] revoke : new String[][] { { "CA", "revoked" }, { "CA2", "revoked" }, { "CA2", "late" } })
			openssl("ca", "-config", "ca.cnf", "-name", revoke[0], "-keyfile", "ca.key", "-cert", "ca.pem", "-revoke",
					revoke[1] + ".pem");
		// second.crl is valid for a day, so within a test it never falls due again.
		crl("CA2", "second.crl", "-crldays", "1");
	}

	void serve(HttpExchange exchange, String name) throws IOException {
		byte[] crl = Files.readAllBytes(dir.resolve(name));
		exchange.sendResponseHeaders(200, crl.length);
		exchange.getResponseBody().write(crl);
		exchange.close();
	}

	/**
	 * Generates a CRL from the given CA section with the extra openssl time options appended, then
	 * converts it to DER under name; failures are rethrown unchecked so the HTTP handler, which
	 * may throw only IOException, can call it.
	 */
	void crl(String ca, String name, String... times) {
		try {
			String[] args = { "ca", "-config", "ca.cnf", "-name", ca, "-keyfile", "ca.key", "-cert", "ca.pem",
					"-gencrl", "-out", name + ".pem" };
			String[] all = Arrays.copyOf(args, args.length + times.length);
			System.arraycopy(times, 0, all, args.length, times.length);
			openssl(all);
			openssl("crl", "-in", name + ".pem", "-outform", "DER", "-out", name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	TestGateway start(int port, int backend) throws Exception {
		// The CA certificate is trusted in the gateway keystore so client certificates it signed
		// pass the handshake.
		Path gw = TestGateway.keystore(dir, "gw.jks", "gw");
		TestGateway.keytool("-importcert", "-noprompt", "-keystore", gw.toString(), "-storepass", "changeit",
				"-alias", "ca", "-file", dir.resolve("ca.pem").toString());
		return TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(gw) + "<services>"
				+ "<service id='tcp' class='TcpService'/><service id='tls' class='SSLService'><subService id='tcp'/>"
				+ "<ciphersuites><cipher>TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256</cipher><cipher>TLS_AES_128_GCM_SHA256"
				+ "</cipher><useCipherSuitesOrder>true</useCipherSuitesOrder></ciphersuites>"
				+ "<clientcerts>required</clientcerts></service></services>"
				+ "<clients><client id='out' class='TcpClient'/></clients><routes><route><service id='tls'><binding>"
				+ "127.0.0.1:" + port + "</binding></service><client id='out'><address>127.0.0.1:" + backend
				+ "</address></client></route></routes></proxy>");
	}

	/** Whether a TLS connection with the client certificate is relayed to the echo backend. */
	boolean relays(int port, String cert) throws Exception {
		// An IOException, such as a refused handshake, counts as not relayed, and so does a short
		// or wrong echo.
		SSLContext context = TestGateway.trustAll(dir.resolve(cert + ".p12"));
		try (Socket s = context.getSocketFactory().createSocket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("hello".getBytes());
			return "hello".equals(new String(s.getInputStream().readNBytes(5)));
		} catch (IOException e) {
			return false;
		}
	}

	/** A revoked certificate is refused, a good one relayed; a CRL fetched again at its nextUpdate is used. */
	@Test(timeout = 90000)
	public void revokedRefusedAndRefreshedCrlUsed() throws Exception {
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer(); TestGateway g = start(port, backend.getLocalPort())) {
			assertTrue(relays(port, "good"));
			assertFalse(relays(port, "revoked"));
			// One 30-second deadline bounds both waits: first for the second download, then for
			// late to be refused.
			long deadline = System.currentTimeMillis() + 30000;
			while (hits.get() < 2 && System.currentTimeMillis() < deadline)
				Thread.sleep(100);
			assertTrue("the CRL is fetched again", hits.get() >= 2);
			boolean relayed = true;
			// Polls because the second list may take effect a little after it is downloaded.
			while (relayed && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
				relayed = relays(port, "late");
			}
			assertFalse("the second CRL revokes late", relayed);
		}
	}

	/** A CRL whose nextUpdate has already passed is not fetched again at once. */
	@Test(timeout = 60000)
	public void pastNextUpdateNotFetchedInLoop() throws Exception {
		// Both times of this list are long past, so its nextUpdate is already over when the
		// gateway first loads it.
		crl("CA", "stale.crl", "-crl_lastupdate", "20200101000000Z", "-crl_nextupdate", "20200102000000Z");
		Files.writeString(dir.resolve("revocation.xml"), "<revocation><type>crl</type><crl><url>http://127.0.0.1:"
				+ http.getAddress().getPort() + "/stale.crl</url><issuer>CN=testca</issuer></crl></revocation>");
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway g = start(TestGateway.freePort(), backend.getLocalPort())) {
			Thread.sleep(1500);
			// Over 1.5 seconds, a loop of refetches would show as more than one download.
			assertEquals(1, staleHits.get());
		}
	}
}
