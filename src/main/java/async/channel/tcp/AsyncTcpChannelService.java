/*
 * Turns binding strings into listening TCP sockets, and turns each accepted connection into an
 * AsyncTcpChannel driven by the shared AsyncDispatcher. listen() parses a binding into an address
 * and returns a ListenOp. Its start() binds a non-blocking ServerSocketChannel and records the
 * listener in listeners. Each AcceptOp it hands out waits on OP_ACCEPT through the dispatcher,
 * then accepts, configures and wraps one socket. Cancelling the service closes every listener's
 * socket and parks the listener in stopped; a later start() of the service binds each parked
 * listener again and restarts its pending accept.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncChannelService;
import async.channel.AsyncListenOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncTcpChannelService  extends AsyncChannelService {

    private static final Logger LOG = Logger.getLogger(AsyncTcpChannelService.class.getName());
    private static final String DEFAULT_URI_SCHEME = "tcp://";

    /**
     * Key under which setClientIpInfoOnChannel stores the peer's textual IP in a channel input's
     * additional info.
     */
    public static final String CLIENT_IP_ADDR = "CLIENT_IP_ADDR";

    private final AsyncDispatcher dispatcher;
    /**
     * Holds listeners whose start() has been entered, including one whose bind failed once and is
     * waiting for rebind(). rebind() uses a successful removal from here to tell that no cancel()
     * came in between.
     */
    private final Queue<ListenOp> listeners = new ConcurrentLinkedQueue<ListenOp>();
    private final Queue<ListenOp> stopped = new ConcurrentLinkedQueue<ListenOp>(); // closed by cancel(), bound again by start()
    /**
     * These socket options are true unless initialize() reads otherwise. reuseAddress is applied
     * at each bind; noDelay and keepAlive are applied at each accept, so a change affects only
     * later connections.
     */
    private boolean reuseAddress = true;
    private boolean noDelay = true;
    private boolean keepAlive = true;

    /**
     * Stands for one listening address and holds at most one bound ServerSocketChannel at a time,
     * null while unbound. It remembers the accept in progress so that a rebind or a service
     * restart can start it again.
     */
    class ListenOp extends AsyncListenOp {

        private final InetSocketAddress address;
        private ServerSocketChannel serverSocketChannel;
        private AcceptOp pending; // the accept waiting for a connection
        private boolean retryBind = true; // a failed bind is tried once more

        /**
         * Accepts one connection. The op is itself the Runnable the dispatcher runs when its
         * select ends, and it completes with OK and the wrapped channel, or with CANCELLED,
         * NORESOURCE or ERROR.
         */
        class AcceptOp extends AsyncAcceptOp implements Runnable  {

            AsyncOp selectOp;

            public AcceptOp(Runnable completion) {
                super(completion);
            }

            @Override
            public final void start() {
                // Locking on the listener keeps the pending accept and the channel check
                // consistent with rebind(), which restarts pending under the same lock.
                synchronized (ListenOp.this) {
                    ListenOp.this.pending = this;
                    selectOp =
                            AsyncTcpChannelService.this.dispatcher.select(this,
                                                                          ListenOp.this.serverSocketChannel,
                                                                          SelectionKey.OP_ACCEPT);
                    // With no bound channel the select is created but not started. rebind() or the
                    // service's start() starts this accept again once the socket is bound, which
                    // makes a fresh select on the new channel.
                    if (ListenOp.this.serverSocketChannel != null)
                        this.selectOp.start();
                }
            }

            @Override
            public final void cancel() {
                // Only the select is cancelled. run() then treats a CANCELLED select status by
                // skipping the accept and completing with that status.
                this.selectOp.cancel();
            }

            @Override
            public final Executor executor() {
                return AsyncTcpChannelService.this.dispatcher.executor();
            }

            @Override
            public void run() {

                SocketChannel sc = null;
                // The select's status becomes this op's final status unless the accept below
                // replaces it.
                int s = this.selectOp.status();
                try {
                    // -2: select was cancelled
                    if (s != AsyncStatus.CANCELLED) {
                        sc = ListenOp.this.acceptSocket();
                        LOG.log(Level.FINER, "accepted: {0}", sc);
                        sc.socket().setTcpNoDelay(noDelay);
                        sc.socket().setKeepAlive(keepAlive);
                        // NIO selectors only take non-blocking channels, so this must come before
                        // the new channel makes any select.
                        sc.configureBlocking(false);
                        LOG.log(Level.FINE, "accepted new SocketChannel: {0}", sc);
                        this.accepted = new AsyncTcpChannel(
                                                            AsyncTcpChannelService.this.dispatcher,
                                                            sc);
                        AsyncTcpChannelService.setClientIpInfoOnChannel(sc, this.accepted);
                        s = AsyncStatus.OK;
                    }
                } catch(NotYetBoundException nybe) {
                    LOG.log(Level.SEVERE, "accept() not yet bound exception {0}",
                            nybe.toString());
                    LOG.log(Level.WARNING, "Check that no other application has already bound to {0}",
                            address);
                    // Ports below 1024 are privileged on many systems, so a bind there can fail
                    // for lack of rights.
                    if (address.getPort() < 1024) {
                        LOG.log(Level.WARNING, "Check that you have sufficient privileges to bind to {0}",
                            address);
                    }
                    s = AsyncStatus.NORESOURCE;
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "An exception occurred whilst accepting a connection {0}", e.toString());
                    s = AsyncStatus.ERROR;
                    // Closes a socket that was accepted but could not be set up, so the connection
                    // is not left open with no owner.
                    if (sc != null) {
                      try {
                        sc.close();
                      } catch (IOException excp) {
                        LOG.log(Level.WARNING, "Closing errored accept {0}", excp.toString());
                      }
                    }
                } finally {
                    // Cleared before complete(), so a later service restart or rebind does not
                    // start this finished accept again.
                    ListenOp.this.pending = null;
                    this.complete(s);
                }
            }
        }

        ListenOp(Runnable completion, InetSocketAddress address) {
            super(completion);
            this.address = address;
            this.serverSocketChannel = null;
        }

        /**
         * Shares the listener lock with rebind(), so the channel cannot be swapped during an
         * accept. Returns null when unbound; on a non-blocking channel, accept() can also return
         * null when no connection is waiting.
         */
        private synchronized SocketChannel acceptSocket()
                                                         throws IOException, NotYetBoundException {
            if (this.serverSocketChannel == null) {
                return null;
            }
            return this.serverSocketChannel.accept();
        }

        @Override
        public AsyncAcceptOp accept(Runnable completion) {
            // Each call makes a new accept that does nothing until started. The listener tracks
            // only the most recently started one as pending.
            return new AcceptOp(completion);
        }

        @Override
        public void start() {
            if (this.serverSocketChannel != null) {
                LOG.fine("assert: already started socket");
            }
            try {
             // -- bind to port --
                AsyncTcpChannelService.this.startListen(this);
                this.serverSocketChannel = ServerSocketChannel.open();
                this.serverSocketChannel.configureBlocking(false);
                // SO_REUSEADDR must be set before bind() to take effect.
                this.serverSocketChannel.socket().setReuseAddress(AsyncTcpChannelService.this.reuseAddress);
                this.serverSocketChannel.socket().bind(this.address);
             // -- notify bind success --
                AsyncTcpChannelService.writeStatusFile("created and bound to address " + address);
                LOG.log(Level.INFO, "created and bound to address {0}",address);
            } catch (Exception e) {
                // no accept on an unbound channel: it would fail at once, for ever
                try {
                    if (this.serverSocketChannel != null)
                        this.serverSocketChannel.close();
                } catch (IOException x) {
                    LOG.log(Level.FINE, "close: {0}", x.toString());
                }
                this.serverSocketChannel = null;
                // On the first failure, retryBind is set false and rebind() is scheduled. If that
                // bind fails too, retryBind goes back to true and the listener completes with
                // ERROR. So each start() gets exactly one retry.
                if (this.retryBind) {
                    // a channel closed just before keeps the port until the dispatcher drops its key:
                    // bind once more after the dispatcher's next select
                    this.retryBind = false;
                    AsyncTcpChannelService.this.dispatcher.timeout(new Runnable() {
                        @Override
                        public void run() {
                            rebind();
                        }
                    }, 0).start();
                    return;
                }
                this.retryBind = true;
                LOG.log(Level.SEVERE, "Failed to bind to address {0}:\n {1}",
                        new Object[] {this.address, e.toString()});
                complete(AsyncStatus.ERROR);
            }
        }

        /**
         * Runs from the dispatcher's zero-delay timeout. Removing the listener from listeners
         * proves no cancel() happened meanwhile, and lets start() add it back without a duplicate.
         */
        private synchronized void rebind() {
            if (!AsyncTcpChannelService.this.listeners.remove(this))
                return; // cancelled meanwhile
            start();
            // Only after a successful bind is the retry re-armed and the waiting accept started.
            // After a second failure, start() has already completed the listener with ERROR.
            if (this.serverSocketChannel != null) {
                this.retryBind = true;
                if (this.pending != null)
                    this.pending.start();
            }
        }

        @Override
        public void cancel() {
            // Closing releases the port. If the close fails, the listener stays registered and
            // does not complete.
            try {
             // -- unbind from port --
                if (this.serverSocketChannel != null)
                    this.serverSocketChannel.close();
                this.serverSocketChannel = null;
            } catch (IOException e) {
                LOG.log(Level.INFO, "cancel/close: {0}", e.toString());
                return;
            }
            // Removes the listener from both queues. When the service itself is cancelling, its
            // loop adds the listener back to stopped afterwards.
            AsyncTcpChannelService.this.cancelListener(this);
            if (AsyncTcpChannelService.this.started()) // a stopped service's listeners wait for its start()
                complete(AsyncStatus.CANCELLED);
        }

        @Override
        public final Executor executor() {
            return AsyncTcpChannelService.this.dispatcher.executor();
        }
    }

    // Package scope - instances only created by AsyncTcpChannelServiceFactory
    AsyncTcpChannelService(Runnable completion, AsyncDispatcher dispatcher) {
        super(completion);
        this.dispatcher = dispatcher;
    }

    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {

        // Every malformed binding gives null after a log line, rather than an exception.
        if (binding == null) {
            LOG.severe("Wanted *|<ip>:<port>, but no binding set\n" +
                            "Have you forgotten to configure a <binding> for a TCP service?");
            return null;
        }

        String iface = null;
        int port;
        // Example: "*:8080" splits into "*" and "8080", leaves iface null and binds all local
        // addresses on port 8080. "*:1:2" splits into three parts and is rejected.
        if (binding.startsWith("*:")) {
            String[] b = binding.split(":");
            if (b.length != 2) {
                LOG.log(Level.SEVERE, "Wanted *:<port>, found {0}", binding);
                return null;
            }
            try {
                port = Integer.parseInt(b[1]);
            } catch (NumberFormatException e) {
                LOG.log(Level.SEVERE, "Invalid port in bind address: {0}", binding);
                return null;
            }
        } else {
            try {
            	URI uri= new URI(AsyncTcpChannelService.DEFAULT_URI_SCHEME+binding);
                if (uri.getHost() == null || uri.getPort() == -1)
                  throw new URISyntaxException(binding,"Binding has invalid host and/or port component");
                iface = uri.getHost();
                port = uri.getPort();
            } catch (URISyntaxException e) {
               LOG.log(Level.SEVERE, "Wanted <ip>:<port>, found {0}", binding);
                return null;
            }
        }

        InetSocketAddress address;
        if (iface == null) {
            // The port-only constructor gives the wildcard address.
            address = new InetSocketAddress(port);
        } else {
            // Resolves iface by name if needed. An unresolvable name yields an unresolved address,
            // whose bind then fails inside ListenOp.start().
            address = new InetSocketAddress(iface, port);
        }
        // The returned listener is not bound until its start() is called.
        return new ListenOp(completion, address);
    }

    @Override
    public void start() {
        // The superclass start runs first, so listeners rebound below find the service started,
        // and a later cancel() of theirs completes them.
        super.start();
        // poll() removes each parked listener before it is restarted. Its start() puts it back in
        // listeners, and its pending accept, if any, gets a fresh select on the new socket.
        for (ListenOp listener; (listener = this.stopped.poll()) != null; ) {
            listener.start();
            if (listener.pending != null)
                listener.pending.start();
        }
    }

    @Override
    public void cancel() {
        // The service completes before its listeners are cancelled, so each listener's cancel()
        // finds the service stopped and does not complete.
        complete(AsyncStatus.CANCELLED);
        for (ListenOp listener : this.listeners) {
            listener.cancel();
            // The listener is added after its cancel(), which had removed it from stopped. A
            // listener whose close failed is still parked here.
            this.stopped.add(listener);
        }
    }

    @Override
    public Executor executor() {
        return this.dispatcher.executor();
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException {
        final String TAG_TCPOPTIONS = "tcpOptions";
        final String TAG_REUSEADDR  = "reuseAddress";
        final String TAG_NODELAY    = "noDelay";
        final String TAG_KEEPALIVE  = "keepAlive";

      // -- fetch tcpOptions element if present --
        Element tcpOptions = XMLConfigurationUtils.getUniqueElement(element, TAG_TCPOPTIONS);
        // Without a tcpOptions element, all three options keep their current values.
        if (tcpOptions == null)
          return;
      // -- process tcpOptions --
         String reuseAddressText = XMLConfigurationUtils.getUniqueElementText(tcpOptions, TAG_REUSEADDR);
         // Boolean.parseBoolean gives true only for "true" in any letter case, so text such as
         // "yes" turns the option off. An absent element keeps the current value.
         if (reuseAddressText != null)
           reuseAddress = Boolean.parseBoolean(reuseAddressText);

         String noDelayText = XMLConfigurationUtils.getUniqueElementText(tcpOptions, TAG_NODELAY);
         if (noDelayText != null)
           noDelay = Boolean.parseBoolean(noDelayText);

         String keepAliveText = XMLConfigurationUtils.getUniqueElementText(tcpOptions, TAG_KEEPALIVE);
         if (keepAliveText != null)
           keepAlive = Boolean.parseBoolean(keepAliveText);
    }

    // Only called from ListenOp
    private void startListen(ListenOp listener) {
        this.listeners.add(listener);
    }

    private void cancelListener(ListenOp listener) {
        this.listeners.remove(listener);
        this.stopped.remove(listener);
    }

    private static void writeStatusFile(String message) throws IOException {
        String statusFile = System.getProperty("com.sun.jarp.statusfile");
        // Nothing is written unless the system property is set. Each message is appended as one
        // line, and the file is opened and closed on every call. An IOException propagates into
        // ListenOp.start(), whose catch handles it like a failed bind.
        if (statusFile != null) {
            PrintWriter out = new PrintWriter(new FileWriter(statusFile, true));
            out.println(message);
            out.flush();
            out.close();
        }
    }

    /**
     * Adds the remote client IP address, under the key CLIENT_IP_ADDR,
     * to the additional info of the channel's input.
     */
    public static void setClientIpInfoOnChannel(final SocketChannel socketChannel,
            final AsyncChannel channel) {
      // getInetAddress() is null for an unconnected socket, and then nothing is stored.
      InetAddress remoteAddr = socketChannel.socket().getInetAddress();
      if (remoteAddr != null) {
        LOG.log(Level.FINER, "Adding remote addr {0} to {1}", new Object[]{remoteAddr, channel});
        channel.input().getAdditionalInfo().put(CLIENT_IP_ADDR, remoteAddr.getHostAddress());
      } else {
        LOG.log(Level.FINE, "No remote address for {0}", socketChannel);
      }
    }

    @Override
    public String toString() {
        return "TCP";
    }

}
