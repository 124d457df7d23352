/*
 * Builds a new AsyncSSLFilterChannelService for each call and passes the given completion runnable
 * to its constructor.
 */
package async.channel.ssl.filter;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSSLFilterChannelServiceFactory implements AsyncChannelServiceFactory {
   @Override
   public AsyncChannelService newInstance(Runnable completion) {
      return new AsyncSSLFilterChannelService(completion);
   }
}
