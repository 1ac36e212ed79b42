package app.crypto

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

/**
 * Event logged when an error with details occurs.
 */
class ErrorWithDetailEvent : ResultBase {
    /**
     * @param code A numeric error code.
     * @param errorCode The error whose name is recorded.
     * @param detailCode Additional context to the error
     */
    constructor(code: Int, errorCode: InternalErrorCode, detailCode: Int) : super(
        EventType.ERROR_WITH_DETAIL,
        errorCodeKey to code,
        codeNameKey to errorCode.name,
        detailKey to detailCode
    )

    /**
     * Records 0 in place of the error name.
     *
     * @param code A numeric error code.
     * @param detailCode Additional context to the error
     */
    constructor(code: Int, detailCode: Int) : super(
        EventType.ERROR_WITH_DETAIL,
        errorCodeKey to code,
        codeNameKey to 0,
        detailKey to detailCode
    )

    companion object {
        private var errorCodeKey = StringDecoder.decode("", '\u00d2', '\u0003')
        private var codeNameKey = StringDecoder.decode("", '\u00d5', '\u0001')
        private var detailKey = StringDecoder.decodeKeyed("", '\u00fd', 'S', '\u0002')

        init {
            errorCodeKey = StringDecoder.decode("", '[', '\u0002')
            codeNameKey = StringDecoder.decodeKeyed("", ']', '\u0084', '\u0002')
            detailKey = StringDecoder.decode("", '\u00da', '\u0004')
        }
    }
}
