/*
 * Builds AsyncTcpChannelService instances that all share the AsyncDispatcher given at
 * construction, each with its own completion. The service constructor is package-private, so other
 * packages get services through this factory.
 */
package async.channel.tcp;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

public class AsyncTcpChannelServiceFactory implements AsyncChannelServiceFactory {

	private AsyncDispatcher dispatcher;

	public AsyncTcpChannelServiceFactory(AsyncDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public AsyncChannelService newInstance(Runnable completion) {
		return new AsyncTcpChannelService(completion, dispatcher);
	}

}
