// Stand-in for the key generator provider (io.bidmachine.analytics.internal.f.b_2) that KeyPairUtils calls, which no registry serves.
package io.bidmachine.analytics.internal.f;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

public class b_2 {
    private final String m_Algorithm;
    private final int m_KeySize;

    public b_2(String algorithm, int keySize) {
        m_Algorithm = algorithm;
        m_KeySize = keySize;
    }

    // A new generator of the given algorithm and key size for each call.
    public KeyPairGenerator b() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(m_Algorithm);
            generator.initialize(m_KeySize);
            return generator;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
