package async.channel.tcp;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.dispatch.AsyncDispatcher;

/**
 * This class implements a channel client factory that
 * generates TCP channel clients.
 */
public class AsyncTcpChannelClientFactory
implements AsyncChannelClientFactory {
	
	@Override
	public AsyncChannelClient newInstance() {
		// Each call makes a new client with its own TCP options, all sharing this factory's
		// dispatcher.
		return new AsyncTcpChannelClient(dispatcher);
	}
	
	private AsyncDispatcher dispatcher;
	
	public AsyncTcpChannelClientFactory(AsyncDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	

}
