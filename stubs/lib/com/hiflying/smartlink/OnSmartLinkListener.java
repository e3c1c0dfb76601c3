// Stand-in for the Wi-Fi module maker's SmartLink library (not served by any registry): the app's listener.
package com.hiflying.smartlink;

public interface OnSmartLinkListener {
    /** 设备已连上路由器 */
    void onLinked(String mac, String ip);

    void onCompleted();

    void onTimeOut();
}
