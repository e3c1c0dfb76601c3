/*
 * Signals success or failure of initialization, carrying no result data.
 */
package com.lorvirex.sdk.interface_sdk;

/**
 * 初始化回调
 */

public interface LorvirexLinkCallBack {
    void onSuccess();
    void onError();
}
