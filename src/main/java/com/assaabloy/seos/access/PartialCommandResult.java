package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.CommandResult;

/**
 * The state of a command after one response: complete, waiting for more of the response
 * (61xx), or waiting for the rest of a chained command.
 * @param <T> what the answer is read as
 */
public class PartialCommandResult<T> {

    public enum State {
        FULL, PARTIAL_RESPONSE, PARTIAL_COMMAND
    }

    private final State state;
    private final CommandResult<T> result;

    /**
     * Package-private, so only code in this package builds these.
     */
    PartialCommandResult(State state, CommandResult<T> result) {
        this.state = state;
        this.result = result;
    }

    public State state() {
        return state;
    }

    public boolean isPartial() {
        return state != State.FULL;
    }

    /**
     * Null while waiting for more of the response; for a chained piece it holds only the status.
     */
    public CommandResult<T> result() {
        return result;
    }
}
