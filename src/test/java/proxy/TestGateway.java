/*
 * Test support that writes a configuration into a temporary folder and starts the gateway in this
 * JVM through ProxyServer.start. It keeps the folder, the running Proxy and the id map passed to
 * start, so tests can reconfigure services later. It also supplies loopback echo backends, free
 * ports, keystores made with the JDK's keytool, and TLS contexts that accept any peer certificate.
 * Closing it cancels the proxy.
 */
package proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Starts a gateway in this JVM from a configuration written to a fresh folder.
 */
public final class TestGateway implements AutoCloseable {

	public final Path dir;
	public final Proxy proxy;
	/**
	 * The same map handed to ProxyServer.start; tests pass it back to reinitializeService when a
	 * service is removed or re-added.
	 */
	public final Map<String, Object> idMap;

	private TestGateway(Path dir, Proxy proxy, Map<String, Object> idMap) {
		this.dir = dir;
		this.proxy = proxy;
		this.idMap = idMap;
	}

	public static Path newDir() throws IOException {
		// toRealPath resolves any symbolic links in the temporary folder's path.
		return Files.createTempDirectory("gateway").toRealPath();
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the OS pick a free port, which is released on close; another program
		// could take it before the caller binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so one read collects everything keytool
		// prints.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		// A nonzero keytool exit fails the test, with keytool's output as the message.
		assertEquals(output, 0, p.waitFor());
	}

	public static Path keystore(Path dir, String name, String alias) throws Exception {
		Path keystore = dir.resolve(name);
		// Generates a 2048-bit RSA key pair in a JKS store, with a self-signed certificate whose
		// CN is the alias and which is valid for two days.
		keytool("-genkeypair", "-keystore", keystore.toString(), "-storetype", "JKS", "-storepass", "changeit",
				"-keypass", "changeit", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
				"-validity", "2");
		// The store password is written to a file named password beside the store; keystoreElement
		// points the configuration at that file.
		Files.writeString(dir.resolve("password"), "changeit");
		return keystore;
	}

	/** A backend on 127.0.0.1 that echoes each connection's bytes back. */
	public static ServerSocket echoServer() throws Exception {
		return echoServer("", new AtomicInteger());
	}

	/** An echo backend that first sends its greeting and counts its open connections. */
	public static ServerSocket echoServer(String greeting, AtomicInteger open) throws Exception {
		// A backlog of 500 lets many connections queue, as the test that holds 200 open
		// connections needs.
		ServerSocket server = new ServerSocket(0, 500, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// The accept loop ends only when accept throws, which happens once the returned server
			// socket is closed.
			while (true) {
				try {
					Socket s = server.accept();
					open.incrementAndGet();
					// Each connection gets its own thread that sends the greeting and then echoes
					// until the peer closes; open is decremented however that ends.
					new Thread(() -> {
						try (Socket c = s) {
							c.getOutputStream().write(greeting.getBytes());
							c.getInputStream().transferTo(c.getOutputStream());
						} catch (Exception e) {
						} finally {
							open.decrementAndGet();
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		// Daemon, so a server a test does not close cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server;
	}

	/** A client context that accepts any server certificate. */
	public static SSLContext trustAll() throws Exception {
		return trustAll(null);
	}

	/** A context with the keystore's key (JKS or PKCS12, if given) that trusts any peer. */
	public static SSLContext trustAll(Path keystore) throws Exception {
		// With a null keystore no key managers are set, so the context presents no certificate of
		// its own.
		KeyManager[] keys = null;
		if (keystore != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			// KeyStore.getInstance(File, char[]) detects the store type from the file's contents,
			// which is why JKS and PKCS12 both load.
			kmf.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
			keys = kmf.getKeyManagers();
		}
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		// None of the trust manager's check methods throws, so every certificate chain is
		// accepted.
		context.init(keys, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}

	public static String keystoreElement(Path keystore) {
		// The password attribute holds the path of the password file that keystore writes, not the
		// password itself.
		return "<keystore file=\"" + keystore + "\" password=\"" + keystore.resolveSibling("password") + "\"/>";
	}

	public static TestGateway start(Path dir, String xml) throws Exception {
		File config = dir.resolve("gateway.xml").toFile();
		Files.writeString(config.toPath(), xml);
		Map<String, Object> idMap = new HashMap<String, Object>();
		// The config is written before start so the gateway reads it from dir/gateway.xml.
		return new TestGateway(dir, ProxyServer.start(config, idMap), idMap);
	}

	@Override
	public void close() {
		try {
			proxy.cancel();
		} catch (RuntimeException e) {
			// the reflection service's cancel may trip over its own listener list
		}
	}

	/** An HTTP backend on 127.0.0.1 that answers each request with 200 and the request's header block as the body, then closes. */
	public static ServerSocket headerEchoServer() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket c = server.accept()) {
					// A ten-second read timeout keeps a silent client from stalling the single
					// accept thread.
					c.setSoTimeout(10000);
					String request = "";
					// Reads one byte at a time until the blank line that ends the header block, or
					// until end of stream, in which case whatever arrived is answered.
					for (int b; !request.endsWith("\r\n\r\n") && (b = c.getInputStream().read()) >= 0;)
						request += (char) b;
					byte[] body = request.getBytes(StandardCharsets.ISO_8859_1);
					// Content-Length counts ISO-8859-1 bytes, one per char read, so it matches the
					// body exactly.
					c.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
					c.getOutputStream().write(body);
				} catch (Exception e) {
					// An error on one connection moves on to the next accept; only an error after
					// the server socket is closed ends the loop.
					if (server.isClosed())
						return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}
}
