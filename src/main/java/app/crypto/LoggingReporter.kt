/*
 * Logs the config name of each key-update command at info level; the key event, command result,
 * notify and reset callbacks do nothing.
 */
package app.crypto

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoggingReporter : ConnectionListener {
    private val logger: Logger = LoggerFactory.getLogger(LoggingReporter::class.java)

    override fun onKeyUpdate(command: CommandType) {
        logger.info(command.config.name)
    }

    override fun onKeyEvent(event: CommandType.KeyEvent) {
    }

    override fun onCommandResult(command: String, resultCode: Int) {
    }

    override fun onNotify(message: String) {
    }

    override fun onReset() {
    }
}
