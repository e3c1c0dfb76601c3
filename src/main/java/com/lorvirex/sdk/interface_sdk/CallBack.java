/*
 * Reports MQTT connection outcomes: onSuccess after connecting, onError after a failed attempt.
 */
package com.lorvirex.sdk.interface_sdk;

/**
 * MQTT服务器连接回调
 */

public interface CallBack {
    void onSuccess();
    void onError();
}
