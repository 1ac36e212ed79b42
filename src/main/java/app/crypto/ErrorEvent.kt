package app.crypto

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

/**
 * Event logged when an error occurs.
 */
class ErrorEvent : ResultBase {
    /**
     * @param code A numeric error code.
     * @param errorCode The error whose name is recorded.
     */
    constructor(code: Int, errorCode: InternalErrorCode) : super(
        EventType.ERROR,
        errorCodeKey to code,
        codeNameKey to errorCode.name
    )

    /**
     * Records 0 in place of the error name.
     *
     * @param code A numeric error code.
     */
    constructor(code: Int) : super(
        EventType.ERROR,
        errorCodeKey to code,
        codeNameKey to 0
    )

    companion object {
        private var errorCodeKey = StringDecoder.decode("", '\u0097', '\u0004')
        private var codeNameKey = StringDecoder.decodeKeyed("", '\u00a9', '\t', '\u0003')

        init {
            errorCodeKey = StringDecoder.decodeKeyed("", '.', '\u00e9', '\u0003')
            codeNameKey = StringDecoder.decode("", 'O', '\u0000')
        }
    }
}
