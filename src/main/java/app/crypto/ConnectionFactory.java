package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import crypto.PrefsKeyStore;

import reflection.ReflectionNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionFactory {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectionFactory.class);
  private final Context context;
  
  public ConnectionFactory(Context context) {
    this.context = context;
  }
  
  public SecureElementConnection createConnection(ConnectionListener listener) {
    DeviceKeyProvider keyProvider = new DeviceKeyProvider(context);
    SharedPreferences preferences = getPreferences(context);
    DataStorageCodec cipher;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      cipher = new PrefsKeyStore(preferences);
    } else {
      cipher = new CryptoImpl(keyProvider);
    }
    PreferenceSyncStore store = new PreferenceSyncStore(cipher, preferences, listener);
    return new SecureElementConnectionImpl(new SeosApduChannel(keyProvider), store);
  }
  
  public SharedPreferences getPreferences(Context context) {
    try {
      String name = StringDecoder.decode("", 'v', '\u0001');
      Method prefsGetter = Context.class.getMethod(
              ReflectionNames.methodName("", 'o', '\u0002'), String.class, int.class);
      Object result;
      try {
        result = prefsGetter.invoke(context, new Object[] {name, Context.MODE_PRIVATE});
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      return (SharedPreferences) result;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
