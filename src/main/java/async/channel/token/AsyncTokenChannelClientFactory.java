/*
 * Creates a new, unconfigured AsyncTokenChannelClient on each call, which needs initialize before
 * connect.
 */
package async.channel.token;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncTokenChannelClientFactory implements AsyncChannelClientFactory {

    @Override
    public AsyncChannelClient newInstance() {
        return new AsyncTokenChannelClient();
    }
    
}
