/*
 * Logs each command at info level, as a decoded prefix followed by its config name and parameters,
 * then passes it on unchanged.
 */
package app.crypto

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoggingProcessor : EventFilter {
    val logger: Logger = LoggerFactory.getLogger(LoggingProcessor::class.java)
    override fun filterEvent(command: CommandType): CommandType? {
        logger.info("${StringDecoder.decodeString("", '\u0010', '\u0002')}${command.config.name}${command.params}")
        return command
    }
}
