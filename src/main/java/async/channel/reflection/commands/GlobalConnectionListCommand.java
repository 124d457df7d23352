/*
 * Lists every running connection on every route of the proxy taken from the id map, one row per
 * connection. A row holds the connection id and uptime, a link to its route, the start time, both
 * endpoint addresses, two byte counters, the latest activity value and any extra info. Rows follow
 * the proxy's route order, then each route's running-connection order.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import common.InternalId;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

public class GlobalConnectionListCommand extends ReflectionCommand {

	public GlobalConnectionListCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		Proxy proxy = (Proxy) this.idMap.get(InternalId.PROXY);
		Vector<Route> routes = proxy.getRoutes();

		String[] headers = new String[] { "Connection Id", "Connection Uptime",
				"Route Id", "Start time", "Client", "Server", "Server Input",
				"Client Output", "Last activity", "Info" };
		this.dataTable.addHeaders(headers);

		for (Route route : routes) {
			ArrayList<Connection> running = route.getRunningConnections();
			int routeId = route.getId();
			for (Connection conn : running) {
				ArrayList<String> row = new ArrayList<String>();
				long connId = conn.getId();
				row.add("" + connId);
				row.add(conn.getUptime());
				row.add(routeId + ">link=/route/" + routeId);
				// Date.getTime gives milliseconds since the epoch, printed as a plain number.
				row.add(Long.toString(conn.getStartDate().getTime()));
				row.add(conn.getClientAddress());
				row.add(conn.getServerAddress());
				row.add(Long.toString(conn.getClientBytesRead()));
				row.add(Long.toString(conn.getServerBytesWritten()));
				long lastRead = conn.getLastReadActivity();
				long lastWrite = conn.getLastWriteActivity();
				// The activity cell shows the larger of the last read and last write values. On a
				// tie the write value is used, which is the same number.
				if (lastRead > lastWrite) {
					row.add(Long.toString(lastRead));
				} else {
					row.add(Long.toString(lastWrite));
				}
				// Entries are joined as key=value with "###" between them, in the map's iteration
				// order; for example {a=1, b=2} becomes "a=1###b=2". An empty map adds no Info
				// cell, leaving the row with nine cells under ten headers.
				Map<String, String> info = conn.getAdditionalInfo();
				if (info.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (String key : info.keySet()) {
						if (sb.length() > 0) {
							sb.append("###");
						}
						sb.append(key);
						sb.append("=");
						sb.append(info.get(key));
					}
					row.add(sb.toString());
				}

				this.dataTable.addDataRow(row);
			}
		}

		return this.dataTable
				.createCharBuffer("Global Running Connections List");
	}

}
