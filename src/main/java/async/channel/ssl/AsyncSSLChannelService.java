/*
 * Listens through a sub-service and turns each accepted sub-channel into a server-side
 * AsyncSSLChannel. ListenOp wraps the sub-listener and reports its status. Each AcceptOp asks the
 * sub-listener for one connection and, when it arrives, builds an SSLEngine from the current
 * context using the shared sslParams and the configured client-certificate policy. initialize must
 * run before listening: it picks a local or global SSLContext, reads the required cipher suites
 * and the clientcerts setting, and builds sslParams. sslContextUpdated swaps the context, so only
 * connections accepted afterwards use the new one.
 */
package async.channel.ssl;

import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncSubChannelService;

import common.CipherSuites;
import common.InternalId;
import common.KeyStoreFactory;
import common.SSLContextFactory;
import common.revocation.CertRevocationManager;
import common.watch.SSLContextHandler;
import common.watch.SSLContextWatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.w3c.dom.Element;

final class AsyncSSLChannelService extends AsyncSubChannelService
                                   implements SSLContextWatcher
{
    private static final Logger log = Logger.getLogger(AsyncSSLChannelService.class.getName());
    private static final boolean debugLogging = false;

    private SSLContext context;

    /**
     * initialize sets at most one of these: "required" sets needClientAuth and "optional" sets
     * wantClientAuth.
     */
    private boolean needClientAuth = false;
    private boolean wantClientAuth = false;

    /**
     * Cipher suite names from the ciphersuites element, used to build sslParams.
     */
    private String[] enabledCipherSuites;

    private CertRevocationManager crm;
    // Built once in initialize() and applied to the engine of every accepted channel.
    SSLParameters sslParams;

    //-----------------------------------------------------------------------------------------------------------
    private final class ListenOp extends AsyncListenOp implements Runnable
    {
        AsyncListenOp subListener;

        //-------------------------------------------------------------------------------------------------------
        private final class AcceptOp extends AsyncAcceptOp implements Runnable
        {
            private AsyncAcceptOp subOp;

            AcceptOp(Runnable completion)
            {
                super(completion);
            }
 
            @Override
            public void start()
            {
                status(AsyncStatus.PENDING);
                // This AcceptOp is the completion of the sub-accept, so run() is called when a
                // sub-channel arrives or the sub-accept fails.
                subOp = subListener.accept(this);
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
                // Accepts run on the listener's executor, which is the sub-listener's executor.
                return ListenOp.this.executor();
            }

            @Override
            public void run()
            {
                int state = subOp.status();

                if (state >= 0 && !started())
                {
                    // The service is stopped: refuse the connection, wait for the next
                    try
                    {
                        subOp.result().close();
                    }
                    catch (IOException e)
                    {
                        log.fine("close failed " + e);
                    }
                    // Restarting the same sub-accept keeps this operation pending rather than
                    // completing it, so the caller only receives connections accepted while
                    // started.
                    subOp.start();
                    return;
                }

                if (state < 0)
                {
                    // A failed sub-accept completes this operation with the same negative status
                    // and no accepted channel.
                    log.fine("failed " + state);
                }
                else
                {
                    log.finer("accepted");

                    SSLEngine engine = context.createSSLEngine();
                    
                    // Remove protocols considered insecure
                    String[] goodProtocols = SSLContextFactory.removeBadProtocols(engine.getSupportedProtocols());
                    // sslParams is shared by every accept, so its protocol list is overwritten
                    // here before being applied to the new engine.
                    sslParams.setProtocols(goodProtocols);
                    engine.setSSLParameters(sslParams);

                    engine.setUseClientMode(false);

                    // sslParams carries only the want flag, which is set for either mode. need is
                    // set on the engine afterwards, so it replaces the want applied by
                    // setSSLParameters.
                    if (needClientAuth)
                        engine.setNeedClientAuth(true);
                    else if (wantClientAuth)
                        engine.setWantClientAuth(true);

                    accepted = new AsyncSSLChannel(engine, crm, subOp.result());
                    state = AsyncStatus.OK;
                }
 
                // Clearing subOp stops a cancel after completion from reaching the finished
                // sub-accept.
                subOp = null;
                complete(state);
            }
        }

        //-------------------------------------------------------------------------------------------------------
        ListenOp(Runnable completion, String binding)
        {
            super(completion);
            // The sub-listener is created here but not started. start() starts it, and run()
            // reports its status as this listener's own.
            subListener = subService.listen(this, binding);
        }

        @Override
        public AsyncAcceptOp accept(Runnable completion)
        {
            return new AcceptOp(completion);
        }
 
        @Override
        public void start()
        {
            subListener.start();
        }
 
        @Override
        public void cancel()
        {
            subListener.cancel();
        }

        @Override
        public Executor executor()
        {
            return subListener.executor();
        }

        @Override
        public void run()
        {
            complete(subListener.status());
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // PRIVATE: AsyncSSLChannelService
    //-----------------------------------------------------------------------------------------------------------
    AsyncSSLChannelService(Runnable completion)
    {
        super(completion);
    }

    @Override
    public AsyncListenOp listen(Runnable completion, String binding)
    {
        // A null binding falls back to the configured sub-binding.
        String b = (binding == null) ? subBinding : binding;
        return new ListenOp(completion, b);
    }

    @Override
    public void start()
    {
        super.start();
    }
 
    @Override
    public void cancel()
    {
        complete(AsyncStatus.CANCELLED);
    }

    @Override
    public Executor executor()
    {
        return subService.executor();
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException
    {
        final String TAG_KEYSTORE = "keystore";
        final String TAG_CLIENT_CERTS = "clientcerts";
        final String TAG_CLIENT_CERTS_REQUIRED = "required";
        final String TAG_CLIENT_CERTS_OPTIONAL = "optional";
        final String TAG_CLIENT_CERTS_DISABLED = "disabled";
        final String TAG_CIPHERS = "ciphersuites";

        super.initialize(element, idMap);

        Element keyStore = XMLConfigurationUtils.getUniqueElement(element, TAG_KEYSTORE);

        SSLContextHandler handler = (SSLContextHandler)idMap.get(InternalId.SSLCONTEXT_HANDLER);

        KeyStoreFactory keyStoreFactory = null;

        // With a local keystore, the service builds its own context and registers a local listener
        // for the keystore file. The factory is kept for the revocation setup below.
        if (keyStore != null)
        {
            keyStoreFactory = new KeyStoreFactory(keyStore, idMap);
            SSLContextFactory ctxFactory = new SSLContextFactory(keyStoreFactory, keyStore);
            context = ctxFactory.initializeSSLContext(SSLContextFactory.ContextLevel.LOCAL);

            handler.addLocalListener(keyStoreFactory.getKeyStoreFile(), keyStore, this);
        }
        else
        {
            // Without a local keystore, a global SSLContext must be in the id map, or
            // configuration fails.
            if (!idMap.containsKey(InternalId.SSLCONTEXT))
                throw new XMLConfigurationException("Global or local keyStore required for SSL services", element);
            else
            {
                this.context = (SSLContext)idMap.get(InternalId.SSLCONTEXT);

                log.fine("No local SSL context found, using global SSL context");

                boolean added = handler.addGlobalListener(this);
                if (!added)
                {
                    log.log(Level.INFO, "Unable to add a global listener for SSLContext");
                }
            }
        }

        boolean useCipherSuitesOrder = true; // default value = true

        Element cipherSuites = XMLConfigurationUtils.getUniqueElement(element, TAG_CIPHERS);

        // The ciphersuites element is mandatory. It supplies both the enabled suites and whether
        // the server's suite order is preferred.
        if (cipherSuites != null)
        {
            enabledCipherSuites = CipherSuites.getEnabled(cipherSuites);
            useCipherSuitesOrder = CipherSuites.getUseCipherSuitesOrder(cipherSuites);
        }
        else
            throw new XMLConfigurationException("No cipher suites configuration found.", element);

        String clientCertsText = XMLConfigurationUtils.getUniqueElementText(element, TAG_CLIENT_CERTS);
      
        log.log(Level.FINEST, "Client certificates : {0}", clientCertsText);

        // Missing text leaves both flags false. An unknown value such as "yes" is logged and also
        // leaves client certificates off.
        if (clientCertsText != null)
        {
            if (clientCertsText.equals(TAG_CLIENT_CERTS_REQUIRED))
                needClientAuth = true;
            else if (clientCertsText.equals(TAG_CLIENT_CERTS_OPTIONAL))
                wantClientAuth = true;
            else if (!clientCertsText.equals(TAG_CLIENT_CERTS_DISABLED))
                log.log(Level.INFO, "Invalid Client certificates value : {0}", clientCertsText);
        }

        this.crm = (CertRevocationManager)idMap.get(InternalId.CERT_REVOCATION_MANAGER);
        // crm.initialise receives the keystore factory only when a local keystore is configured.
        // With the global context, crm is used as found in the id map.
        if(keyStoreFactory != null) {
           crm.initialise(keyStoreFactory);
        }

        // Here "want" covers both required and optional; AcceptOp.run additionally sets need on
        // each engine when certificates are required.
        boolean wantClient = wantClientAuth || needClientAuth;
        sslParams = new SSLParameters(enabledCipherSuites);
        sslParams.setWantClientAuth(wantClient);
        sslParams.setUseCipherSuitesOrder(useCipherSuitesOrder);
    }

    @Override
    public String toString()
    {
        return subService + (subBinding != null ? (":" + subBinding) : "") + " <- SSL";
    }

    @Override
    public void sslContextUpdated(SSLContext updatedContext)
    {
        this.context = updatedContext;
        log.log(Level.FINEST, "Informed of an update to the SSLContext");
    }
}
