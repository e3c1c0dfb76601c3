/*
 * Reports whether subscribing to a device's response and info topics succeeded.
 */
package com.lorvirex.sdk.interface_sdk;

/**
 * 切换设备订阅 回调
 */

public interface ChangeDevCallBack {
    void onSuccess();
    void onError();
}
