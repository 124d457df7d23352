/*
 * Writes the proxy's home page straight into a character buffer, without using the data table or
 * the request path. The page has a 200 status line, a title, the proxy uptime, and links to the
 * service, client, route and connection list pages.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import common.InternalId;

import java.nio.CharBuffer;
import java.util.Map;

import proxy.Proxy;

public class ProxyCommand extends ReflectionCommand {

	public ProxyCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		// proxy home page
		Proxy proxy = (Proxy) this.idMap.get(InternalId.PROXY);
		CharBuffer cb = CharBuffer.allocate(1024);
		// The blank line right after the status line ends the header section, so everything put
		// afterwards is the body.
		cb.put("HTTP/1.1 200 OK\r\n\r\n");

		cb.put("<html><head><title>Routing Proxy Server</title></head>");
		cb.put("<body><h1>Routing Proxy Server</h1><p>Server Uptime: "
				+ proxy.getUptime() + "</p>");

		cb.put("<p><a href=\"/service/html\">Service List</a></p>");
		cb.put("<p><a href=\"/client/html\">Client List</a></p>");
		cb.put("<p><a href=\"/route/html\">Route List</a></p>");
		cb.put("<p><a href=\"/connection/html\">Global Connections List</a></p>");

		cb.put("</body></html>");

		// flip sets the limit to the written length and the position to zero, so the caller reads
		// the response from its start.
		cb.flip();
		return cb;
	}

}
