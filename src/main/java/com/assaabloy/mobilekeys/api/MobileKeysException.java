package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * An operation of the library failed; the error code tells why, the status word the card's
 * answer, where there was one.
 */
public class MobileKeysException extends Exception {

    private final MobileKeysApiErrorCode errorCode;

    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord statusWord) {
        // The status word is kept only in the message, in parentheses; no getter returns it.
        super(statusWord == null ? message : message + " (" + statusWord.toHexString() + ")", cause);
        this.errorCode = errorCode;
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }
}
