package async.channel;

import async.AsyncOp;

import java.util.Vector;

/**
 * An asynchronous accept operation that completes some time in the future. 
 * Users can attempt to cancel it via {@link #cancel()}. 
 * The operation completes with {@link #status()} being one of {@link AsyncStatus}; 
 * user-specific status codes or exceptions thrown from {@link #start()}
 * or {@link #cancel()}. On success, the accepted {@link AsyncChannel}
 * is available via {@link #result()}.
 * 
 */
public abstract class AsyncAcceptOp extends AsyncOp
{
	/**
	 * The accepted {@link AsyncChannel} when the status is {@link AsyncStatus#OK}
	 */
	protected AsyncChannel accepted;


	/**
	 * The properties of the accepted channel
	 */
	protected Vector<String []> properties = new Vector<String []>();
	
	/**
	 * 
	 * @param completion a {@link Runnable} to execute upon the operation completing,
	 * or null (see {@link AsyncOp})
	 */
	public AsyncAcceptOp(Runnable completion){
		super(completion);
	}
	
	/**
	 * The {@link AsyncChannel} that the {@link AsyncListenOp} delivered.
	 * @return an AsyncChannel if the operation succeeded, null otherwise.
	 */
	public AsyncChannel result()
	{
		// Only subclasses assign this field, so it is null until an implementation sets it on
		// completion.
		return accepted;
	}
	
	/**
	 * @return Vector of channel properties
	 */
	public Vector<String []> getProperties()
	{
		// Returns the live vector, not a copy. Changes made by the caller are seen by the
		// operation.
		return properties;
	}

}
