/*
 * Reports the level of the root java.util.logging logger, obtained with the empty name, as a
 * one-line message built by the data table. Neither the path nor the id map is used.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Logger;

public class GetLoggingLevelCommand extends ReflectionCommand {

	public GetLoggingLevelCommand(String uri, Map<String, Object> idMap,
			ReflectionDataTable dataTable) {
		super(uri, idMap, dataTable);
	}

	@Override
	public CharBuffer execute() {
		Logger rootLogger = Logger.getLogger("");

		// If the root logger has no level set, concatenation prints "null".
		return this.dataTable
				.createCharBuffer("Global logging level is "
						+ rootLogger.getLevel());
	}
}
