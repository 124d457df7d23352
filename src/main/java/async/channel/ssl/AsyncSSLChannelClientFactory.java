/*
 * Factory that returns a new, unconfigured AsyncSSLChannelClient on each newInstance call.
 */
package async.channel.ssl;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

import java.util.concurrent.Executor;

public class AsyncSSLChannelClientFactory implements AsyncChannelClientFactory
{
    public AsyncSSLChannelClientFactory(Executor executor)
    {
    }

    @Override
    public AsyncChannelClient newInstance()
    {
        return new AsyncSSLChannelClient();
    }
}
