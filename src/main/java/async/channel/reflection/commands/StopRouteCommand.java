package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import common.InternalId;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

/**
 * A Reflection Command that stops a particular Route object
 */
public class StopRouteCommand extends ReflectionCommand {

	public StopRouteCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	/**
	 * Reflectively stops the Route with the id given in the URI
	 */
	@Override
	public CharBuffer execute() {
		String requestedIdString = getIdForResourceFromURI("route");
		CharBuffer responseBuffer = null;
		
		// Check if Id is a number
		int requestedId;
		try {
			// Non-numeric Ids, including an empty string, return 400 before the proxy is
			// consulted.
			requestedId = Integer.parseInt(requestedIdString);
		} catch (NumberFormatException nfe) {
			responseBuffer = HTTPErrorReporter.createErrorReport(
					400, "Bad Request", "Route Ids must be a numeric value");
			return responseBuffer;
		}
		// Get the Proxy object for this server
		Proxy proxy = (Proxy) idMap.get(InternalId.PROXY);
		
		// Get matching Route from list
		Vector<Route> routes = proxy.getRoutes();
		
		boolean routeFound = false;
		// The first Route with a matching Id wins. The break means later duplicates are never
		// reached.
		for (Route r : routes) {
			int routeId = r.getId();
			
			if (routeId == requestedId) {
				// cancel() is called only on a started route. Otherwise the response says "not
				// running".
				if (r.started()) {
					r.cancel();
					responseBuffer = dataTable.createCharBuffer(
							"Route with Id="+r.getId()+" stopped");
				}
				else {
					responseBuffer = dataTable.createCharBuffer(
							"Route with Id="+r.getId()+" not running");
				}
				
				routeFound = true;
				break;
			}
		}
		
		// Without a match, responseBuffer would still be null here.
		if (!routeFound) {
			responseBuffer = HTTPErrorReporter.createErrorReport(
					404, "Route Not Found", "No Route exists with Id "+requestedId);
		}
		
		return responseBuffer;
	}

}
