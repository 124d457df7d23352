package async.channel;

import async.AsyncUptimeOp;

import config.xml.XMLConfiguredObject;

/**
 * An asynchronous byte channel service (with state).
 * 
 * The service may listen on multiple endpoints, each via
 * {@link #listen(Runnable, String)}.
 * 
 */
public abstract class AsyncChannelService extends AsyncUptimeOp implements
		XMLConfiguredObject {

	/**
	 * 
	 * @param completion
	 *            A runnable to execute upon the operation completing
	 */
	public AsyncChannelService(Runnable completion) {
		// Start time tracking comes from AsyncUptimeOp, so getUptime() reports how long the
		// service has run between start() and complete().
		super(completion);
	}

	/**
	 * @param completion
	 *            A runnable to execute upon the operation completing
	 * @param address
	 *            A implementation dependent address of the server
	 * @return an AsyncListenOp
	 */
	public abstract AsyncListenOp listen(Runnable completion, String address);
}
