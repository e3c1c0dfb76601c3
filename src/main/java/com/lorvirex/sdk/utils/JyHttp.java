/*
 * Keeps one OkHttpClient whose TLS trusts only the single certificate loaded from a named asset,
 * and hands the same socket factory to MQTT callers. The client is built lazily on first use and
 * rebuilt whenever a different asset name is passed. getMqtt issues a GET and sendCMD posts raw
 * bytes; both are asynchronous, and their callbacks run on the dispatcher's threads.
 */
package com.lorvirex.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 云端 HTTPS 请求与 MQTT 的 TLS，只信任 assets 中的云端证书
 */
public class JyHttp {
    private static JyHttp jyHttp;
    private OkHttpClient client;
    /**
     * Asset name the current client was built from; any other name causes a rebuild.
     */
    private String clientSslName;
    private SSLSocketFactory sslSocketFactory;

    public synchronized static JyHttp getInstance() {
        if (jyHttp == null) {
            jyHttp = new JyHttp();
        }
        return jyHttp;
    }

    /**
     * 获取MQTT服务器信息
     */
    public void getMqtt(Context context, String url, String sslName, Callback callback) {
        client(context, sslName).newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * 发送指令
     */
    public void sendCMD(Context context, String url, String sslName, byte[] body, String source,
                        Callback callback) {
        // The body is sent unchanged as application/octet-stream, with the caller's value in the
        // source header.
        Request request = new Request.Builder().url(url).header("source", source)
                .post(RequestBody.create(body, MediaType.get("application/octet-stream"))).build();
        client(context, sslName).newCall(request).enqueue(callback);
    }

    /**
     * MQTT 连接用的 TLS
     */
    public synchronized SSLSocketFactory getSslSocketFactory(Context context, String sslName) {
        // Called for its side effect: it makes sure sslSocketFactory has been built from this
        // asset before it is returned.
        client(context, sslName);
        return sslSocketFactory;
    }

    private synchronized OkHttpClient client(Context context, String sslName) {
        // Two calls with "cloud.cer" reuse one client, while a call with another name rebuilds
        // both the client and the factory. A null sslName throws NullPointerException here.
        if (client == null || !sslName.equals(clientSslName)) {
            try (InputStream in = context.getAssets().open(sslName)) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null gives an empty key store, so the one certificate added next is
                // the only trust anchor.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("cloud", CertificateFactory.getInstance("X.509").generateCertificate(in));
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                // The default factory yields one X509 trust manager for this key store, taken from
                // index 0.
                X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                sslSocketFactory = sslContext.getSocketFactory();
                // 回调线程用完即结束、不复用：JoyounglinkServers 在回调线程上 Looper.prepare()，销毁时 quit
                Dispatcher dispatcher = new Dispatcher(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>()));
                // Core size 0, a SynchronousQueue and zero keep-alive give each call a new thread
                // that exits once its callback returns.
                client = new OkHttpClient.Builder().dispatcher(dispatcher)
                        .sslSocketFactory(sslSocketFactory, trustManager).build();
                // The name is recorded only after every step succeeded, so a failed load leaves
                // the previous client and name in place.
                clientSslName = sslName;
            } catch (IOException | GeneralSecurityException e) {
                // Checked failures surface as an unchecked IllegalStateException that names the
                // asset.
                throw new IllegalStateException("证书加载失败：" + sslName, e);
            }
        }
        return client;
    }
}
