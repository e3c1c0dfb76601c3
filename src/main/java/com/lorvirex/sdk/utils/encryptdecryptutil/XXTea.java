/*
 * Thin pass-through to the org.xxtea XXTEA library for encrypting and decrypting byte arrays with
 * a byte-array key. It adds no padding or encoding of its own.
 */
package com.lorvirex.sdk.utils.encryptdecryptutil;

import org.xxtea.XXTEA;

/**
 * XXTEA 加解密（云端协议）
 */
public class XXTea {
    public static byte[] encrypt(byte[] data, byte[] key) {
        return XXTEA.encrypt(data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return XXTEA.decrypt(data, key);
    }
}
