/*
 * Reads a level from the request URI and sets it on the root logger, replying with a success
 * message from the data table or a 400 error report when the level cannot be parsed.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Reflection Command that changes the logging level for the root logger to match the
 * level requested.
 */
public class SetLoggingLevelCommand extends ReflectionCommand {
	
	public SetLoggingLevelCommand(String uri, Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	/**
	 * Change the root logger's level
	 */
	@Override
	public CharBuffer execute() {
		String logLevel = getIdForResourceFromURI("level");
		Logger rootLogger = Logger.getLogger("");
		
		CharBuffer responseBuffer;
		
		try {
			// Level.parse takes a level name such as FINE or an integer string such as 500;
			// anything else throws IllegalArgumentException.
			Level l = Level.parse(logLevel);
			rootLogger.setLevel(l);
			// Logging at the new level itself means the root logger's own level check passes, for
			// any level but OFF.
			rootLogger.log(l, "Logging level changed to "+l.toString());
			
			responseBuffer = dataTable.createCharBuffer("Logging level changed to "+l.toString());
		} catch (IllegalArgumentException iax) {
			responseBuffer = HTTPErrorReporter.createErrorReport(400, "Bad Request", "Invalid log level");
		}
		
		return responseBuffer;
	}
}
