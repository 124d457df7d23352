/*
 * Shows one service, looked up by the path segment after "service", as a single-row table of id,
 * short class name and uptime, or "Service Down" if it is not started. When the service wraps
 * another service, three columns follow: the linked sub-service id, its binding and its class. A
 * missing id, or one mapped to an object that is not a service, gives a 404 report.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.AsyncSubChannelService;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

public class ServiceCommand extends ReflectionCommand {

	public ServiceCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		String id = this.getIdForResourceFromURI("service");
		CharBuffer cb;

		// instanceof is false for null, so an unknown id also lands in the 404 branch.
		if (idMap.get(id) instanceof AsyncChannelService) {
			String[] headers = new String[] { "Service Id", "Service Class",
					"Service Uptime" };
			this.dataTable.addHeaders(headers);
			this.dataTable.addData(0, id);

			AsyncChannelService service = (AsyncChannelService) this.idMap
					.get(id);
			String serviceClass = this.createClassName(service);
			this.dataTable.addData(0, serviceClass);

			// Uptime is read only from a started service.
			if (service.started()) {
				String serviceUptime = service.getUptime();
				this.dataTable.addData(0, serviceUptime);
			} else {
				this.dataTable.addData(0, "Service Down");
			}

			// The three extra headers are added after the three base cells, so the sub-service
			// columns follow them in order.
			if (service instanceof AsyncSubChannelService) {
				this.dataTable.addHeader("Sub Service Id");
				this.dataTable.addHeader("Binding");
				this.dataTable.addHeader("Sub Service Class");

				AsyncSubChannelService s = (AsyncSubChannelService) service;
				AsyncChannelService subService = s.getSubService();
				String binding = s.getSubBinding();

				// This is a reverse identity lookup. It yields null, printed as "null", if the
				// sub-service has no id.
				String subServiceId = this.getIdFromIdMap(subService);
				this.dataTable.addData(0, subServiceId + ">link=/service/"
						+ subServiceId);
				this.dataTable.addData(0, binding);
				this.dataTable
						.addData(0, this.createClassName(subService));
			}

			cb = this.dataTable.createCharBuffer("Service: " + id);

		} else {
			cb = HTTPErrorReporter.createErrorReport(404, "Service Not Found",
					"No service exists with Id=" + id);
		}

		return cb;
	}
}
