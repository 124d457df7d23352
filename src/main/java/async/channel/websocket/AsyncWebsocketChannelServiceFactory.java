/*
 * Creates an AsyncWebsocketChannelService with the given completion and logs the created class
 * name.
 */
package async.channel.websocket;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import java.util.logging.Logger;

/**
 * Websocket service factory
 * Creates a {@link AsyncWebsocketChannelService} type object
 *
 */
public class AsyncWebsocketChannelServiceFactory implements AsyncChannelServiceFactory{

	@Override
	public AsyncChannelService newInstance(Runnable completion) {
		
		AsyncChannelService acs = new AsyncWebsocketChannelService(completion);
		// Logged at FINEST under this factory's logger.
		Logger.getLogger(getClass().getName()).finest("created "+acs.getClass().getCanonicalName());
		return acs;

	}
}
