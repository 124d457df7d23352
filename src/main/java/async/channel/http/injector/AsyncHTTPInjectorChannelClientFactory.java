/*
 * Creates a new AsyncHTTPInjectorChannelClient on each call, leaving its configuration to the
 * client's initialize method.
 */
package async.channel.http.injector;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncHTTPInjectorChannelClientFactory
    implements AsyncChannelClientFactory {

    @Override
    public AsyncChannelClient newInstance() {
        return new AsyncHTTPInjectorChannelClient();
    }
}
