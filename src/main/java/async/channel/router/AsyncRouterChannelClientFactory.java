/*
 * Factory that hands out a new, unconfigured AsyncRouterChannelClient on each newInstance call.
 */
package async.channel.router;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncRouterChannelClientFactory implements AsyncChannelClientFactory
{
    @Override
    public AsyncChannelClient newInstance()
    {
        return new AsyncRouterChannelClient();
    }
}
