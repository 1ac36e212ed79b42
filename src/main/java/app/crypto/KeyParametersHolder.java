/*
 * Exposes a key object's value as Bouncy Castle cipher parameters.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;

public interface KeyParametersHolder {
    CipherParameters getKeyParameters();
}
