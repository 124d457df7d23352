/*
 * Builds a new AsyncReflectionChannelService on every call, passing the completion unchanged to
 * its constructor.
 */
package async.channel.reflection;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

/**
 * Factory for the reflection service type.
 */
public class AsyncReflectionChannelServiceFactory implements AsyncChannelServiceFactory{

    @Override
    public AsyncChannelService newInstance(Runnable completion) {
        return new AsyncReflectionChannelService(completion);
    }
    
}
