package async.channel;

import java.nio.channels.Channel;

/**
 * An asynchronous version of a nio channel
 */
public interface AsyncChannel extends Channel, AsyncIOChannel
{

}
