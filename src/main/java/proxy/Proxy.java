/*
 * Builds and runs the proxy from an XML configuration. initialize() takes the executor from the id
 * map, then creates services, clients and routes in that order, each group from its own single
 * wrapper element. Services and clients are registered in the shared id map under their id
 * attribute before routes are initialized with that same map. Services are made through the
 * service factory map and clients through the client factory map, both keyed by the class
 * attribute. start() and cancel() walk the services vector and then the routes vector, and
 * reinitializeService() lets one service be dropped and later re-created from a separate XML file.
 */
package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import common.InternalId;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Proxy extends AsyncUptimeOp implements XMLConfiguredObject {

	private static final Logger log = Logger.getLogger(Proxy.class.getName());
	
	/**
	 * Null until initialize() reads it from the id map; executor() returns this field.
	 */
	Executor executor;

		// Initialisation properties

	Map<String, AsyncChannelServiceFactory> serviceFactoryMap;
	Map<String, AsyncChannelClientFactory> clientFactoryMap;

		// Runtime properties
	
	Vector<AsyncChannelService> services = new Vector<AsyncChannelService>();
	/**
	 * Runtime list of routes; getRoutes() hands out this same vector, so callers see and change
	 * the proxy's own list.
	 */
	Vector<Route> routes = new Vector<Route>();
	
	/**
	 * Route ids come from this counter, starting at 0 and rising by one for each route created; it
	 * is never reset, so it keeps counting across repeated initialize calls.
	 */
	private int nextRouteId = 0;

 	// Service attributes
	static final String ATTR_ID = "id";
	static final String ATTR_CLASS = "class";
	
	/**
	 * Constructor
	 * @param sfm Initialisation service factory map
	 * @param cfm Initialisation client factory map
	 */
	public Proxy(Map<String, AsyncChannelServiceFactory> sfm, Map<String, AsyncChannelClientFactory> cfm) {
		this.serviceFactoryMap = sfm;
		this.clientFactoryMap = cfm;
	}
	

	/**
	 * Callback for service completion.
	 * @param service Service stopped
	 */
	private void onServiceComplete(AsyncChannelService service) {
		log.log(Level.INFO, "Service {0} stopped with status {1}", new Object [] { service, AsyncStatus.toString(service.status()) });
	}
	
	/**
	 * Callback for route completion.
	 * @param route Route stopped
	 */
	private void onRouteComplete(Route route) {
		log.log(Level.INFO, "Route {0} stopped with status {1}", new Object [] { route, AsyncStatus.toString(route.status()) });
	}
	
	/*
	 * Set up proxy
	 */
	
	/**
	 * Add service to proxy.
	 * @param service Service to add
	 */
	public void addService(AsyncChannelService service) {
		services.add(service);
	}
	
	/**
	 * Add route to proxy.
	 * @param route Route to add
	 */
	public void addRoute(Route route) {
		routes.add(route);
	}
	
	/*
	 * Operation
	 */
	
	/**
	 * Get Executor.
	 * @return Executor proxy will run on
	 */
	@Override
	public Executor executor() {
		return executor;
	}
	
	/**
	 * Start proxy servicing.
	 */
	@Override
	public void start() {
		// The base class start runs first, then every service before any route, in the order they
		// were added.
		super.start();
		for (AsyncOp s : services)
			s.start();
		for (AsyncOp r : routes)
			r.start();
	}
	
	/**
	 * Cancel all proxy operations.
	 */
	@Override
	public void cancel() {
		for (AsyncOp s : services)
			s.cancel();
		for (AsyncOp r : routes)
			r.cancel();
	}

	/**
	 * Get list of all routes managed by the proxy. (For administration)
	 * @return Vector of route objects
	 */
	public Vector<Route> getRoutes() {
		return routes;
	}

	/*
	 * Initialisation
	 */
	
	private void initializeServices(Element element, Map<String, Object> idMap) throws XMLConfigurationException {

		final String TAG_SERVICE = "service";

		// getElementsByTagName matches service elements at any depth below the wrapper, not only
		// direct children, in document order.
		NodeList serviceList = element.getElementsByTagName(TAG_SERVICE);
		
		for (int i = 0; i < serviceList.getLength(); i++) {
		
			Element svcElement = (Element) serviceList.item(i);
		
			String id = svcElement.getAttribute(ATTR_ID);
			
			// DOM getAttribute returns an empty string for a missing attribute, so an absent id is
			// caught here.
			if (id.isEmpty()) {
				throw new XMLConfigurationException("Service is missing " + ATTR_ID + " attribute", svcElement);
			}
			
			String cls = svcElement.getAttribute(ATTR_CLASS);
			
			if (cls == null) {
				throw new XMLConfigurationException("Service is missing " + ATTR_CLASS + " attribute", svcElement);
			}
	
			AsyncChannelServiceFactory scf = serviceFactoryMap.get(cls);
	
			if (scf == null)
				throw new XMLConfigurationException("Unknown service class: " + cls, svcElement);
		
			// Any id already in the map is rejected, including ids of services handled earlier in
			// this loop and entries put there before initialize.
			if (idMap.get(id) != null) {
				throw new XMLConfigurationException("Service id duplicates existing id: " + id, svcElement);
			}
	                                                                                                                          	
			AsyncChannelService service = scf.newInstance(null);

			if (service == null)
				throw new XMLConfigurationException("Failed to create service '" + id + "'", svcElement);

			service.completion(new Runnable() {
				@Override
				public void run() {
					onServiceComplete(service);
				}});

			log.log(Level.FINE, "service {0}, class {1}", new Object [] { id, cls });  
			service.initialize(svcElement, idMap);

			addService(service);
			// The service is registered only after its initialize succeeds, so a failing service
			// leaves no map entry, while later clients and routes can find it by id.
			idMap.put(id, service);
		}
	}

	private void initializeClients(Element element, Map<String, Object> idMap) throws XMLConfigurationException {

		final String TAG_CLIENT = "client";

		NodeList clientList = element.getElementsByTagName(TAG_CLIENT);
		
		for (int i = 0; i < clientList.getLength(); i++) {
		
			Element clientElement = (Element) clientList.item(i);
		
			String id = clientElement.getAttribute(ATTR_ID);
			
			if (id.isEmpty()) {
				throw new XMLConfigurationException("Client is missing " + ATTR_ID + " attribute", clientElement);
			}
			
			String cls = clientElement.getAttribute(ATTR_CLASS);
			
			if (cls == null) {
				throw new XMLConfigurationException("Client is missing " + ATTR_CLASS + " attribute", clientElement);
			}
	
			AsyncChannelClientFactory ccf = clientFactoryMap.get(cls);
	
			if (ccf == null)
				throw new XMLConfigurationException("Unknown client class: " + cls, clientElement);
		
			if (idMap.get(id) != null) {
				throw new XMLConfigurationException("Client id duplicates existing id: " + id, clientElement);
			}
	                                                                                                                          	
			// Unlike services, clients are not added to a proxy list; the id map is the only place
			// the proxy keeps them.
			AsyncChannelClient client = ccf.newInstance();
			
			if (client == null)
				throw new XMLConfigurationException("Failed to create client '" + id + "'", clientElement);

			log.log(Level.FINE, "client {0}, class {1}", new Object [] { id, cls });  
			client.initialize(clientElement, idMap);

			idMap.put(id, client);
		}
	}
	
	private void initializeRoutes(Element element, Map<String, Object> idMap) throws XMLConfigurationException {

		final String TAG_ROUTE = "route";
				
		NodeList routeList = element.getElementsByTagName(TAG_ROUTE);
		
		for (int i = 0; i < routeList.getLength(); i++) {
		
			Element routeElement = (Element) routeList.item(i);
		
			// The route id is taken before initialize, so a route whose initialize throws still
			// uses up an id.
			Route route = new Route(null, nextRouteId++);
			route.completion(new Runnable() {
				@Override
				public void run() {
					onRouteComplete(route);
				}});

			if (route == null)
				throw new XMLConfigurationException("Failed to create route", routeElement);

			route.initialize(routeElement, idMap);

			addRoute(route);
		}
	}

	/**
	 * Works as a toggle keyed by name: if the id map holds an entry for name, that service is
	 * cancelled and removed and the method returns. Only when no entry exists is the service
	 * re-created from xmlConfigFile. All failures are logged rather than thrown.
	 */
	public void reinitializeService(String name, String xmlConfigFile, Map<String, Object> idMap) {
        
        AsyncChannelService namedService = (AsyncChannelService) idMap.remove(name);
        
        if(namedService != null) { //Service exists, need to delete it
        	
        	namedService.cancel();
        	services.remove(namedService);
        	log.log(Level.FINE, "Deleted service from list {0}", name);
        	return;
        }
        
        final String TAG_SERVICE = "service";
        Element element = null;

        try {		                        		

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setXIncludeAware(true);
			docBuilderFactory.setNamespaceAware(true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// The file is parsed with XInclude and namespaces enabled, and its root element itself
			// is used as the service element.
			Document document = docBuilder.parse(xmlConfigFile);
                        
            element = document.getDocumentElement();
		} 
        catch (Exception e) {
        	log.log(Level.WARNING, "Failed to parse the XML config file {0}. {1}", new Object[] {xmlConfigFile, e});
        	return;
        }
        
        boolean found = false;
        
        String id = element.getAttribute(ATTR_ID);
		// The root's id must equal name; otherwise nothing is created and the final warning is
		// logged.
		if (id != null && id.equals(name)) {//Add this service again          	
		
			String cls = element.getAttribute(ATTR_CLASS);
			if (cls != null) {
				AsyncChannelServiceFactory scf = serviceFactoryMap.get(cls);

				if (scf != null) {
					AsyncChannelService service = scf.newInstance(null);
					if(service != null) {
						service.completion(new Runnable() {
							@Override
							public void run() {
								onServiceComplete(service);
							}});

						//  Initialize the service again
			
						try {	            	
							// found is set before initialize, so an initialize failure logs only
							// the exception warning below, not the closing one.
							found = true;											
			            	service.initialize(element, idMap);									

							addService(service);
							idMap.put(id, service);

							log.log(Level.FINE, "Reintialized service {0}, class {1}", new Object [] { id, cls });  
							
							// The new service is started here because start() walks the services
							// list only when it is called; after that, every route is asked to
							// replace the service under this id with the new one.
							service.start();
							
							log.log(Level.FINE, "Started the service {0}", service.getClass().getName());	
							
							// the routes that used the removed service take the new one
							for (Route route : routes)
								route.replaceService(id, service);
							
						} catch (XMLConfigurationException xce) {
							log.log(Level.WARNING, "Failed to reinitialise service {0}\nException {1}", new Object[] { name, xce });
						}
			    	}
				}
			}
		} 
             
        if(!found) {
        	log.log(Level.WARNING, "Failed to reinitialize service {0}", name);
        }        
	}
	
	/**
	 * Initialize the proxy.  Parses services, clients and routes declaration.
	 * @param element Proxy element
	 * @param idMap A map of previously initialised objects indexed by their naming id
	 * @throws XMLConfigurationException If anything goes wrong
	 */
	@Override
	public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException {

		final String TAG_SERVICES = "services";
		final String TAG_CLIENTS = "clients";
		final String TAG_ROUTES = "routes";
		
		// The executor must already be in the id map under InternalId.EXECUTOR, and it is stored
		// before any service, client or route is built.
		executor = (Executor) idMap.get(InternalId.EXECUTOR);
		if (executor == null)
			throw new XMLConfigurationException("Internal error: No executor found", element);
		
		// Each wrapper must appear exactly once as a direct child: a missing one throws here, and
		// getUniqueElement throws on duplicates.
		Element s = XMLConfigurationUtils.getUniqueElement(element, TAG_SERVICES);
		if (s == null)
			throw new XMLConfigurationException("No " + TAG_SERVICES + " element found in configuration file", element);
		initializeServices(s, idMap);
		
		Element c = XMLConfigurationUtils.getUniqueElement(element, TAG_CLIENTS);
		if (c == null)
			throw new XMLConfigurationException("No " + TAG_CLIENTS + " element found in configuration file", element);
		initializeClients(c, idMap);
		
		// Routes are initialized last, after all services and clients have been entered in idMap.
		Element r = XMLConfigurationUtils.getUniqueElement(element, TAG_ROUTES);
		if (r == null)
			throw new XMLConfigurationException("No " + TAG_ROUTES + " element found in configuration file", element);
		initializeRoutes(r, idMap);
	}
}
