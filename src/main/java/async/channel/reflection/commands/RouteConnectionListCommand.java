/*
 * Lists the running connections of one route, chosen by the integer after "route" in the path.
 * After parsing the id, it takes the proxy from the id map and finds the first route with that id.
 * It adds one row per running connection: a link back to the route, the connection id and its
 * uptime. A non-numeric id gives a 400 report and an unknown id a 404 report.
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

public class RouteConnectionListCommand extends ReflectionCommand {

	public RouteConnectionListCommand(String uri,
			Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		String requestedRouteId = this.getIdForResourceFromURI("route");

		int requestedId;
		try {
			requestedId = Integer.parseInt(requestedRouteId);
		} catch (NumberFormatException nfe) {
			return HTTPErrorReporter.createErrorReport(
					400, "Bad Request", "Route Ids must be a numeric value");
		}

		Proxy proxy = (Proxy) this.idMap.get(InternalId.PROXY);
		Vector<Route> routes = proxy.getRoutes();

		String[] headers = new String[] { "Route Id", "Connection Id",
				"Connection Uptime" };
		this.dataTable.addHeaders(headers);

		// get route
		boolean routeFound = false;
		for (Route route : routes) {
			int routeId = route.getId();

			if (routeId == requestedId) {

				ArrayList<Connection> running = route.getRunningConnections();
				for (Connection conn : running) {

					ArrayList<String> row = new ArrayList<String>();
					// The route cell is the id, then the ">link=" marker and the /route/<id> path,
					// for example "3>link=/route/3".
					row.add(routeId + ">link=/route/" + routeId);

					long connId = conn.getId();
					row.add("" + connId);
					row.add(conn.getUptime());

					this.dataTable.addDataRow(row);
				}
				// This is set after the inner loop, so a route with no running connections still
				// counts as found. It yields a table with headers only rather than a 404.
				routeFound = true;
				break;
			}
		}

		CharBuffer responseBuffer;
		if (routeFound) {
			// The title uses the raw path text, so for "/route/007" it reads "007" while the match
			// used 7.
			responseBuffer = this.dataTable
					.createCharBuffer("Connection List for Route "
							+ requestedRouteId);
		} else {
			responseBuffer = HTTPErrorReporter.createErrorReport(404,
					"Route Not Found", "No Route exists with Id "
							+ requestedId);
		}

		return responseBuffer;
	}

}
