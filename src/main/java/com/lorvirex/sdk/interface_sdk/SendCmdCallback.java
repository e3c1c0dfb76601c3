/*
 * Reports the outcome of sending a command per topic, with an IOException on failure.
 */
package com.lorvirex.sdk.interface_sdk;

import java.io.IOException;

/**
 * 设备上下线返回指令回调
 */
public interface SendCmdCallback {

    void onFailure(String topic, IOException e);

    void onResponse(String topic);

}
