package async.channel;

/**
 * A class which creates (arbitrarily) {@link AsyncChannelService}
 */
public interface AsyncChannelServiceFactory
{
	/**
	 * @param completion A runnable to execute upon the service completing
	 * @return a new instance of an asynchronous channel service.
	 */
	public AsyncChannelService newInstance(Runnable completion);
}
