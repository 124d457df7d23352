package async.channel.tcp;

import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

/**
 * This class implements an asynchronous fully duplex TCP channel,
 * by gluing together the two half channels ({@link AsyncReadableTcpChannel}
 * and {@link AsyncWritableTcpChannel}) that provide only
 * half-duplex I/O operations.
 */
public class AsyncTcpChannel
implements AsyncChannel {
	
	/**
	 * Both halves wrap the same SocketChannel as socketChannel.
	 */
	private AsyncReadableTcpChannel in;
	private AsyncWritableTcpChannel out;
	private SocketChannel socketChannel;

	AsyncTcpChannel(AsyncDispatcher dispatcher, SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
		in = new AsyncReadableTcpChannel(dispatcher, socketChannel);
		out = new AsyncWritableTcpChannel(dispatcher, socketChannel);
	}

	private SocketChannel channel() {
		return in.channel();
	}
	
	@Override
	public void close()
	throws IOException {
		// Use one of the half channels to gain access to the NIO socket
		Logger.getLogger(this.getClass().getName()).finest("channel: " +channel());
		// Closing the shared socket ends both the input and the output half.
		channel().close();
	}
	
	@Override
	public boolean isOpen() {
		// Use one of the half channels to gain access to the NIO socket
		return channel().isOpen();
	}
	
	@Override
	public AsyncReadableByteChannel input() {
		return in;
	}
	
	@Override
	public AsyncWritableByteChannel output() {
		return out;
	}

	@Override
	public String toString() {
		Socket socket=socketChannel.socket();
		return "(TCP) Local=" + socket.getLocalSocketAddress() + ", Remote=" + socket.getRemoteSocketAddress();
	}
}
