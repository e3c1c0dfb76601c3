// Stand-in for the Wi-Fi module maker's SmartLink library (not served by any registry): sends the Wi-Fi
// name and password ("ssid\npassword") by UDP to targetHost:targetPort over and over until a device
// answers "MAC,IP" or the timeout runs out.
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.OnSmartLinkListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class MulticastSmartLinker {
    public static String targetHost = "255.255.255.255";
    public static int targetPort = 49999;
    private static MulticastSmartLinker instance;
    private volatile OnSmartLinkListener listener;
    private volatile int timeoutPeriod = 60000;
    private volatile DatagramSocket socket;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    public void setTimeoutPeriod(int timeoutPeriod) {
        this.timeoutPeriod = timeoutPeriod;
    }

    public void start(Context context, String password, String... ssids) throws IOException {
        stop();
        final DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.setSoTimeout(300);
        this.socket = socket;
        final byte[] config = (ssids[0] + "\n" + password).getBytes("UTF-8");
        final InetAddress target = InetAddress.getByName(targetHost);
        final long started = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[128];
                while (MulticastSmartLinker.this.socket == socket) {
                    if (System.currentTimeMillis() - started > timeoutPeriod) {
                        finish(socket, null);
                        return;
                    }
                    try {
                        socket.send(new DatagramPacket(config, config.length, target, targetPort));
                        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                        socket.receive(answer);
                        finish(socket, new String(answer.getData(), 0, answer.getLength()).split(","));
                        return;
                    } catch (SocketTimeoutException e) {
                        // 继续发送
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    private synchronized void finish(DatagramSocket socket, String[] answer) {
        OnSmartLinkListener listener = this.listener;
        if (this.socket != socket) return;
        stop();
        if (listener == null) return;
        if (answer == null) {
            listener.onTimeOut();
        } else {
            listener.onLinked(answer[0], answer.length > 1 ? answer[1] : "");
            listener.onCompleted();
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
