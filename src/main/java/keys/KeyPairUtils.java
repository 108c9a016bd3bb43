/*
 * Creates a key pair by calling generateKeyPair on whatever the provider's b() returns.
 */
package keys;

import io.bidmachine.analytics.internal.f.b_2;

import java.security.KeyPair;

public abstract class KeyPairUtils {

    public static KeyPair createKeyPair(b_2 keyGeneratorProvider) {
        return keyGeneratorProvider.b().generateKeyPair();
    }
}
