package app.crypto;

import org.jetbrains.annotations.NotNull;

public interface BatchProcessor {

    /**
     * Processes an iterable collection of CommandTypes in whatever fashion
     * @param batchIn An iterable collection of CommandTypes in the batch
     * @return An iterable collection of CommandTypes processed in the batch
     */
    @NotNull
    Iterable<CommandType> transform(@NotNull Iterable<? extends CommandType> batchIn);
}
