/*
 * Connects through a sub-client and layers client-mode SSL on the resulting channel. connect only
 * records the address. ConnectOp.start opens the sub-connection with itself as completion, and run
 * then builds an SSLEngine from the current context, strips protocols deemed insecure, and wraps
 * the channel in AsyncSSLChannel if the sub-connect succeeded. The context comes from a local
 * keystore element or, without one, from the global SSLContext in the id map. sslContextUpdated
 * replaces it, so later connections use the new context.
 */
package async.channel.ssl;

import async.AsyncStatus;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import common.InternalId;
import common.KeyStoreFactory;
import common.SSLContextFactory;
import common.revocation.CertRevocationManager;
import common.watch.SSLContextHandler;
import common.watch.SSLContextWatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

final class AsyncSSLChannelClient extends AsyncSubChannelClient
                                  implements SSLContextWatcher
{
    private static final Logger log = Logger.getLogger(AsyncSSLChannelClient.class.getName());

    /**
     * Read each time a sub-connect completes, so an update affects only connections that finish
     * afterwards.
     */
    private SSLContext context;
    /**
     * Taken from the id map in initialize and handed to every AsyncSSLChannel this client builds.
     */
    private CertRevocationManager crm;

    //-----------------------------------------------------------------------------------------------------------
    private final class ConnectOp extends AsyncConnectOp implements Runnable
    {
        private AsyncConnectOp subOp;
        private String subAddress;

        ConnectOp(Runnable completion, String subAddress)
        {
            super(completion);
            this.subAddress = subAddress;
        }
 
        @Override
        public void start()
        {
            // The sub-operation exists only after start, so executor() expects start to have run,
            // and a cancel before start has nothing to cancel.
            subOp = subClient.connect(this, subAddress);
            subOp.start();
        }
 
        @Override
        public void cancel()
        {
            if (subOp != null)
                subOp.cancel();
        }

        @Override
        public Executor executor()
        {
            return subOp.executor();
        }

        @Override
        public void run()
        {
            log.finer("connected");

            // The engine uses whatever context is current when the sub-connect completes, not the
            // one current when connect was called.
            SSLEngine engine = context.createSSLEngine();
            engine.setUseClientMode(true);

            // Remove protocols considered insecure
            String[] goodProtocols = SSLContextFactory.removeBadProtocols(engine.getSupportedProtocols());
            engine.setEnabledProtocols(goodProtocols);

            /*
             * Only wrap the sub-connection if the sub-connect operation succeeded. It may have failed,
             * for example, if the service is not listening.
             */ 
            if (subOp.status() == AsyncStatus.OK)
                connected = new AsyncSSLChannel(engine, crm, subOp.result());

            // The sub-connect status is passed through unchanged; on failure connected is not set
            // here.
            complete(subOp.status());
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    AsyncSSLChannelClient()
    {
        subClient = null;
        address = null;
    }

    @Override
    public AsyncConnectOp connect(Runnable completion, String address)
    {
        // A null address falls back to the address configured on this client.
        String s = (address == null) ? this.address : address;
        return new ConnectOp(completion, s);
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException
    {
        final String TAG_KEYSTORE = "keystore";

        super.initialize(element, idMap);

        Element keyStore = XMLConfigurationUtils.getUniqueElement(element, TAG_KEYSTORE);

        SSLContextHandler handler = (SSLContextHandler)idMap.get(InternalId.SSLCONTEXT_HANDLER);

        crm = (CertRevocationManager)idMap.get(InternalId.CERT_REVOCATION_MANAGER);

        // A local keystore takes precedence: this client builds its own context and registers a
        // local listener for the keystore file.
        if (keyStore != null)
        {
            KeyStoreFactory keyStoreFactory = new KeyStoreFactory(keyStore, idMap);
            SSLContextFactory ctxFactory = new SSLContextFactory(keyStoreFactory, keyStore);
            context = ctxFactory.initializeSSLContext(SSLContextFactory.ContextLevel.LOCAL);

            handler.addLocalListener(keyStoreFactory.getKeyStoreFile(), keyStore, this);
        }
        else
        {
            // Without a local keystore, a global SSLContext must already be in the id map, or
            // configuration fails.
            if (!idMap.containsKey(InternalId.SSLCONTEXT))
                throw new XMLConfigurationException("Global or local keyStore required for SSL services", element);
            else
            {
                this.context = (SSLContext)idMap.get(InternalId.SSLCONTEXT);

                log.fine("No local SSL context found, using global SSL context");

                // A failed registration is only logged, and the client keeps the context it was
                // given.
                boolean added = handler.addGlobalListener(this);
                if (!added)
                {
                    log.log(Level.INFO, "Unable to add a global listener for SSLContext");
                }
            }
        }
    }
    
    @Override
    public String toString()
    {
        return subClient + (address != null ? (":" + address) : "") + " -> SSL";
    }

    @Override
    public void sslContextUpdated(SSLContext updatedContext)
    {
        this.context = updatedContext;
        log.log(Level.FINEST, "Informed of an update to the SSLContext");
    }
}
