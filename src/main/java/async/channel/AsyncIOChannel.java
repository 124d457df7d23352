package async.channel;

/**
 * An interface supporting producing asynchronous read/write channels
 */
public interface AsyncIOChannel
{
	/**
	 * @return
	 * The {@link AsyncReadableByteChannel} the AsyncChannel receives on.
	 */
	public AsyncReadableByteChannel input();
	
	/**
	 * @return
	 * The {@link AsyncWritableByteChannel} the AsyncChannel sends on.
	 */
	public AsyncWritableByteChannel output();
}
