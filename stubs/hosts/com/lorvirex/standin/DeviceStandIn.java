// Stand-in for a device, for tests and the example only: it publishes its messages to the broker, XXTEA with
// its device key, and on the LAN answers the find command ("HF-A11ASSISTHREAD" -> "IP,MAC,MODULE") and the
// SmartLink sender ("ssid\npassword" -> "MAC,IP") with its own MAC and IP.
package com.lorvirex.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.xxtea.XXTEA;

public class DeviceStandIn {
    public final String mac;
    public final String ip;
    public final AtomicInteger findCommands = new AtomicInteger();
    /** What the SmartLink sender gave it: "ssid\npassword". */
    public volatile String wifi;
    private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();

    public DeviceStandIn(String mac, String ip) {
        this.mac = mac;
        this.ip = ip;
    }

    public void publish(String brokerUri, String user, String pass, String topic, String deviceKey, String message)
            throws MqttException {
        MqttClient client = new MqttClient(brokerUri, "device-" + mac, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(pass.toCharArray());
        client.connect(options);
        client.publish(topic, XXTEA.encrypt(message.getBytes(StandardCharsets.UTF_8),
                deviceKey.getBytes(StandardCharsets.UTF_8)), 0, false);
        client.disconnect();
        client.close();
    }

    /** Find commands on findPort of every address (devices share it); the SmartLink sender on 127.0.0.1:linkPort. */
    public void answerLan(int findPort, int linkPort) throws IOException {
        DatagramSocket find = new DatagramSocket(null);
        find.setReuseAddress(true);
        find.bind(new InetSocketAddress(findPort));
        answer(find, "HF-A11ASSISTHREAD", ip + "," + mac + ",HF-LPB100");
        if (linkPort > 0) {
            answer(new DatagramSocket(linkPort, InetAddress.getLoopbackAddress()), null, mac + "," + ip);
        }
    }

    private void answer(final DatagramSocket socket, final String expected, String reply) {
        sockets.add(socket);
        final byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
        new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (expected == null) {
                        wifi = text;
                    } else if (text.equals(expected)) {
                        findCommands.incrementAndGet();
                    } else {
                        continue;
                    }
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException closed) {
                // closed
            }
        }).start();
    }

    public void close() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }
}
