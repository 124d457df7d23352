/*
 * Checks the gateway end to end in two ways. One test starts it in this JVM with a TCP route to an
 * echo backend and a reflection service, sends bytes through the route and reads the status page.
 * The other runs ProxyServer as a separate process on a configuration that names an unknown
 * service class, and checks the process's exit status.
 */
package proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ExitCode;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ProxyServerTest {

	static String read(InputStream in, int length) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the string has exactly length chars;
		// readNBytes blocks until that many bytes arrive or the stream ends.
		return new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
	}

	@Test(timeout = 30000)
	public void relaysAndShowsUptime() throws Exception {
		// Both ports are found free and released before the gateway binds them: the route listens
		// on port and the reflection service on reflection.
		int port = TestGateway.freePort(), reflection = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer();
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services>"
						+ "<service id='tcp' class='TcpService'/>"
						+ "<service id='refl' class='ReflectionService'><subService id='tcp'><binding>127.0.0.1:"
						+ reflection + "</binding></subService></service>"
						+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
						+ "<client id='out'><address>127.0.0.1:" + backend.getLocalPort() + "</address></client></route>"
						+ "</routes></proxy>");
				Socket s = new Socket("127.0.0.1", port)) {
			// The backend echoes, so the five bytes must come back unchanged through the route.
			s.getOutputStream().write("hello".getBytes());
			assertEquals("hello", read(s.getInputStream(), 5));

			try (Socket http = new Socket("127.0.0.1", reflection)) {
				// An HTTP/1.0 request is used because readAllBytes below returns only once the
				// service closes the connection after answering; until then the 30-second timeout
				// is what bounds the wait.
				http.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
				String page = new String(http.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				assertTrue(page, page.contains("Server Uptime: "));
			}
		}
	}

	@Test(timeout = 60000)
	public void unknownClassEndsConfigInvalid() throws Exception {
		Path config = TestGateway.newDir().resolve("gateway.xml");
		Files.writeString(config, "<proxy><services><service id='s' class='NoSuchService'/></services>"
				+ "<clients/><routes/></proxy>");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "proxy.ProxyServer", config.toString())
				.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe cannot block the child; the
		// output also becomes the assertion message.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, ExitCode.CONFIG_INVALID, p.waitFor());
	}
}
