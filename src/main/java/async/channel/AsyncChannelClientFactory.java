package async.channel;

/**
 * A class which creates (arbitrarily) {@link AsyncChannelClient}
 */
public interface AsyncChannelClientFactory
{
	/**
	 * @return a new instance of an asynchronous channel client.
	 */
	public AsyncChannelClient newInstance();
}
