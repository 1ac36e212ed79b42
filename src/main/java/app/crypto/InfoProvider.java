/*
 * Supplies a ChannelInfo that is declared never to be null.
 */
package app.crypto;

import org.jetbrains.annotations.NotNull;

public interface InfoProvider {
    @NotNull
    ChannelInfo getInfo();
}
