/*
 * Declares one no-argument callback, onShutdown, which returns nothing.
 */
package app.crypto;

public interface Shutdownable {

    void onShutdown();
}
