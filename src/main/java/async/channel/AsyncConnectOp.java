package async.channel;

import async.AsyncOp;

/**
 * An asynchronous connect operation that completes some time in the future. 
 * Users can attempt to cancel it via {@link #cancel()}. 
 * The operation completes with {@link #status()} being one of {@link AsyncStatus}; 
 * user-specific status codes or exceptions thrown from {@link #start()}
 * or {@link #cancel()}. On success, the connected {@link AsyncChannel}
 * is available via {@link #result()}.
 * 
 */
public abstract class AsyncConnectOp extends AsyncOp
{
	/**
	 * The connected {@link AsyncChannel} when the status is {@link AsyncStatus#OK}
	 */
	protected AsyncChannel connected;

	
	/**
	 * 
	 * @param completion a {@link Runnable} to execute upon the operation completing,
	 * or null (see {@link AsyncOp})
	 */
	public AsyncConnectOp(Runnable completion){
		// The completion may be null; no id is passed, so AsyncOp generates a numeric one.
		super(completion);
	}
	
	/**
	 * The {@link AsyncChannel} that the {@link AsyncConnectOp} created.
	 * @return an AsyncChannel if the operation succeeded, null otherwise.
	 */
	public AsyncChannel result()
	{
		// Only subclasses assign connected, so this is null until an implementation sets it.
		return connected;
	}
}
