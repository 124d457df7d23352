package async.channel.reflection.commands;

import async.channel.reflection.output.HTMLReflectionDataTable;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

public abstract class ReflectionCommand {

	protected String uri;
	protected Map<String, Object> idMap;
	/**
	 * Field initializers run before the constructor body, so the constructor argument always
	 * replaces this value, even when it is null.
	 */
	protected ReflectionDataTable dataTable = new HTMLReflectionDataTable();

	public ReflectionCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		this.uri = uri;
		this.idMap = idMap;
		this.dataTable = dataTable;
	}

	public abstract CharBuffer execute();

	/*
	 * This method gets the ID that follows the given resource name in the uri.
	 */
	protected String getIdForResourceFromURI(String resource) {
		// Example: "/route/3/connection/7" with "connection" gives "7". If the resource is absent,
		// the path minus its leading slash is returned. If the uri has no leading slash, the
		// result is "".
		String id = "";

		if (this.uri.startsWith("/")) {
			id = this.uri.replaceFirst("/", "");
		}

		String[] URIComponents = id.split("/");

		for (int i = 0; i < URIComponents.length; i++) {
			// When the resource appears more than once, the last occurrence that has a following
			// segment wins.
			if (URIComponents[i].equals(resource)) {
				if (i + 1 < URIComponents.length) {
					id = URIComponents[i + 1];
				}
			}
		}
		return id;
	}

	/*
	 * This method is used to get the Id for a Service or a Client object
	 */
	protected String getIdFromIdMap(Object channel) {
		String id = null;

		for (Map.Entry<String, Object> e : this.idMap.entrySet()) {
			// Matching is by identity. The last matching key wins, and null is returned if none
			// matches.
			if (e.getValue() == channel) {
				// we have a match
				id = e.getKey();
			}
		}

		return id;
	}

	/*
	 * Creates a short name for a class
	 */
	protected String createClassName(Object o) {
		// o must be non-null and belong to a named package, because getPackage can return null.
		Class klass = o.getClass();
		Package packageName = klass.getPackage();
		String className = klass.getName();

		// The argument is a regex, so "." matches any char. Example:
		// "async.channel.AsyncChannelClient" becomes "Client".
		className = className.replaceFirst(packageName.getName() + ".", "");
		className = className.replaceAll("Channel", "");
		className = className.replaceAll("Async", "");

		return className;
	}

	/**
	 * This method is used to generate the HTTP Header for the HTTP response
	 * back to the user.
	 */
	protected String generateHTTPResponseHeader(int status, String reason) {
		// Example: (404, "Not Found") gives "HTTP/1.1 404 Not Found" followed by an empty line.
		return "HTTP/1.1 " + status + " " + reason + "\r\n\r\n";
	}

}
