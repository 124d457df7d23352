/*
 * Cancels one running connection named by a path such as "/route/3/connection/7", where both ids
 * must parse as integers. It takes the proxy from the id map and scans its routes for the route
 * id, then scans that route's running connections for the connection id. A started connection is
 * cancelled and a "closed" message is returned; a connection that was not started gets a "not
 * open" message. Non-numeric ids give a 400 report, and an unknown route or connection gives a 404
 * report.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import common.InternalId;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

public class CloseRouteConnectionCommand extends ReflectionCommand {

	public CloseRouteConnectionCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		CharBuffer responseBuffer = null;

		int requestedRouteId;
		int requestedConnId;

		try {
			// If a segment is missing, the helper returns the whole path without its leading
			// slash, for example "route/3". That fails parseInt and leads to the 400 reply.
			requestedRouteId = Integer.parseInt(this
					.getIdForResourceFromURI("route"));
			requestedConnId = Integer.parseInt(this
					.getIdForResourceFromURI("connection"));
		} catch (NumberFormatException nfe) {
			responseBuffer = HTTPErrorReporter.createErrorReport(400,
					"Bad Request", "Route and Connection Ids must be numeric");

			return responseBuffer;
		}

		Proxy proxy = (Proxy) this.idMap.get(InternalId.PROXY);

		// close the requested connection on the requested route
		Vector<Route> routes = proxy.getRoutes();

		boolean routeFound = false;
		boolean connectionFound = false;
		for (Route route : routes) {
			int routeId = route.getId();

			if (routeId == requestedRouteId) {
				ArrayList<Connection> running = route.getRunningConnections();
				for (Connection conn : running) {
					if (conn.getId() == requestedConnId) {
						connectionFound = true;
						// A connection that was not started is still counted as found, so it gets
						// a "not open" message rather than a 404.
						if (conn.started()) {
							conn.cancel();
							responseBuffer = this.dataTable
									.createCharBuffer("Connection with Id="
											+ requestedConnId + " closed");
						} else {
							responseBuffer = this.dataTable
									.createCharBuffer("Connection with Id="
											+ requestedConnId + " not open");
						}
					}
				}
				// This is set after the inner scan, so the first matching route ends the outer
				// loop even when no connection matched. Later routes with the same id are never
				// searched.
				routeFound = true;
				break;
			}
		}

		// Every outcome is covered: a found connection set the buffer in the loop, and otherwise
		// one of these two branches fills it.
		if (!routeFound) {
			responseBuffer = HTTPErrorReporter.createErrorReport(404,
					"Route Not Found", "No Route exists with Id "
							+ requestedRouteId);
		} else if (routeFound && !connectionFound) {
			responseBuffer = HTTPErrorReporter.createErrorReport(404,
					"Connection Not Found",
					"No connection exists with Id=" + requestedConnId
							+ " for Route withId=" + requestedRouteId);
		}

		return responseBuffer;
	}

}
