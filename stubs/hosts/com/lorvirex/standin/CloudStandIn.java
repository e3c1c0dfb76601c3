// Stand-in for the cloud (a server that commands other machines), for tests and the example only: HTTPS on
// 127.0.0.1 with the key whose certificate the SDK ships (src/main/assets/cloud.cer). It logs a phone and
// password in (the login data an app hands to init), answers getPush with its broker, encrypted with the
// session's data key, and controlDev with the command it decrypted. Unknown session or wrong sign: code != 0.
package com.lorvirex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.xxtea.XXTEA;

public class CloudStandIn {
    private static final char[] STORE_PASS = "lorvirex".toCharArray();
    private final HttpsServer server;
    private final Map<String, String> sessionKeys = new ConcurrentHashMap<>();
    private final JSONObject broker;

    public CloudStandIn(int brokerPort, String brokerUser, String brokerPass) throws Exception {
        broker = new JSONObject().put("addr", "127.0.0.1").put("port", String.valueOf(brokerPort))
                .put("user", brokerUser).put("pass", brokerPass);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/hosts/cloud.p12")) {
            keyStore.load(in, STORE_PASS);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cms/v1/app/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The login answer for this phone and password, as the app receives it and hands it to init. */
    public String login(String phone, String passwd) {
        String sessionId = UUID.randomUUID().toString();
        String sessionKey = DigestUtils.md5Hex(UUID.randomUUID().toString());
        sessionKeys.put(sessionId, sessionKey);
        byte[] loginKey = DigestUtils.md5Hex(phone + passwd).substring(0, 16).getBytes(StandardCharsets.UTF_8);
        String token = Hex.encodeHexString(XXTEA.encrypt(sessionKey.getBytes(StandardCharsets.UTF_8), loginKey));
        return "{\"code\":0,\"data\":{\"accessToken\":\"" + token + "\",\"sessionId\":\"" + sessionId + "\"}}";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            answer = "{\"code\":500,\"msg\":\"" + e + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        String sessionKey = sessionKeys.get(query.get("sessionId"));
        if (sessionKey == null) {
            return "{\"code\":401,\"msg\":\"unknown session\"}";
        }
        StringBuilder dataKey = new StringBuilder();
        for (int i = 0; i < sessionKey.length(); i += 2) {
            dataKey.append(sessionKey.charAt(i));
        }
        byte[] key = dataKey.toString().getBytes(StandardCharsets.UTF_8);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String plain = body.length == 0 ? "" : new String(XXTEA.decrypt(body, key), StandardCharsets.UTF_8);
        if (!DigestUtils.md5Hex(plain + sessionKey).equals(query.get("sign"))) {
            return "{\"code\":403,\"msg\":\"wrong sign\"}";
        }
        if (exchange.getRequestURI().getPath().endsWith("/getPush")) {
            String push = new JSONObject().put("code", 0).put("data", broker).toString();
            return new JSONObject().put("code", 0)
                    .put("data", Hex.encodeHexString(XXTEA.encrypt(push.getBytes(StandardCharsets.UTF_8), key))).toString();
        }
        return new JSONObject().put("code", 0).put("data", new JSONObject(plain))
                .put("source", exchange.getRequestHeaders().getFirst("source")).toString();
    }
}
