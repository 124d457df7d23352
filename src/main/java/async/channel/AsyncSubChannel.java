package async.channel;

import java.io.IOException;

/**
 * A channel that delegates to an underlying sub channel
 */
public class AsyncSubChannel implements AsyncChannel
{
	/**
	 * The base channel
	 */
	protected AsyncChannel subChannel;
	
	public AsyncSubChannel(AsyncChannel subChannel){
		this.subChannel = subChannel;
	}
	
	public boolean isOpen() {
		// Every method delegates, so closing this channel closes the underlying channel too.
		return subChannel.isOpen();
	}

	public void close() throws IOException {
		subChannel.close();
	}
	
	public AsyncReadableByteChannel input() {
		return subChannel.input();
	}

	public AsyncWritableByteChannel output() {
		return subChannel.output();
	}
	


}
