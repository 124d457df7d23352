/*
 * Relays connections from an AsyncChannelService to an AsyncChannelClient through a Connector, and
 * Route itself is the completion callback of the Connector's create-connection op: each time `run`
 * fires it either keeps an accepted Connection or restarts the op. Each accepted Connection is
 * wrapped in a RunningConnection, which removes itself from `running` when the connection
 * completes. When a connection cap is set, reaching it stops the connector, and a later completion
 * below the cap restarts it. The `running` list is also the lock guarding the cap state
 * (`routeRunning`, `maxConnections`). A Route built with only an id needs `initialize` before
 * `start`.
 */
package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class Route extends AsyncUptimeOp implements Runnable,
		XMLConfiguredObject {

	private static final Logger log = Logger.getLogger(Route.class.getName());

	private final int id;
	private AsyncChannelService server;
	/**
	 * Set only by `initialize`; `replaceService` matches against it, so a Route built with the
	 * full constructor ignores every replacement.
	 */
	private String serviceId;
	private AsyncChannelClient client;
	private String binding;
	private String address;

	private Connector connector;
	private Connector.CreateConnectionOp createOp;

	/**
	 * Doubles as the monitor for the connection-limit state, so membership changes and start/stop
	 * decisions happen together.
	 */
	private final List<RunningConnection> running = new Vector<RunningConnection>();

	/**
	 * False means no cap. `initialize` and `setMaxConnections` set it; only `initialize` may leave
	 * it false, with `maxConnections` at -1.
	 */
	private boolean limitConnections = false;
	private int maxConnections;
	private boolean continueOnNoResource = true;
	/**
	 * True while the connector is accepting; cleared when the cap is reached or lowered, and by
	 * `cancel`.
	 */
	private boolean routeRunning = false;
	
	/**
	 * Cumulative count of accepted connections, never decremented when they end.
	 */
	private long totalConnections = 0; 

	/**
	 * Registers itself as its connection's completion, so `run` executes once that connection
	 * finishes.
	 */
	private class RunningConnection implements Runnable {

		private Connection connection;

		RunningConnection(Connection connection) {
			this.connection = connection;
			connection.completion(this);
		}
		
		public void cancel() {
			connection.cancel();
		}

		public Connection getConnection() {
			return connection;
		}

		@Override
		public void run() {
			boolean restartRoute = false;
			synchronized (running) {
				boolean wasRemoved = running.remove(this);
				log.log(Level.FINE, "- {0} has {1} connections",
						new Object[] { Route.this, running.size() });
				if (!wasRemoved) {
					log.fine("assert: tried to remove non-existant connection from route");
				}
				// With max 2 and 2 running, the route is stopped; one ending leaves 1 < 2, so
				// connector and op restart. `started()` keeps a cancelled route stopped.
				restartRoute = started() && !routeRunning && running.size() < maxConnections;;
				if (restartRoute) {
					routeRunning = true;
					connector.start();
					createOp.start();
				}
			}
			// Logged after the lock is released, using the decision captured inside it.
			if (restartRoute) {
				log.log(Level.INFO,
						"Resources now available to service connections on {0}. Restarting route.",
						Route.this);
			}
		}

	}

	public Route(Runnable completion, AsyncChannelService server,
			String binding, AsyncChannelClient client, String address, int id) {
		super(completion);
		this.server = server;
		this.binding = binding;
		this.client = client;
		this.address = address;
		this.id = id;
	}

	/**
	 * Leaves service, client, binding and address null until `initialize` fills them.
	 */
	public Route(Runnable completion, int id) {
		super(completion);
		this.id = id;
	}

	@Override
	protected void finalize() throws Throwable {
		cancel();
		super.finalize();
	}

	@Override
	public String toString() {
		return "Route [From: " + server
				+ ((binding != null) ? (":" + binding) : "") + ", To: "
				+ client + ((address != null) ? (":" + address) : "") + "]";
	}

	/**
	 * If the cap is already met (for example `maxConnections` 0), no Connector is created here;
	 * `setMaxConnections` creates one once the cap allows.
	 */
	public void start() {
		super.start();
		if (!limitConnections || maxConnections > running.size()) {
			routeRunning = true;
			connector = new Connector(server, binding, client, address);
			createOp = connector.createConnection(this);
			createOp.start();
		}
	}

	public void cancel() {
		// `createOp` can be null when `start` skipped creation or after a NORESOURCE stop, so
		// `started()` also triggers cancellation.
		if (createOp != null || started()) {
			complete(AsyncStatus.CANCELLED);
			if (createOp != null)
				createOp.cancel();
			// The connector is stopped only if it is accepting, because the cap logic may already
			// have stopped it.
			if (routeRunning)
				connector.stop();
			routeRunning = false;
		}
	}

	@Override
	public Executor executor() {
		// Before any Connector exists, the service's executor is used instead.
		return connector != null ? connector.executor() : server.executor();
	}

	/**
	 * Take the service Proxy.reinitializeService added again in place of the removed one, and start again.
	 * @param id The service's id
	 * @param service The new service
	 */
	void replaceService(String id, AsyncChannelService service) {
		// Only the route whose configured service id matches reacts; `start` then builds a fresh
		// Connector on the new service.
		if (!id.equals(serviceId))
			return;
		cancel();
		server = service;
		start();
	}

	@Override
	public void run() {
		int result = createOp.status();
		// Non-OK results after the route has been cancelled are dropped, so cancellation does not
		// restart the op.
		if (result != AsyncStatus.OK && !started())
			return;
		switch (result) {
		// Any status not handled below, including FINISHED, re-arms the op; only the log level
		// differs.
		default:
			// FINISHED: no connection could be made, logged at a lower level
			if (result == AsyncStatus.FINISHED) {
				log.log(Level.FINER, "Error: Route {0} {1}. Restarting.",
						new Object[] { this,
								AsyncStatus.toString(createOp.status()) });
			} else {
				log.log(Level.INFO, "Error: Route {0} {1}. Restarting.",
						new Object[] { this,
								AsyncStatus.toString(createOp.status()) });
			}
			createOp.start();
			break;

		case AsyncStatus.OK:
			log.finest("");
			Connection connection = createOp.result();
			boolean stopRoute = false;
			synchronized (running) {
				// The wrapper registers itself as the connection's completion before the
				// connection starts, so its removal runs when the connection ends.
				running.add(new RunningConnection(connection));
				totalConnections += 1;
				log.log(Level.FINE, "+ {0} has {1} connections", new Object[] {
						this, running.size() });
				// With a cap of 3, the third accepted connection makes the size 3 >= 3, so the
				// connector stops and no new op is armed.
				stopRoute = limitConnections
						&& running.size() >= maxConnections;
				if (stopRoute) {
					connector.stop();
					routeRunning = false;
				}
			}
			// Started outside the lock so connection startup does not hold up other threads
			// waiting on `running`.
			connection.start();
			if (stopRoute) {
				log.log(Level.WARNING,
						"Connection limit reached for {0} no further connections will be accepted until resources become available",
						toString());
			} else if (started())
				createOp.start();
			break;

		// Reached only while the route is still started, so a cancelled op is simply re-armed.
		case AsyncStatus.CANCELLED:
			log.info("Route status cancelled");
			createOp.start();
			break;

		case AsyncStatus.NORESOURCE: {
			log.log(Level.WARNING, "No resources available on route {0}.", this);
			if (continueOnNoResource) {
				log.log(Level.FINE, "Route {0} restarted", this);
				createOp.start();
			} else {
				log.log(Level.WARNING,
						"No further connections will be accepted for route {0}",
						this);
				// Clearing the op leaves the route with nothing pending; `cancel` still works
				// through `started()`.
				createOp = null;
			}
			break;
		}

		}
	}

	public ArrayList<Connection> getRunningConnections() {
		// Copies under the lock so callers can iterate the result without holding `running`.
		ArrayList<Connection> res = new ArrayList<Connection>();
		synchronized (running) {
			for (RunningConnection r : running)
				res.add(r.getConnection());
		}

		return res;
	}
	
	public long getTotalConnections(){
		return totalConnections;
	}

	public AsyncChannelService getService() {
		return server;
	}

	public AsyncChannelClient getClient() {
		return client;
	}

	public String getBinding() {
		return binding;
	}

	public int getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Applies immediately to a live route: a cap of 0 or less stops accepting; a cap above the
	 * current count restarts a stopped route; a cap at or below the current count stops a running
	 * one. Existing connections keep running in every case.
	 */
	public void setMaxConnections(int maxConnections) {
		synchronized (running) {
			this.maxConnections = maxConnections;
			limitConnections = true;

			if (maxConnections <= 0 && routeRunning) {
				log.log(Level.FINE,
						"Max connections for {0} set to {1}. No further connections will be accepted.",
						new Object[] { toString(), maxConnections });
				connector.stop();
				routeRunning = false;
				return;
			}

			// Raising the cap from 2 to 5 with 2 running restarts a route stopped at 2.
			if (!routeRunning && maxConnections > running.size()) {
				log.log(Level.FINE,
						"Max connections changed for {0} to {1}. Route starting.",
						new Object[] { toString(), maxConnections });
				if (connector == null) {
					// configured with maxConnections 0: never started
					connector = new Connector(server, binding, client, address);
					createOp = connector.createConnection(this);
				}
				else
					connector.start();
				createOp.start();
				routeRunning = true;
				return;
			}

		
			if (routeRunning && maxConnections <= running.size()) {

				log.log(Level.FINE,
						"Max connections decreased for {0}.\n "
								+ "This change has saturated max connections."
								+ " All currently running connections will continue to be serviced,\n "
								+ "but no further connections will be accepted until resource becomes available",
						toString());
				connector.stop();
				routeRunning = false;
			}
		}
	}

	
	/**
	 * Resolves the service and client by their `id` attributes through `idMap`; binding, address
	 * and fallback are optional child texts.
	 */
	@Override
	public void initialize(Element element, Map<String, Object> idMap)
			throws XMLConfigurationException {
		final String TAG_SERVICE = "service";
		final String TAG_CLIENT = "client";
		final String TAG_BINDING = "binding";
		final String TAG_ADDRESS = "address";
		final String TAG_FALLBACK = "fallback";

		final String ATTR_ID = "id";

		final String TAG_MAX_CON = "maxConnections";
		final String ATTR_MAX_CON_FILE = "maxConnectionsFile";
		final String TAG_CONT_NO_RES = "continueOnNoResource";

		// server
		Element sElement = XMLConfigurationUtils.getUniqueElement(element,
				TAG_SERVICE);
		if (sElement == null)
			throw new XMLConfigurationException(
					"Service element missing from route", element);
		String sId = sElement.getAttribute(ATTR_ID);
		if (sId == null)
			throw new XMLConfigurationException("id missing from route service",
					sElement);

		server = (AsyncChannelService) idMap.get(sId);
		serviceId = sId;
		if (server == null)
			throw new XMLConfigurationException("Unknown route service: " + sId,
					sElement);

		binding = XMLConfigurationUtils.getUniqueElementText(sElement,
				TAG_BINDING);

		// client
		Element cElement = XMLConfigurationUtils.getUniqueElement(element,
				TAG_CLIENT);
		if (cElement == null)
			throw new XMLConfigurationException(
					"Client element missing from route", element);
		String cId = cElement.getAttribute(ATTR_ID);
		if (cId == null)
			throw new XMLConfigurationException("id missing from route client",
					cElement);

		client = (AsyncChannelClient) idMap.get(cId);
		if (client == null)
			throw new XMLConfigurationException("Unknown route client: " + cId,
					cElement);

		address = XMLConfigurationUtils.getUniqueElementText(cElement,
				TAG_ADDRESS);

		String fallback = XMLConfigurationUtils.getUniqueElementText(cElement,
				TAG_FALLBACK);
		if (fallback != null)
			client.setFallback(fallback);

		log.log(Level.FINE, "route: server {0}[{1}], client {2}[{3}]",
				new Object[] { sId, binding, cId, address });

		// connections
		String lMaxConnections = XMLConfigurationUtils.getUniqueElementText(
				element, TAG_MAX_CON);
		// A DOM `getAttribute` returns an empty string for a missing attribute, which the checks
		// below rely on.
		String maxConnectionsFile = element.getAttribute(ATTR_MAX_CON_FILE);
		if (lMaxConnections != null && !lMaxConnections.equals("")) {
			limitConnections = true;
			try {
				maxConnections = Integer.parseInt(lMaxConnections);
			} catch (NumberFormatException nfx) {
				throw new XMLConfigurationException(
						"Max connections must be an integer value", element);
			}
		} else if (!maxConnectionsFile.equals("")) {
			limitConnections = true;
			maxConnections = getMaxConnectionsFromFile(maxConnectionsFile,
					element);
		} else {
			maxConnections = -1;
		}

		String lContinueOnNoResource = XMLConfigurationUtils
				.getUniqueElementText(element, TAG_CONT_NO_RES);
		// `Boolean.parseBoolean` yields true only for "true" in any letter case; any other text
		// disables resuming after NORESOURCE.
		if (lContinueOnNoResource != null) {
			continueOnNoResource = Boolean.parseBoolean(lContinueOnNoResource);
		}
	}

	/**
	 * Only the first line is read and parsed without trimming, so surrounding spaces or an empty
	 * file (null line) surface as the non-integer error.
	 */
	private int getMaxConnectionsFromFile(String file, Element elem)
			throws XMLConfigurationException {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			return Integer.parseInt(in.readLine());
		} catch (NumberFormatException nfx) {
			throw new XMLConfigurationException("Max connections value in file "
					+ file + " must be an integer value", elem);
		} catch (FileNotFoundException fnfx) {
			throw new XMLConfigurationException(
					"Could not find max connections file " + file, elem);
		} catch (IOException iox) {
			XMLConfigurationException xce = new XMLConfigurationException(iox
					.toString(), elem);
			// Keeps the I/O failure's stack trace on the configuration exception.
			xce.setStackTrace(iox.getStackTrace());
			throw xce;
		}
	}
}
