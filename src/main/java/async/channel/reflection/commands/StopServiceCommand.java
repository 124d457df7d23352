/*
 * Looks up a service by the Id in the request URI and cancels it if it is running, replying with a
 * status message from the data table or a 404 error report.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

/**
 * A Reflection Command that stops a service's asynchronous execution
 */
public class StopServiceCommand extends ReflectionCommand {
	public StopServiceCommand(String uri, Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}
	
	/**
	 * Call cancel() on a Service with the Id given in the URI
	 */
	@Override
	public CharBuffer execute() {
		String id = getIdForResourceFromURI("service");
		CharBuffer cb;
		
		// A missing Id yields null, which fails instanceof, so unknown Ids and entries that are
		// not services both get the 404 below.
		if (idMap.get(id) instanceof AsyncChannelService) {
			AsyncChannelService service = (AsyncChannelService) idMap.get(id);
			if (service.started()) {
				service.cancel();
				cb = dataTable.createCharBuffer("Service with Id="+id+" stopped");
			}
			else {
				cb = dataTable.createCharBuffer("Service with Id="+id+" not running");
			}
		}
		else {
			cb = HTTPErrorReporter.createErrorReport(404,
					"Service Not Found", "No service exists with Id="+id);
		}
		
		return cb;
	}
}
