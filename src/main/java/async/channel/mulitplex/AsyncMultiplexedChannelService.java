package async.channel.mulitplex;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.dispatch.AsyncDispatcher;

import common.InternalId;

import config.xml.XMLConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * <p>Please see the notes for 'AsyncService' and 'AsyncConcurrentSubChannelService'.</p>
 */
public abstract class AsyncMultiplexedChannelService extends AsyncConcurrentSubChannelService
{
  /**
   * Holds at most one listener per binding string. All access goes through synchronized methods.
   */
  private HashMap<String, ListenOp> activeListenersMap = new HashMap<>();
  protected AsyncDispatcher dispatcher;

  /**
   * Creates a new instance of the multiplexed service.
   *
   * @param completion A runnable passed on to the base service.
   */
  public AsyncMultiplexedChannelService(Runnable completion)
  {
    super(completion);
  }

  /**
   * Removes whichever listener holds this binding, even if it is a different instance. Returns
   * false if none was registered.
   */
  @Override
  protected synchronized boolean cancelListener(ListenOp listener)
  {
    return activeListenersMap.remove(listener.binding()) != null;
  }

  @Override
  protected synchronized boolean startListener(ListenOp listener)
  {
    // A second listener on an already bound binding is rejected, and the first keeps it.
    if(activeListenersMap.containsKey(listener.binding()))
      return false;

    activeListenersMap.put(listener.binding(), listener);
    return true;
  }

  /**
   * Called by derived class when a new connection is made on the specified binding. The
   * connection is handed to the listener registered for that binding.
   *
   * @param binding The binding (or port) as a string.
   * @param ac The accepted connection.
   * @param additionalAcceptData Any additional data from the connection. This data is dependent on the
   *         connection type.
   * @return True for success, false if the operation can't be completed (eg. no such listener)
   */
  protected final synchronized boolean addAcceptedToListener(String binding, AsyncChannel ac, Vector<String[]> additionalAcceptData)
  {
    // Synchronized with cancelListener, so a listener cannot be removed between the lookup and the
    // handoff.
    ListenOp listener = this.activeListenersMap.get(binding);

    if(listener == null)
      return false;

    return listener.pendingAccepted(ac, additionalAcceptData);
  }

  /**
   * Initialiser for <code>AsyncService</code>.
   *
   * <p>Initializes the base service and looks up the dispatcher under the id '_dispatcher'.</p>
   *
   * @param e The XML element.
   * @param idMap The map of configured objects by id.
   * @throws XMLConfigurationException If the XML Element is invalid or no dispatcher is found.
   */
  @Override
  public void initialize(Element e, Map<String, Object> idMap) throws XMLConfigurationException
  {
    super.initialize(e, idMap);
    // Base initialization runs first. An object of another type under this id throws
    // ClassCastException, not XMLConfigurationException.
    dispatcher = (AsyncDispatcher) idMap.get(InternalId.DISPATCHER);

    if(dispatcher == null)
      throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", e);
  }
}
