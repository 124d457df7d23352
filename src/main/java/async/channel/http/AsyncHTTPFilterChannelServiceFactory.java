/*
 * Creates AsyncHTTPFilterChannelService instances for the configuration layer, passing the given
 * completion straight to the constructor.
 */
package async.channel.http;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

/**
 * A factory for AsyncHTTPFilterChannelService objects.
 *
 */
public class AsyncHTTPFilterChannelServiceFactory implements AsyncChannelServiceFactory {
    /**
     * @see async.channel.AsyncChannelServiceFactory#newInstance(java.lang.Runnable)
     */
    @Override
    public AsyncChannelService newInstance(Runnable completion) {
        return new AsyncHTTPFilterChannelService(completion);
    }
}
