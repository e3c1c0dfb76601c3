/*
 * Splits a hex string into two-character pieces.
 */
package com.lorvirex.sdk.utils;

import java.util.ArrayList;

public class DataUtils {
    /**
     * 十六进制字符串按字节（两个字符）拆分
     */
    public static ArrayList<String> bytesToHexStringArray2(String hex) {
        ArrayList<String> list = new ArrayList<>();
        // Two characters must remain for each piece, so an odd trailing character is dropped:
        // "abc" gives [ab].
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            list.add(hex.substring(i, i + 2));
        }
        return list;
    }
}
