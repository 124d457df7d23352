package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

/**
 * A Reflection Command that starts through reflection a service's asynchronous
 * execution
 */
public class StartServiceCommand extends ReflectionCommand {
	public StartServiceCommand(String uri, Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}
	
	/**
	 * Call start() on the Service with the Id given in the URI
	 */
	@Override
	public CharBuffer execute() {
		String id = getIdForResourceFromURI("service");
		CharBuffer cb;
		
		// instanceof is false both for a missing Id and for entries that are not services, so both
		// give 404.
		if (idMap.get(id) instanceof AsyncChannelService) {
			AsyncChannelService service = (AsyncChannelService) idMap.get(id);
			// start() is called only when the service is stopped. A second request just reports it
			// as running.
			if (!service.started()) {
				service.start();
				cb = dataTable.createCharBuffer("Service with Id="+id+" started");
			}
			else {
				cb = dataTable.createCharBuffer("Service with Id="+id+" already running");
			}
		}
		else {
			cb = HTTPErrorReporter.createErrorReport(404,
					"Service Not Found", "No service exists with Id="+id);
		}
		
		return cb;
	}
}
