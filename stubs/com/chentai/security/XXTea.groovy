/*
 * Refusing stand-in for the com.chentai XXTEA cipher (not served). It is used only to derive the
 * keys of the hidden render script data/world/render, which is not decoded here: it always throws.
 */
package com.chentai.security

class XXTea {
    static byte[] encrypt(byte[] data, byte[] key) {
        throw new UnsupportedOperationException('Stand-in: no XXTEA')
    }
}
