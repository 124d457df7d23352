package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.AsyncSubChannelService;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;

/**
 * I represent a command that requests all services that are currently being
 * managed by the ReflectionServer, including their running status and uptime if available
 */
public class ServiceListCommand extends ReflectionCommand {
	public ServiceListCommand(String uri, Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}
	
	/**
	 * Generate a data table of relevant info about the services being managed by
	 * the ReflectionServer
	 */
	@Override
	public CharBuffer execute() {
		
		// Six columns: id, class and uptime always, then sub-service id, binding and class, filled
		// only when a sub service is found in idMap.
		String[] headers = {"Service Id", "Service Class", "Service Uptime",
				"Sub Service Id", "Binding", "Sub Service Class"};
		
		dataTable.addHeaders(headers);
		
		for (Map.Entry<String, Object> e : idMap.entrySet()) {
			ArrayList<String> dataRow = new ArrayList<>();
				
			Object val = e.getValue();
			// Entries that are not services get no row at all.
			if (val instanceof AsyncChannelService) {
				dataRow.add(e.getKey());
				
				AsyncChannelService service = (AsyncChannelService) val;
				String serviceName = createClassName(service);
				dataRow.add(serviceName);
				
				if (service.started()) {
					String serviceUptime = service.getUptime();
					dataRow.add(serviceUptime);
				}
				else {
					dataRow.add("Service Down");
				}
				
				// If this service is an extension of another service, grab the reference to
				// that sub service and fetch the relevant info
				if (val instanceof AsyncSubChannelService) {
					AsyncSubChannelService subChanServ = (AsyncSubChannelService) val;
					AsyncChannelService subService = subChanServ.getSubService();
					String subBinding = subChanServ.getSubBinding();
					
					// Find the Id for the sub service and mark it as a link
					for (Map.Entry<String, Object> f : idMap.entrySet()) {
						// Identity comparison: the sub service must be the very object registered
						// in idMap. Each matching entry appends three more cells.
						if (f.getValue() == subService) {
							// The ">link=" marker is read by the table renderers, e.g.
							// "web>link=/service/web". HTML turns it into an anchor and plain text
							// strips it.
							dataRow.add(f.getKey() + ">link=/service/" + f.getKey());
							dataRow.add(subBinding);
							dataRow.add(createClassName(subService));
						}
					}
				}
				
				dataTable.addDataRow(dataRow);
			}
		}
		return dataTable.createCharBuffer("Service List");
	}
}
