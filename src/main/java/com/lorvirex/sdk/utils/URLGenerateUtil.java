/*
 * Builds a cloud URL from Cons_Sdk.cloudUrl, a path, the session ID and an MD5 sign over the body
 * followed by the session key. A null body signs as empty; for example, path "/p" gives cloudUrl +
 * "/p?sessionId=…&sign=…".
 */
package com.lorvirex.sdk.utils;

import com.lorvirex.sdk.config.Cons_Sdk;
import com.lorvirex.sdk.utils.encryptdecryptutil.Encrypt;

public class URLGenerateUtil {
    /**
     * 云端接口地址：带会话ID与签名 MD5(body + 会话密钥)
     */
    public static String urlGenerateCMS(String path, String body) {
        String sign = Encrypt.MD5((body == null ? "" : body) + Cons_Sdk.sessionkey);
        return Cons_Sdk.cloudUrl + path + "?sessionId=" + Cons_Sdk.sessionId + "&sign=" + sign;
    }
}
