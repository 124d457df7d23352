/*
 * Checks that the gateway lets go of resources: connections that end quickly leave no route
 * entries or backend sockets, cancelled TCP connects close their sockets, and cancelling a select
 * that already fired does not disturb a later select on the same channel.
 */
package proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import async.AsyncOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;
import async.channel.AsyncReadOp;
import async.dispatch.AsyncDispatcher;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConnectionLeakTest {

	/** The route's connection count. */
	static int listed(Route route) {
		return route.getRunningConnections().size();
	}

	@Test(timeout = 60000)
	public void clientsThatCloseAtOnceLeaveNothing() throws Exception {
		// Passed to the echo server; the test requires it to come back to 0 once every connection
		// has ended.
		AtomicInteger open = new AtomicInteger();
		int port = TestGateway.freePort();
		try (ServerSocket backend = TestGateway.echoServer("", open);
				TestGateway gw = TestGateway.start(TestGateway.newDir(), "<proxy><services>"
						+ "<service id='tcp' class='TcpService'/>"
						+ "</services><clients><client id='out' class='TcpClient'/></clients><routes>"
						+ "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
						+ "<client id='out'><address>127.0.0.1:" + backend.getLocalPort() + "</address></client></route>"
						+ "</routes></proxy>")) {
			Route route = gw.proxy.getRoutes().get(0);
			// 300 connections: even ones send a byte and wait for its echo, odd ones close without
			// sending, 150 of each.
			for (int i = 0; i < 300; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					s.setSoTimeout(5000);
					if (i % 2 == 0) {
						// close right after the reply while the backend keeps its end open
						s.getOutputStream().write('x');
						assertEquals('x', s.getInputStream().read());
					}
				}
			}
			// Teardown is asynchronous, so both counts are polled for up to 20 s before the
			// asserts.
			long deadline = System.currentTimeMillis() + 20000;
			while ((listed(route) > 0 || open.get() > 0)
					&& System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertEquals("connections listed", 0, listed(route));
			assertEquals("backend connections open", 0, open.get());
		}
	}

	static int openFiles() {
		// Open file descriptors of this JVM, counted from the Linux /proc file system.
		return new File("/proc/self/fd").list().length;
	}

	@Test(timeout = 60000)
	public void tcpClientReadsIntoDirectBuffersAndClosesCancelledConnects() throws Exception {
		// full has backlog 1 and never accepts; a and b take up its queue so later connects to it
		// do not complete.
		try (ServerSocket echo = TestGateway.echoServer("hi", new AtomicInteger());
				ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket a = new Socket("127.0.0.1", full.getLocalPort());
				Socket b = new Socket("127.0.0.1", full.getLocalPort());
				TestGateway gw = TestGateway.start(TestGateway.newDir(), RouteTest.gateway(""))) {
			AsyncChannelClient client = (AsyncChannelClient) gw.idMap.get("out");
			CountDownLatch connected = new CountDownLatch(1), done = new CountDownLatch(1);
			AsyncConnectOp connect = client.connect(connected::countDown, "127.0.0.1:" + echo.getLocalPort());
			connect.start();
			assertTrue(connected.await(10, TimeUnit.SECONDS));
			// Reads into a 2-byte direct buffer; the test requires a positive status once it
			// completes.
			AsyncReadOp read = connect.result().input().read(done::countDown, ByteBuffer.allocateDirect(2));
			read.start();
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertTrue(read.status() > 0);
			connect.result().close();

			// connects to a listener whose backlog is full stay pending until cancelled
			int before = openFiles();
			for (int i = 0; i < 20; i++) {
				CountDownLatch cancelled = new CountDownLatch(1);
				AsyncConnectOp pending = client.connect(cancelled::countDown, "127.0.0.1:" + full.getLocalPort());
				pending.start();
				pending.cancel();
				assertTrue(cancelled.await(10, TimeUnit.SECONDS));
				// -2 is the status every cancelled connect must end with.
				assertEquals(-2, pending.status());
			}
			long deadline = System.currentTimeMillis() + 5000;
			// A margin of 5 descriptors allows for others the JVM opens meanwhile; 20 leaked
			// sockets would exceed it.
			while (openFiles() > before + 5 && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertTrue(openFiles() + " open, " + before + " before", openFiles() <= before + 5);
		}
	}

	@Test(timeout = 60000)
	public void cancellingACompletedSelectLeavesTheNextOne() throws Exception {
		Pipe pipe = Pipe.open();
		try (TestGateway gw = TestGateway.start(TestGateway.newDir(), RouteTest.gateway(""));
				Pipe.SourceChannel source = pipe.source(); Pipe.SinkChannel sink = pipe.sink()) {
			AsyncDispatcher dispatcher = (AsyncDispatcher) gw.idMap.get("_dispatcher");
			source.configureBlocking(false);
			CountDownLatch first = new CountDownLatch(1), flushed = new CountDownLatch(1), next = new CountDownLatch(1);
			// The byte is written before start, so this select completes at once.
			AsyncOp done = dispatcher.select(first::countDown, source, SelectionKey.OP_READ);
			sink.write(ByteBuffer.wrap(new byte[1]));
			done.start();
			assertTrue(first.await(10, TimeUnit.SECONDS));
			// Consuming the byte makes the source unreadable again, so the next select waits for
			// the second write.
			source.read(ByteBuffer.allocate(1));
			dispatcher.select(next::countDown, source, SelectionKey.OP_READ).start();
			// Cancels the op that already fired while a new select on the same channel is pending.
			done.cancel();
			dispatcher.timeout(flushed::countDown, 0).start(); // runs after the cancel
			assertTrue(flushed.await(10, TimeUnit.SECONDS));
			sink.write(ByteBuffer.wrap(new byte[1]));
			// The new select must still fire once data arrives after the cancel.
			assertTrue(next.await(10, TimeUnit.SECONDS));
		}
	}
}
