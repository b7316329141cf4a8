/*
 * Refusing stand-in for the com.chentai JCE cipher (not served). It is used only to decode the
 * hidden render script data/world/render, which is not decoded here: it always throws.
 */
package com.chentai.security

class JCECrypto {
    JCECrypto(String algorithm) {
        throw new UnsupportedOperationException("Stand-in: $algorithm decoding of the render script is not available")
    }

    byte[] decode(byte[] buf, int offset, int length, byte[] key) {
        throw new UnsupportedOperationException('Stand-in: no decoding')
    }
}
