/*
 * Lists, for each route of the proxy, the id under which the route's service is registered in the
 * id map and the route's total connection count. One row is added per route, in route-list order.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import common.InternalId;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class HistoryConnectionListCommand extends ReflectionCommand {

	public HistoryConnectionListCommand(String uri,
			Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		Proxy proxy = (Proxy) this.idMap.get(InternalId.PROXY);
		Vector<Route> routes = proxy.getRoutes();

		String[] headers = new String[] { "Route service", "Total connections" };
		this.dataTable.addHeaders(headers);

		for (Route route : routes) {
			route.getId();
			route.getTotalConnections();

			ArrayList<String> row = new ArrayList<String>();
			// This is an identity lookup in the id map. A service registered under no id shows as
			// "null"; one registered under several ids shows the last key met while iterating.
			String serverId = this.getIdFromIdMap(route.getService());
			row.add(serverId);
			row.add(Long.toString(route.getTotalConnections()));
			this.dataTable.addDataRow(row);
		}

		return this.dataTable
				.createCharBuffer("Historical Connections List");
	}

}
