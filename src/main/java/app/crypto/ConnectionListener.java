/*
 * Callback interface that ConnectionFactory hands to PreferenceSyncStore, reporting command
 * results, key events, key updates, messages and resets.
 */
package app.crypto;

import org.jetbrains.annotations.NotNull;

public interface ConnectionListener {
  void onCommandResult(@NotNull String type, int resultCode);
  
  void onKeyEvent(@NotNull CommandType.KeyEvent event);
  
  void onKeyUpdate(@NotNull CommandType command);
  
  void onNotify(@NotNull String message);
  
  void onReset();
}
