package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * An asynchronous write operation operation that completes some number of times in the
 * future.
 * @see AsyncOp
 */
public abstract class AsyncWriteOp extends AsyncOp
{
	/**
	 * The supplied byte buffer
	 */
	protected ByteBuffer src;

	
	public AsyncWriteOp(Runnable completion, ByteBuffer src){
		super(completion);
		// Stores the reference, not a copy, so the caller and the channel share the buffer's
		// position and limit.
		this.src = src; 
	}
	
	/**
	 * @return the supplied ByteBuffer to the {@link AsyncWritableByteChannel#write}
	 * operation.
	 * 
	 */
	public ByteBuffer buffer()
	{
		return src;
	}
	
	/**
	 * Set the ByteBuffer which will be delivered.
	 * @param src
	 * 		The ByteBuffer where bytes come from.
	 */
	public void buffer(ByteBuffer src)
	{
		this.src = src;
	}
}
