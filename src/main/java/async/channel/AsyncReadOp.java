package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * An asynchronous read operation operation that completes some number of times in the
 * future.
 * @see AsyncOp
 */
public abstract class AsyncReadOp extends AsyncOp
{
	/**
	 * The supplied byte buffer
	 */
	protected ByteBuffer dst;

	
	public AsyncReadOp(Runnable completion, ByteBuffer dst){
		super(completion);
		// Stores the reference, not a copy, so the caller and the channel share the buffer's
		// position and limit.
		this.dst = dst; 
	}
	
	/**
	 * @return the supplied ByteBuffer to the {@link AsyncReadableByteChannel#read}
	 * operation.
	 * 
	 */
	public ByteBuffer buffer()
	{
		return dst;
	}
	
	/**
	 * Set the ByteBuffer to which bytes will be delivered.
	 * @param dst
	 * 		The ByteBuffer to which bytes will be delivered.
	 */
	public void buffer(ByteBuffer dst)
	{
		this.dst = dst;
	}
	
	
}
