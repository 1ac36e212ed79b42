package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

class StatusException : MobileKeysException {
    val statusWord: StatusWord

    /**
     * Constructs a new [StatusException] with the specified message, no cause and [MobileKeysApiErrorCode.INTERNAL_ERROR] ErrorCode.
     * @param message The message for which this exception is being constructed
     * @param statusWord The statusWord that has been received
     */
    constructor(message: String, statusWord: StatusWord) : this(message, null, statusWord)

    /**
     * Constructs a new [StatusException] with the specified message, cause and [MobileKeysApiErrorCode.INTERNAL_ERROR] ErrorCode
     * @param message The message for which this exception is being constructed
     * @param cause The cause of this exception, if any
     * @param statusWord The statusWord that has been received
     */
    constructor(message: String, cause: Throwable?, statusWord: StatusWord) :
            super(message, MobileKeysApiErrorCode.INTERNAL_ERROR, cause, statusWord) {
        this.statusWord = statusWord
    }

    /**
     * Constructs a new [StatusException] that takes its ErrorCode from [e] and uses [e] as its cause
     */
    constructor(message: String, e: MobileKeysException, statusWord: StatusWord) :
        super(message, e.errorCode, e, statusWord) {
        this.statusWord = statusWord
    }
}
