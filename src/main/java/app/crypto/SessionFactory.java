/*
 * Declares a factory that yields a non-null Task in two ways: from a caller-supplied callback,
 * transport, secure element settings, device info, applet key queue and SDK properties, or with no
 * inputs.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.List;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

public interface SessionFactory {
  @NotNull Task createSessionWithCallback(@NotNull MobileKeysCallback mobileKeysCallback, @NotNull HttpTransport transport, @NotNull SecureElementSettings secureElementSettings, @NotNull LocalDeviceInfo deviceInfo, @NotNull Queue<AppletKey> appletKeys, @NotNull List<? extends ApplicationProperty> sdkProperties);

  /**
   * Takes no arguments, so whatever this Task needs must come from the implementing class itself.
   */
  @NotNull Task createSession();
}
