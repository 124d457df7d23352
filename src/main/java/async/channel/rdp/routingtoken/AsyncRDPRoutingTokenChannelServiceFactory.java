/*
 * Creates an AsyncRDPRoutingTokenChannelService for each completion passed in, logging the new
 * instance at finest level before returning it.
 */
package async.channel.rdp.routingtoken;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import java.util.logging.Logger;

public class AsyncRDPRoutingTokenChannelServiceFactory implements AsyncChannelServiceFactory {

    @Override
    public AsyncChannelService newInstance(Runnable completion) {
        AsyncChannelService acs = new AsyncRDPRoutingTokenChannelService(completion);
        // The message uses the service's toString, naming its sub service and binding.
        Logger.getLogger(getClass().getName()).finest("created " + acs);
        return acs;
    }
}
