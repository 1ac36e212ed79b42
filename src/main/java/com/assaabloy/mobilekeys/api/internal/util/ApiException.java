/*
 * An unchecked exception whose message starts with the error code's name, followed by a colon and
 * the text when one is given: SDK_BUSY with "scan" gives "SDK_BUSY: scan".
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

public class ApiException extends RuntimeException {

    public ApiException(InternalErrorCode code) {
        super(code.name());
    }

    public ApiException(InternalErrorCode code, Throwable cause) {
        super(code.name(), cause);
    }

    public ApiException(InternalErrorCode code, String message) {
        super(code.name() + ": " + message);
    }

    public ApiException(InternalErrorCode code, Throwable cause, String message) {
        super(code.name() + ": " + message, cause);
    }
}
