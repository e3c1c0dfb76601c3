/*
 * Sends a fixed find command as a UDP broadcast to the address and port held in Cons_Sdk. When
 * asked at construction, it also listens on the same socket in a background thread, splits each
 * reply on commas and passes three-part replies to the callback, which runs on that thread. The
 * loop ends only when a packet or error wakes it after stopReceive has cleared the flag, or when
 * stopConnection closes the socket.
 */
package com.lorvirex.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.lorvirex.sdk.config.Cons_Sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * 局域网设备发现：广播查找指令，设备应答 "IP,MAC,MODULE"
 */
public class ConfigUdpBroadcast {
    private static final String FIND_CMD = "HF-A11ASSISTHREAD";
    private DatagramSocket socket;
    private volatile boolean isReceive;
    private ConnectCallBack connectCallBack;

    /**
     * 局域网设备发现回调
     */
    public interface ConnectCallBack {
        void onDeviceFound(String ip, String mac, String module);
    }

    /**
     * If the socket cannot be created, the error is only logged and no receive thread is started.
     */
    public ConfigUdpBroadcast(Context context, ConnectCallBack connectCallBack, boolean isReceive) {
        this.connectCallBack = connectCallBack;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
            Log.e("ConfigUdpBroadcast", "创建UDP失败" + e.getMessage());
            return;
        }
        if (isReceive) {
            this.isReceive = true;
            new Thread(receiveThread).start();
        }
    }

    public void sendFindCmd() {
        try {
            byte[] cmd = FIND_CMD.getBytes();
            // Failures are logged, not thrown, so callers get no signal that a broadcast did not
            // go out.
            socket.send(new DatagramPacket(cmd, cmd.length,
                    InetAddress.getByName(Cons_Sdk.broadcastAddress), Cons_Sdk.broadcastPort));
        } catch (Exception e) {
            Log.e("ConfigUdpBroadcast", "发送失败" + e.getMessage());
        }
    }

    private Runnable receiveThread = new Runnable() {
        public void run() {
            // One buffer serves every packet, so a reply longer than 256 bytes is cut short. The
            // text is built before the next receive overwrites the buffer.
            byte[] buffer = new byte[256];
            while (isReceive) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break;
                }
                // A reply "a,b,c" gives three parts and reaches the callback. A reply with any
                // other count of parts is ignored.
                String[] answer = new String(packet.getData(), 0, packet.getLength()).split(",");
                // The flag is checked again, so a reply that arrives after stopReceive is dropped.
                if (isReceive && answer.length == 3) {
                    connectCallBack.onDeviceFound(answer[0], answer[1], answer[2]);
                }
            }
        }
    };

    public void stopReceive() {
        isReceive = false;
    }

    public void stopConnection() {
        stopReceive();
        // Closing makes the blocked receive throw, which ends the loop through its break.
        if (socket != null) socket.close();
    }
}
