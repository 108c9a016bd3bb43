/*
 * Checks that KeyPairUtils.createKeyPair builds a fresh RSA key pair from a b_2 made with "RSA"
 * and 2048. The modulus must be 2048 bits, and two calls must give different public keys.
 */
package keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import io.bidmachine.analytics.internal.f.b_2;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class KeyPairUtilsTest {
    @Test
    public void generatesNewPairFromProvider() {
        b_2 provider = new b_2("RSA", 2048);
        KeyPair pair = KeyPairUtils.createKeyPair(provider);
        assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        assertEquals("RSA", pair.getPrivate().getAlgorithm());
        assertNotEquals(pair.getPublic(), KeyPairUtils.createKeyPair(provider).getPublic());
    }
}
