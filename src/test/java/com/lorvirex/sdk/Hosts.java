/*
 * Supplies what the tests and example need outside the SDK: an in-process MQTT broker with
 * password login, free local ports, a service whose binder is handed to bindService, and a wait
 * loop that drives the Robolectric main looper. Callers start the broker, bind the service, call
 * init, create the service, and then poll with await until callbacks arrive.
 */
package com.lorvirex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.lorvirex.sdk.service.JoyounglinkServers;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * 测试与示例共用：真实的 MQTT broker（moquette），以及 Android 系统创建、绑定服务的那一部分
 */
public final class Hosts {
    public static final String BROKER_USER = "jy-app";
    public static final String BROKER_PASS = "broker-secret";

    public static Server startBroker() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(freePort()));
        // Anonymous clients are refused, so every connection must pass the authenticator given to
        // startServer.
        config.setProperty("allow_anonymous", "false");
        config.setProperty("netty.epoll", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("websocket_port", "disabled");
        // App 经 TLS 连接（云端证书 cloud.cer 的密钥），设备用明文端口
        config.setProperty("ssl_port", String.valueOf(freePort()));
        config.setProperty("jks_path", "stubs/hosts/cloud.p12");
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", "lorvirex");
        config.setProperty("key_manager_password", "lorvirex");
        config.setProperty("data_path", "target/moquette");
        Server broker = new Server();
        // Only BROKER_USER with exactly the BROKER_PASS bytes is accepted; any other user or
        // password fails the connect.
        broker.startServer(new MemoryConfig(config), null, null, (clientId, user, password) ->
                BROKER_USER.equals(user) && Arrays.equals(BROKER_PASS.getBytes(), password), null);
        return broker;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a port. The socket is closed before returning, so only the
        // number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** bindService 时交出 JoyounglinkServers 的真实 binder；create() 由调用方在 init 之后执行 */
    public static ServiceController<JoyounglinkServers> bindableService(Application app) {
        ServiceController<JoyounglinkServers> service = Robolectric.buildService(JoyounglinkServers.class);
        // From here on, a bindService call for JoyounglinkServers from the app receives the
        // service's own binder, although the service has not been created yet.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JoyounglinkServers.class), service.get().onBind(null));
        return service;
    }

    /** 主线程 Handler 的消息只在 idle 时送达 */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so a condition that is already true returns
        // true even with millis 0. A wait of 5000 allows roughly 250 rounds of idling plus a 20 ms
        // sleep.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Runs queued main-thread messages, which is how Handler-posted callbacks reach
            // Events.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
