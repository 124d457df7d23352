package async.channel;

import async.AsyncOp;

/**
 * An asynchronous listen operation that 
 * completes some time in the future. 
 * Each listen operation has an arbitrary number of {@link AsyncAcceptOp}
 * created via {@link #accept(Runnable)}.
 * 
 * Users can attempt to cancel a listen operation via {@link #cancel()}. 
 * The operation completes with {@link #status()} being one of {@link AsyncStatus}; 
 * user-specific status codes or exceptions thrown from {@link #start()}
 * or {@link #cancel()}.
 * 
 */
public abstract class AsyncListenOp extends AsyncOp
{
	/**
	 * 
	 * @param completion a {@link Runnable} to execute upon the operation completing,
	 * or null (see {@link AsyncOp}.
	 */
	public AsyncListenOp(Runnable completion){
		// The completion may be null here. No id is passed, so AsyncOp assigns a generated numeric
		// id.
		super(completion);
	}
	
	/**
	 * Create an accept op for the implementing class.
	 * 
	 * @return An accept operation ready for execution.
	 */
	public abstract AsyncAcceptOp accept(Runnable completion);
}
