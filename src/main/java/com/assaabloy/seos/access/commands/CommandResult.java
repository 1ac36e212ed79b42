package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * The outcome of a command: the card's status word and, on success, the parsed answer.
 * @param <T> what the answer is read as
 */
public class CommandResult<T> {

    public enum Status {
        SUCCESS, FAILURE
    }

    private final StatusWord statusWord;
    private final T responseData;

    public CommandResult(StatusWord statusWord) {
        this(statusWord, null);
    }

    public CommandResult(StatusWord statusWord, T responseData) {
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public Status status() {
        // Only 9000 counts as success. A 61xx word or any warning counts as a failure here.
        return StatusWord.NO_ERROR.equals(statusWord) ? Status.SUCCESS : Status.FAILURE;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    public T responseData() {
        return responseData;
    }

    public boolean hasResponseData() {
        // A Void command has no data even on success, so this is no test of success.
        return responseData != null;
    }

    @Override
    public String toString() {
        return "CommandResult{" + statusWord + ", " + responseData + '}';
    }
}
