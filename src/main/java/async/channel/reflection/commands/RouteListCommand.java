/*
 * Lists every route of the proxy taken from the id map, one row each, in the proxy's route order.
 * A row holds the route id, its uptime or "Route Down" when not started, the linked service id,
 * the binding, the linked client id and the address. The service and client ids are found by
 * identity lookup in the id map. No path segment is read.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.reflection.output.ReflectionDataTable;

import common.InternalId;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class RouteListCommand extends ReflectionCommand {

	public RouteListCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		// all routes
		
		Proxy proxy = (Proxy) this.idMap.get(InternalId.PROXY);
		Vector<Route> routes = proxy.getRoutes();

		String[] headers = new String[] { "Route Id", "Route Uptime",
				"Service Id", "Binding", "Client Id", "Address" };
		this.dataTable.addHeaders(headers);

		for (Route r : routes) {
			ArrayList<String> row = new ArrayList<String>();
			int routeId = r.getId();
			row.add("" + routeId);

			if (r.started()) {
				row.add(r.getUptime());
			} else {
				row.add("Route Down");
			}

			AsyncChannelService server = r.getService();
			// This returns null, printed as "null", if the service is not in the id map. If the
			// service is registered under several ids, the last one met while iterating wins.
			String serverId = this.getIdFromIdMap(server);

			row.add(serverId + ">link=/service/" + serverId);
			row.add(r.getBinding());

			AsyncChannelClient client = r.getClient();
			String clientId = this.getIdFromIdMap(client);

			row.add(clientId + ">link=/client/" + clientId);
			row.add(r.getAddress());

			this.dataTable.addDataRow(row);
		}
		return this.dataTable.createCharBuffer("Route List");
	}

}
