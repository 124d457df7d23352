/*
 * Reports the effective logging level for the logger named by the path segment after "logging",
 * for example "proxy" from "/logging/proxy". A logger without its own level inherits one from its
 * ancestors. So the loop climbs parent loggers until it finds an explicit level, and reports that
 * level.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetPackageLoggingLevelCommand extends ReflectionCommand {

	public GetPackageLoggingLevelCommand(String uri,
			Map<String, Object> idMap, ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		String packageId = this.getIdForResourceFromURI("logging");
		Logger logger = Logger.getLogger(packageId);

		Level logLevel = logger.getLevel();

		// walk up to the first ancestor that has an explicit level
		while (logLevel == null) {
			logger = logger.getParent();
			logLevel = logger.getLevel();
		}


		return this.dataTable
				.createCharBuffer("Logging level for package " + packageId
						+ " is " + logLevel);
	}

}
