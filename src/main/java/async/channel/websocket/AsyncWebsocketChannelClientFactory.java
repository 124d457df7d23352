package async.channel.websocket;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

/** Creates an AsyncChannelClient of the {@link AsyncWebsocketChannelClient} type.
 * 
 */
public class AsyncWebsocketChannelClientFactory implements AsyncChannelClientFactory {

	@Override
	public AsyncChannelClient newInstance() {
		// Each call returns a new client that has not been initialized.
		return new AsyncWebsocketChannelClient();

	}
}
