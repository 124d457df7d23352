/*
 * Shows one route, chosen by the integer after "route" in the path, as a single-row table. It
 * parses the id, takes the proxy from the id map and scans its routes. The first route with that
 * id supplies its id, its uptime or "Route Down", the linked service id, the binding, the linked
 * client id and the address. Service and client ids come from reverse identity lookups in the id
 * map. A non-numeric id gives a 400 report and an unmatched id a 404 report.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import common.InternalId;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class RouteCommand extends ReflectionCommand {

	public RouteCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		CharBuffer responseBuffer;

		String requestedIdString = this.getIdForResourceFromURI("route");
		int requestedId;
		try {
			// For example "/route/12" gives 12, while "/route/abc" throws and takes the 400 path.
			requestedId = Integer.parseInt(requestedIdString);
		} catch (NumberFormatException nfe) {
			responseBuffer = HTTPErrorReporter.createErrorReport(400,
					"Bad Request", "Route Ids must be a numeric value");
			return responseBuffer;
		}

		Proxy proxy = (Proxy) this.idMap.get(InternalId.PROXY);
		Vector<Route> routes = proxy.getRoutes();

		String[] headers = new String[] { "Route Id", "Route Uptime",
				"Service Id", "Binding", "Client Id", "Address" };
		// Headers are added before the search, so they are already in the table when the 404
		// branch returns an error report instead.
		this.dataTable.addHeaders(headers);

		boolean routeFound = false;
		for (Route r : routes) {
			int routeId = r.getId();

			if (routeId == requestedId) {
				this.dataTable.addData(0, "" + routeId);

				// A route that is not started reports "Route Down" in place of its uptime.
				if (r.started()) {
					this.dataTable.addData(0, r.getUptime());
				} else {
					this.dataTable.addData(0, "Route Down");
				}

				AsyncChannelService server = r.getService();
				// This returns null, printed as "null" in the link cell, if the service has no id
				// in the map.
				String serverId = this.getIdFromIdMap(server);

				this.dataTable.addData(0, serverId + ">link=/service/"
						+ serverId);
				this.dataTable.addData(0, r.getBinding());

				AsyncChannelClient client = r.getClient();
				String clientId = this.getIdFromIdMap(client);

				this.dataTable.addData(0, clientId + ">link=/client/" + clientId);
				this.dataTable.addData(0, r.getAddress());

				routeFound = true;
				break;
			}
		}

		if (routeFound) {
			responseBuffer = this.dataTable.createCharBuffer("Route List");
		} else {
			responseBuffer = HTTPErrorReporter.createErrorReport(404,
					"Route Not Found", "No Route exists with Id " + requestedId);
		}
		return responseBuffer;
	}
}
