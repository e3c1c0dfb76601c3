/*
 * Wraps device network provisioning and LAN device discovery behind one lazily created singleton.
 * deviceDms hands the router SSID and password to the shared MulticastSmartLinker with a 30-second
 * timeout. deviceDiscovery swaps in a fresh ConfigUdpBroadcast and starts a background thread that
 * calls sendFindCmd every five seconds for as long as that broadcast stays current and discovery
 * stays flagged on. onDestroy stops both mechanisms and drops the singleton, so the next
 * getInstance builds a new one.
 */
package com.lorvirex.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

/**
 * 描述：配网
 */

public class LorvirexDMS {
    private boolean mIsConncting = false;
    private MulticastSmartLinker mSnifferSmartLinker;
    /**
     * Volatile because the discovery thread reads these two fields while the caller's thread
     * replaces or stops them.
     */
    private volatile ConfigUdpBroadcast configUdpBroadcast;
    private volatile boolean isconncting = false;
    private static LorvirexDMS lorvirexDMS = null;
    private LorvirexDMS() {
    }

    public synchronized static LorvirexDMS getInstance() {
        if (lorvirexDMS == null) {
            lorvirexDMS = new LorvirexDMS();
        }
        return lorvirexDMS;
    }
    /**
     * 配网
     * @param context
     * @param wifiname   路由器WiFi名称
     * @param wifipassword 路由器WiFi密码
     * @param onSmartLinkListener 配网回调
     */
    public void deviceDms(Context context,String wifiname,
                                 String wifipassword,
                                 OnSmartLinkListener onSmartLinkListener){
        mSnifferSmartLinker = MulticastSmartLinker.getInstance();
        // Repeat calls do nothing while a run is flagged, and only onDestroy clears the flag, so a
        // later listener is not installed until then.
        if (!mIsConncting) {
            try {
                mSnifferSmartLinker.setOnSmartLinkListener(onSmartLinkListener);
                mSnifferSmartLinker.start(context, wifipassword,
                        new String[] { wifiname});
                // The timeout is in milliseconds, so 30000 gives a 30-second provisioning window.
                mSnifferSmartLinker.setTimeoutPeriod(30000);
                mIsConncting = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * @param context
     * @param connectCallBack  局域网设备发现回调
     */
    public void deviceDiscovery(Context context, ConfigUdpBroadcast.ConnectCallBack
            connectCallBack) {
        // Stops the previous broadcast first, so its thread, which compares against the field,
        // ends at its next loop check.
        if (isconncting) {
            isconncting = false;
            configUdpBroadcast.stopConnection();
        }
        configUdpBroadcast = new ConfigUdpBroadcast(context,connectCallBack, true);
        isconncting = true;
        new Thread(findMoudleThread).start();
    }


    private Runnable findMoudleThread = new Runnable() {
        public void run() {
            ConfigUdpBroadcast broadcast = configUdpBroadcast;//广播被替换或置空后本线程结束
            // The loop ends after onDestroy clears the flag or after a newer deviceDiscovery call
            // replaces the field, with a delay of up to five seconds.
            while (isconncting && broadcast == configUdpBroadcast) {
                broadcast.sendFindCmd();
                Log.e("msg", "发送广播");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };



    public void onDestroy() {
        isconncting = false;
        mIsConncting = false;
        if (mSnifferSmartLinker != null) {
            mSnifferSmartLinker.stop();
            mSnifferSmartLinker.setOnSmartLinkListener(null);
            mSnifferSmartLinker = null;
        }
        if (configUdpBroadcast != null) {
            configUdpBroadcast.stopConnection();
            configUdpBroadcast = null;
        }
        lorvirexDMS =null;
        System.gc();
    }

}
