package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeysCallback

/**
 * A piece of work run once, such as the migration at start.
 */
interface Task {
    fun execute(): TaskResult
}

/**
 * What a task gives back.
 */
interface TaskResult

/**
 * A task's result that hands the app's callback on.
 */
class CallbackResult(val callback: MobileKeysCallback) : TaskResult

/**
 * A task's result carrying a single flag and no callback.
 */
class BooleanResult(val value: Boolean) : TaskResult
