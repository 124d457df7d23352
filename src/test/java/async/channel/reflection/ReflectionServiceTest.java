/*
 * Starts a fresh gateway before every test, with a TCP relay route to an echo server, a
 * ReflectionService over a plain TcpService on an admin port, and a second ReflectionService over
 * an SSLService that uses the same TcpService on another port. Tests speak HTTP/1.0 to these ports
 * and compare the text answers: logging levels, closing a listed connection, the HTML home page, a
 * bad request, and parallel requests over TLS. The @After method closes the gateway and backend,
 * and the logging test restores the levels it changes.
 */
package async.channel.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import proxy.TestGateway;

/**
 * A TCP relay with reflection services in plain HTTP and over TLS, asked as a user would.
 */
public class ReflectionServiceTest {

	ServerSocket backend;
	TestGateway gw;
	int port, admin, tls;

	@Before
	public void start() throws Exception {
		Path dir = TestGateway.newDir();
		Path keystore = TestGateway.keystore(dir, "gateway.jks", "gateway");
		backend = TestGateway.echoServer();
		port = TestGateway.freePort();
		admin = TestGateway.freePort();
		tls = TestGateway.freePort();
		// The SSL service is limited to one cipher suite, and both reflection services reach their
		// ports through the same admin TcpService with different bindings.
		gw = TestGateway.start(dir, "<proxy>" + TestGateway.keystoreElement(keystore) + "<services>"
				+ "<service id='tcp' class='TcpService'/><service id='admin' class='TcpService'/>"
				+ "<service id='refl' class='ReflectionService'><subService id='admin'><binding>127.0.0.1:" + admin
				+ "</binding></subService></service>"
				+ "<service id='ssl' class='SSLService'><subService id='admin'><binding>127.0.0.1:" + tls
				+ "</binding></subService><ciphersuites><cipher>TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256</cipher>"
				+ "<useCipherSuitesOrder>true</useCipherSuitesOrder></ciphersuites></service>"
				+ "<service id='tlsrefl' class='ReflectionService'><subService id='ssl'/></service></services>"
				+ "<clients><client id='out' class='TcpClient'/></clients><routes><route><service id='tcp'><binding>"
				+ "127.0.0.1:" + port + "</binding></service><client id='out'><address>127.0.0.1:"
				+ backend.getLocalPort() + "</address></client></route></routes></proxy>");
	}

	@After
	public void stop() throws Exception {
		gw.close();
		backend.close();
	}

	/**
	 * Reads until the server closes the connection, so it relies on the reflection service closing
	 * after each answer.
	 */
	static String exchange(Socket s, String request) throws IOException {
		s.setSoTimeout(10000);
		s.getOutputStream().write(request.getBytes());
		return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	String request(String method, String uri) throws Exception {
		try (Socket s = new Socket("127.0.0.1", admin)) {
			return exchange(s, method + " " + uri + " HTTP/1.0\r\n\r\n");
		}
	}

	/**
	 * The answers carry a status line and a blank line with no headers, so the message text
	 * follows at once.
	 */
	static final String OK = "HTTP/1.1 200 OK\r\n\r\n";

	/** The text answers to reading and setting the level, globally and per package, are their messages. */
	@Test(timeout = 30000)
	public void readsAndSetsLoggingLevel() throws Exception {
		Logger root = Logger.getLogger(""), pkg = Logger.getLogger("proxy");
		// The levels are saved and restored in the finally block because these loggers are
		// process-wide and the later tests run in the same JVM.
		Level rootLevel = root.getLevel(), pkgLevel = pkg.getLevel();
		try {
			assertEquals(OK + "Logging level changed to WARNING", request("PUT", "/logging/level/WARNING"));
			assertEquals(OK + "Global logging level is WARNING", request("GET", "/logging/level"));
			// Only the per-package read is asserted; the answer to this PUT is ignored.
			request("PUT", "/logging/proxy/level/SEVERE");
			assertEquals(OK + "Logging level for package proxy is SEVERE", request("GET", "/logging/proxy/level"));
		} finally {
			root.setLevel(rootLevel);
			pkg.setLevel(pkgLevel);
		}
	}

	/** DELETE of a connection listed under its route closes it and says so. */
	@Test(timeout = 30000)
	public void closesConnection() throws Exception {
		try (Socket open = new Socket("127.0.0.1", port)) {
			// Exchanging a byte first ensures the relay connection is set up and listed under the
			// route before the listing is read.
			assertEquals("x", exchangeByte(open));
			// Takes the body after the blank line, skips its first line as the heading row, and
			// reads the second tab-separated column of the first entry as the connection id.
			String[] row = request("GET", "/route/0/connection").split("\r\n\r\n")[1].split("\n")[1].split("\t");
			assertEquals(OK + "Connection with Id=" + row[1] + " closed", request("DELETE", "/route/0/connection/" + row[1]));
			// The gateway must then have closed the relayed connection, seen as end of stream on
			// the client side.
			assertEquals(-1, open.getInputStream().read());
		}
	}

	static String exchangeByte(Socket s) throws IOException {
		s.setSoTimeout(10000);
		s.getOutputStream().write('x');
		return Character.toString(s.getInputStream().read());
	}

	/** /html, in any case, is the home page in HTML; a request that is not HTTP is answered 400; no request, closed. */
	@Test(timeout = 30000)
	public void answersHtmlHomeAndNonHttp() throws Exception {
		assertTrue(request("GET", "/html").startsWith(OK + "<html><head><title>Routing Proxy Server"));
		assertTrue(request("GET", "/HTML").startsWith(OK + "<html><head><title>Routing Proxy Server"));
		try (Socket s = new Socket("127.0.0.1", admin)) {
			assertTrue(exchange(s, "hello\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
		}
		try (Socket s = new Socket("127.0.0.1", admin)) {
			s.setSoTimeout(10000);
			// Shutting down output sends end of stream with no request, which the service must
			// answer by closing without writing.
			s.shutdownOutput();
			assertEquals(-1, s.getInputStream().read());
		}
	}

	/** Requests made at the same time over TLS are each answered. */
	@Test(timeout = 60000)
	public void answersParallelRequestsOverTls() throws Exception {
		// Eight threads each open their own TLS socket from this context, so the requests overlap
		// on the SSL reflection port.
		SSLContext context = TestGateway.trustAll();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<String>> answers = new ArrayList<Future<String>>();
			for (int i = 0; i < 8; i++) {
				answers.add(pool.submit(() -> {
					try (Socket s = context.getSocketFactory().createSocket("127.0.0.1", tls)) {
						return exchange(s, "GET /route HTTP/1.0\r\n\r\n");
					}
				}));
			}
			for (Future<String> answer : answers) {
				assertTrue(answer.get().startsWith(OK + "Route Id"));
			}
		} finally {
			// shutdownNow interrupts any thread still waiting when an assertion fails.
			pool.shutdownNow();
		}
	}
}
