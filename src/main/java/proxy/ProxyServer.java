/*
 * Starts the gateway from an XML configuration file. main checks the single argument and turns
 * each kind of failure into a process exit code. start parses the file, starts the dispatcher on a
 * cached thread pool and fills the shared idMap with the executor, dispatcher, configuration root,
 * file watcher, keystore handlers, signer and revocation manager. It then registers the service
 * and client factories by class name and hands the map to a Proxy, which reads the routes and
 * starts. Most idMap entries are put before the handlers and factories that read the map are
 * created or initialised.
 */
package proxy;

import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelServiceFactory;
import async.channel.http.AsyncHTTPFilterChannelServiceFactory;
import async.channel.http.AsyncHTTPUpgradeChannelServiceFactory;
import async.channel.http.injector.AsyncHTTPInjectorChannelClientFactory;
import async.channel.rdp.routingtoken.AsyncRDPRoutingTokenChannelServiceFactory;
import async.channel.reflection.AsyncReflectionChannelServiceFactory;
import async.channel.router.AsyncRouterChannelClientFactory;
import async.channel.router.AsyncRouterChannelServiceFactory;
import async.channel.ssl.AsyncSSLChannelClientFactory;
import async.channel.ssl.AsyncSSLChannelServiceFactory;
import async.channel.ssl.filter.AsyncSSLFilterChannelServiceFactory;
import async.channel.tcp.AsyncTcpChannelClientFactory;
import async.channel.tcp.AsyncTcpChannelServiceFactory;
import async.channel.token.AsyncTokenChannelClientFactory;
import async.channel.websocket.AsyncWebsocketChannelClientFactory;
import async.channel.websocket.AsyncWebsocketChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

import common.DataSignerFactory;
import common.ExecutorThreadFactory;
import common.ExitCode;
import common.InternalId;
import common.KeyStoreFactory;
import common.OidReader;
import common.SSLContextFactory;
import common.revocation.CertRevocationManager;
import common.watch.DataSignerHandler;
import common.watch.FileWatcherService;
import common.watch.SSLContextHandler;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The gateway's start: reads the configuration file, fills the idMap that every
 * service and client reads, and starts the Proxy.
 */
public final class ProxyServer {

	/**
	 * The handler that rebuilds the signer on keystore change and the first signer made below both
	 * use this algorithm, so a reload keeps signing the same way.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	public static void main(String[] args) {
		// Any count other than exactly one argument prints the usage and exits.
		if (args.length != 1) {
			System.err.println("Usage: java -jar jarp.jar <configuration file>");
			System.exit(ExitCode.CONFIG_FILENOTFOUND);
		}
		try {
			// A fresh empty map is passed, so every idMap entry comes from start.
			start(new File(args[0]), new HashMap<String, Object>());
		} catch (XMLConfigurationException | SAXException e) {
			System.err.println("Invalid configuration file " + args[0] + ": " + e);
			System.exit(ExitCode.CONFIG_INVALID);
		} catch (IOException e) {
			System.err.println("Cannot read configuration file " + args[0] + ": " + e);
			// A file that exists but cannot be read gets a different exit code from one that is
			// absent.
			System.exit(new File(args[0]).exists() ? ExitCode.CONFIG_OPENFAILED : ExitCode.CONFIG_FILENOTFOUND);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(ExitCode.UNHANDLED);
		}
	}

	/**
	 * Start the gateway from a configuration file.
	 * @param configFile The XML configuration file
	 * @param idMap The map the services, clients and routes are initialised with
	 * @return The running proxy
	 */
	static Proxy start(File configFile, Map<String, Object> idMap) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// XInclude is enabled, so the configuration may be split across included files.
		docBuilderFactory.setXIncludeAware(true);
		docBuilderFactory.setNamespaceAware(true);
		Element root = docBuilderFactory.newDocumentBuilder().parse(configFile).getDocumentElement();

		// configRoot is the directory holding the configuration file, and OidReader is given that
		// directory's parent.
		File configRoot = configFile.getAbsoluteFile().getParentFile();
		OidReader.initialize(configRoot.getParent());

		ExecutorService executor = Executors.newCachedThreadPool(new ExecutorThreadFactory("proxy"));
		AsyncDispatcher dispatcher = new AsyncDispatcher(executor);
		// The dispatcher is initialised before it is run on a thread of the same pool it was
		// given.
		dispatcher.init();
		executor.execute(dispatcher);

		idMap.put(InternalId.EXECUTOR, executor);
		idMap.put(InternalId.DISPATCHER, dispatcher);
		idMap.put(InternalId.CONFIG_ROOT, configRoot.getPath());
		// The flag is true only when the process has a console to prompt for passwords on.
		idMap.put(InternalId.PWD_PROMPT_FLAG, System.console() != null);

		// The keystore element may be absent; the handlers below still get created, and
		// DataSignerHandler watches no file when it is null.
		Element keyStore = XMLConfigurationUtils.getUniqueElement(root, "keystore");
		FileWatcherService watcherService = new FileWatcherService();
		idMap.put(InternalId.WATCHER_SERVICE, watcherService);
		idMap.put(InternalId.SSLCONTEXT_HANDLER, new SSLContextHandler(watcherService, keyStore, idMap));
		idMap.put(InternalId.DATASIGNER_HANDLER,
				new DataSignerHandler(watcherService, keyStore, SIGNATURE_ALGORITHM, idMap));

		// Without a keystore this stays null, no global SSLContext or DataSigner is put in idMap,
		// and the revocation manager is initialised with null.
		KeyStoreFactory keyStoreFactory = null;
		if (keyStore != null) {
			keyStoreFactory = new KeyStoreFactory(keyStore, idMap);
			idMap.put(InternalId.SSLCONTEXT, new SSLContextFactory(keyStoreFactory, keyStore)
					.initializeSSLContext(SSLContextFactory.ContextLevel.GLOBAL));
			idMap.put(InternalId.DATA_SIGNER, DataSignerFactory.createDataSigner(keyStoreFactory, SIGNATURE_ALGORITHM));
		}
		CertRevocationManager crm = new CertRevocationManager(configRoot, watcherService);
		crm.initialise(keyStoreFactory);
		idMap.put(InternalId.CERT_REVOCATION_MANAGER, crm);

		// The keys are the names the configuration's class attributes refer to, such as
		// TcpService.
		Map<String, AsyncChannelServiceFactory> services = new HashMap<String, AsyncChannelServiceFactory>();
		services.put("TcpService", new AsyncTcpChannelServiceFactory(dispatcher));
		services.put("SSLService", new AsyncSSLChannelServiceFactory());
		services.put("SSLFilterService", new AsyncSSLFilterChannelServiceFactory());
		services.put("HTTPFilterService", new AsyncHTTPFilterChannelServiceFactory());
		services.put("HTTPUpgradeService", new AsyncHTTPUpgradeChannelServiceFactory());
		services.put("RouterService", new AsyncRouterChannelServiceFactory());
		services.put("WebsocketService", new AsyncWebsocketChannelServiceFactory());
		services.put("RDPRoutingTokenService", new AsyncRDPRoutingTokenChannelServiceFactory());
		services.put("ReflectionService", new AsyncReflectionChannelServiceFactory());

		Map<String, AsyncChannelClientFactory> clients = new HashMap<String, AsyncChannelClientFactory>();
		// Only the TCP factories take the dispatcher, and the SSL client takes the executor.
		clients.put("TcpClient", new AsyncTcpChannelClientFactory(dispatcher));
		clients.put("SSLClient", new AsyncSSLChannelClientFactory(executor));
		clients.put("RouterClient", new AsyncRouterChannelClientFactory());
		clients.put("TokenClient", new AsyncTokenChannelClientFactory());
		clients.put("WebsocketClient", new AsyncWebsocketChannelClientFactory());
		clients.put("HTTPInjectorClient", new AsyncHTTPInjectorChannelClientFactory());

		Proxy proxy = new Proxy(services, clients);
		// The proxy is in idMap before initialize reads the configuration root with that same map,
		// and start runs only after initialisation succeeds.
		idMap.put(InternalId.PROXY, proxy);
		proxy.initialize(root, idMap);
		proxy.start();
		return proxy;
	}
}
