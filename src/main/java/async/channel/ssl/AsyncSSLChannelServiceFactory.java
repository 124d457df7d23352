/*
 * Factory that creates an AsyncSSLChannelService tied to the given completion callback on each
 * newInstance call.
 */
package async.channel.ssl;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSSLChannelServiceFactory implements AsyncChannelServiceFactory
{
    @Override
    public AsyncChannelService newInstance(Runnable completion)
    {
        return new AsyncSSLChannelService(completion);
    }
}
