/*
 * Sets the level of one named logger, taking both the logger name and the level from the request
 * URI, and replies with a success message or a 400 error report for an unparsable level.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Reflection Command that changes the logging level for a particular named logger
 */
public class SetPackageLoggingLevelCommand extends ReflectionCommand {
	
	public SetPackageLoggingLevelCommand(String uri, Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	/**
	 * Change the package logger's level
	 */
	@Override
	public CharBuffer execute() {
		String packageId = getIdForResourceFromURI("logging");
		String loggingLevel = getIdForResourceFromURI("level");
		
		// Logger.getLogger creates the named logger if none exists yet, so any name is accepted
		// and only the level is checked.
		Logger packageLogger = Logger.getLogger(packageId);
		Logger rootLogger = Logger.getLogger("");
		
		CharBuffer responseBuffer;
		
		try {
			Level newLevel = Level.parse(loggingLevel);
			packageLogger.setLevel(newLevel);
			// The notice goes through the root logger, so the root's level, not the new package
			// level, decides whether it is written.
			rootLogger.log(newLevel, "Logging level for package "+packageId+" changed to "+newLevel);
			
			responseBuffer = dataTable.createCharBuffer("Logging level for package "+packageId+" changed to "+newLevel);
		} catch (IllegalArgumentException iax) {
			responseBuffer = HTTPErrorReporter.createErrorReport(400, "Bad Request", "Invalid log level");
		}
		
		return responseBuffer;
	}
}
