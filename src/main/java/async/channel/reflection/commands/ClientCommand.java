/*
 * Renders the details of one client, looked up by the path segment after "client"; for example
 * "/client/c1" gives "c1". The client's id and short class name fill a single row. When the client
 * wraps another client, three more columns follow: the sub-client's id as a link, its address and
 * its class. The id map is only read. An id that is absent, or that maps to an object that is not
 * a client, yields a 404 error report instead of a table.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelClient;
import async.channel.AsyncSubChannelClient;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

public class ClientCommand extends ReflectionCommand {

	public ClientCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		CharBuffer cb;
		String requestedId = this.getIdForResourceFromURI("client");
		// instanceof is false for null, so an unknown id also falls to the 404 branch.
		if (idMap.get(requestedId) instanceof AsyncChannelClient) {
			String[] headers = new String[] { "Client Id", "Client Class" };

			this.dataTable.addHeaders(headers);
			this.dataTable.addData(0, requestedId);

			AsyncChannelClient client = (AsyncChannelClient) idMap.get(requestedId);
			String clientClass = this.createClassName(client);

			this.dataTable.addData(0, clientClass);

			// The three extra headers are added only after the first two cells, so the sub-client
			// columns line up after "Client Id" and "Client Class".
			if (client instanceof AsyncSubChannelClient) {
				this.dataTable.addHeader("Sub Client Id");
				this.dataTable.addHeader("Address");
				this.dataTable.addHeader("Sub Client Class");

				AsyncSubChannelClient c = (AsyncSubChannelClient) client;
				AsyncChannelClient subClient = c.getSubClient();
				String address = c.getAddress();
				// This is a reverse lookup by object identity. If the sub-client has no id, it
				// yields null, which string concatenation prints as "null" in the cell.
				String subClientId = this.getIdFromIdMap(subClient);
				this.dataTable
						.addData(0, subClientId + ">link=/client/"
								+ subClientId);
				this.dataTable.addData(0, address);
				this.dataTable.addData(0, this.createClassName(subClient));
			}

			cb = this.dataTable.createCharBuffer("Client: " + requestedId);
		} else {
			cb = HTTPErrorReporter.createErrorReport(404, "Client Not Found",
					"No Client exists with Id=" + requestedId);
		}

		return cb;
	}

}
