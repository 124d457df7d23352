/*
 * Factory that creates an AsyncRouterChannelService bound to the given completion callback and
 * logs the created class name at FINEST level.
 */
package async.channel.router;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import java.util.logging.Logger;

public class AsyncRouterChannelServiceFactory implements AsyncChannelServiceFactory
{
    @Override
    public AsyncChannelService newInstance(Runnable completion)
    {
        AsyncChannelService acs = new AsyncRouterChannelService(completion);
        Logger.getLogger(getClass().getName()).finest("created " + acs.getClass().getCanonicalName());
        return acs;
    }
}
