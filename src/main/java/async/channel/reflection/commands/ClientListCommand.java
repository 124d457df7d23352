/*
 * Builds a table with one row per client object in the id map, showing its id and short class
 * name. When the client wraps another client, the row also gets the linked sub-client id, the
 * address and the sub-client class. Map entries of other types are skipped, and rows follow the
 * map's iteration order.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelClient;
import async.channel.AsyncSubChannelClient;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;

public class ClientListCommand extends ReflectionCommand {

	public ClientListCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		String[] headers = new String[] { "Client Id", "Client Class",
				"Sub Client", "Address", "Sub Client Class" };
		this.dataTable.addHeaders(headers);

		for (Map.Entry<String, Object> e : this.idMap.entrySet()) {
			ArrayList<String> dataRow = new ArrayList<String>();
			Object val = e.getValue();

			if (val instanceof AsyncChannelClient) {
				dataRow.add(e.getKey());
				dataRow.add(this.createClassName(val));

				// The sub-client's id is found by scanning the whole map for the same object by
				// identity. If the sub-client isn't registered, the row keeps only its first two
				// cells. If it is registered under several ids, the three cells are added once per
				// id.
				if (val instanceof AsyncSubChannelClient) {
					AsyncSubChannelClient client = (AsyncSubChannelClient) val;
					AsyncChannelClient subClient = client.getSubClient();
					String address = client.getAddress();

					for (Map.Entry<String, Object> f : this.idMap.entrySet()) {
						if (f.getValue() == subClient) {
							dataRow.add(f.getKey() + ">link=/client/"
									+ f.getKey());
							dataRow.add(address);
							dataRow.add(this.createClassName(subClient));
						}
					}
				}
				// The row is added only inside the client check, so non-client entries contribute
				// no row.
				this.dataTable.addDataRow(dataRow);
			}
		}
		return this.dataTable.createCharBuffer("Client List");
	}

}
