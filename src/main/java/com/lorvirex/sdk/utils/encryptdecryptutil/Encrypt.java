/*
 * Hashes text with commons-codec MD5, which encodes the text as UTF-8, and returns 32 lowercase
 * hex characters.
 */
package com.lorvirex.sdk.utils.encryptdecryptutil;

import org.apache.commons.codec.digest.DigestUtils;

public class Encrypt {
    /**
     * MD5，小写十六进制
     */
    public static String MD5(String text) {
        return DigestUtils.md5Hex(text);
    }
}
