/*
 * Unchecked, so it passes through callers without throws clauses; code 24, for example, gives the
 * message "KDNativeError 24".
 */
package com.g5e;

// An engine error code thrown from Java into the engine.
public class KDNativeError extends RuntimeException {
    public KDNativeError(int code) {
        super("KDNativeError " + code);
    }
}
