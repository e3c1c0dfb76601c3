/*
 * Mutable public statics shared across the SDK, with no locking, so a value set by the app or a
 * test takes effect on the next read. The example reads sessionId, dataKey and device only after
 * linking succeeds.
 */
package com.lorvirex.sdk.config;

import com.lorvirex.sdk.info.Device;

/**
 * SDK 共享的静态配置与状态
 */
public class Cons_Sdk {
    /**
     * 云端地址（如 https://host:port），由 App 设置
     */
    public static String cloudUrl = "";
    /**
     * 局域网发现的广播地址与端口
     */
    public static String broadcastAddress = "255.255.255.255";
    public static int broadcastPort = 48899;
    /**
     * 信任的云端证书（assets 中的文件名）
     */
    public static String sslName = "cloud.cer";

    public static String clientId = "1";
    public static String configXmlName;
    public static boolean isResolve = false;
    public static String source;
    public static String sessionkey;
    public static String sessionId;
    public static String dataKey;
    public static String decryptKey;
    public static Device device;
}
