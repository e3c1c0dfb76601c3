/*
 * Receives lost-connection notices, decrypted incoming MQTT messages and delivery confirmations
 * forwarded by the service.
 */
package com.lorvirex.sdk.interface_sdk;

/**
 * MQTT通道指令接收回调
 */

public interface CommandCallBack {
    void connectionLost(String message);
    void messageArrived(String topic, String message);
    void deliveryComplete(String message);
}
