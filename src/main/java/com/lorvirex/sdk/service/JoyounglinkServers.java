/*
 * Android bound service that keeps a TLS MQTT connection to a push server and forwards decrypted
 * messages to the app. On creation it fetches encrypted broker settings over HTTP, decrypts them
 * into Cons_Sdk.device, builds a new MqttClient and connects on a worker pool; outcomes go to
 * mHandler, which reports through CallBack and starts a 30-second liveness check once. Failures in
 * fetching or building route to RESTART_CONNECT on mQttHandler, a looper thread that sleeps with a
 * growing delay before fetching again. Callers get the instance through MyBind, set the three
 * callbacks, then call subscription with a device type and id.
 */
package com.lorvirex.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvirex.sdk.config.Cons_Sdk;
import com.lorvirex.sdk.info.BaseRequesRes;
import com.lorvirex.sdk.info.Device;
import com.lorvirex.sdk.interface_sdk.CallBack;
import com.lorvirex.sdk.interface_sdk.ChangeDevCallBack;
import com.lorvirex.sdk.interface_sdk.CommandCallBack;
import com.lorvirex.sdk.utils.JyHttp;
import com.lorvirex.sdk.utils.URLGenerateUtil;
import com.lorvirex.sdk.utils.encryptdecryptutil.XXTea;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT服务器连接端
 */

public class JoyounglinkServers extends Service {
    /**
     * Rebuilt, after the old one is disconnected and closed, each time init runs; null until the
     * first successful build.
     */
    private MqttClient client;
    /**
     * Runs only the periodic liveness check scheduled by startReconnection.
     */
    private ScheduledExecutorService scheduledExecutorService;//使用线程池
    private MqttConnectOptions options;
    private String devInfoTopic;//订阅的主题
    private String ctrlRespTopic; //要订阅的主题
    private String host; //mqtt服务器地址
    private String userName;
    private String passWord;
    private String port;//端口
    private static  final String TAG = JoyounglinkServers.class.getName();
    /**
     * Runs connect attempts; its shutdown state also serves as the "service destroyed" flag
     * checked by the HTTP callbacks, mHandler and connect.
     */
    private ExecutorService executorService;

    /**
     * RESTART_CONNECT means different things per handler: on mHandler it reports a failed connect,
     * on mQttHandler it triggers the delayed refetch. MQTTDATA builds the client, and
     * RESTART_CONNECT_MQTTDATA refetches with no delay.
     */
    private static final  int CONNECT=2;
    private static final  int RESTART_CONNECT=3;
    private static final  int MQTTDATA=5;
    private static final  int RESTART_CONNECT_MQTTDATA=10;
    /**
     * Static, so the backoff is shared across instances; after each delayed retry it doubles up to
     * 300, giving sleeps of 10, 20, 40, 80, 160, then 300 seconds, and it resets to 10 on a
     * successful connect.
     */
    private static int CONNECTTIME = 10;//重试连接时间

    /**
     * Makes startReconnection run only once per instance, whichever outcome arrives first.
     */
    private boolean isRConnect=true;

    private CommandCallBack mCommandCallBack;
    private CallBack callBack;
    private ChangeDevCallBack changeDevCallBack;

    /**
     * Callbacks are stored and later called without null checks, so each must be set before the
     * events that use it.
     */
    public void setOnMqttCallback(CommandCallBack commandCallBack){
        this.mCommandCallBack=commandCallBack;
    }

    public void setCallback(CallBack callback){
        this.callBack=callback;
    }

    public void setChangeDevCallBack(ChangeDevCallBack changeDevCallBack){
        this.changeDevCallBack=changeDevCallBack;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new MyBind, but all of them hand out this same service instance.
        return new MyBind();
    }

    public class MyBind extends Binder {
        public JoyounglinkServers getServers(){
            return JoyounglinkServers.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("msg","onCreate");
        // A clientId of "1" is replaced with a random UUID; every MqttClient in the process then
        // reuses that id, so with clean session off the broker keeps one session for it.
        if(Cons_Sdk.clientId.equals("1")){
            Cons_Sdk.clientId = UUID.randomUUID().toString();
        }
        executorService= Executors.newScheduledThreadPool(1000);//初始化线程池
        scheduledExecutorService = Executors.newScheduledThreadPool(1000);
        initMqtt();
    }

    /**
     * 订阅主题
     * @param devId
     */
    public void subscription(String dev_type,String devId){
        Log.e("订阅：",dev_type+"----"+devId);
        try {
            // Example: type A and id 7 give /jy/app/A/ctrlResp/7 and /jy/app/A/devInfo/7, both
            // subscribed at QoS 0 and stored for unSubscription and onDestroy.
            ctrlRespTopic= "/jy/app/"+dev_type+"/ctrlResp/"+devId;//订阅的主题
            devInfoTopic="/jy/app/"+dev_type+"/devInfo/"+devId;//订阅的主题
            // With no client yet, the error is reported and an immediate refetch of broker
            // settings is queued; a subscribe that throws reports onError without any retry.
            if(client!=null){
                client.subscribe(new String[]{ctrlRespTopic, devInfoTopic},new int[]{0,0});
                Log.e("订阅主题",ctrlRespTopic);
                Log.e("订阅主题",devInfoTopic);
                changeDevCallBack.onSuccess();
            }else {
                changeDevCallBack.onError();
                mHandler.sendEmptyMessage(RESTART_CONNECT_MQTTDATA);
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e("msg","订阅失败");
            changeDevCallBack.onError();
        }
    }

    public void unSubscription(){
        try {
            // Removes only the last pair of topics stored by subscription; with no client or no
            // subscription it queues a refetch instead.
            if(client!=null && ctrlRespTopic!=null && devInfoTopic!=null){
                client.unsubscribe(new String[]{ctrlRespTopic, devInfoTopic});
                Log.e("解除订阅主题",ctrlRespTopic);
                Log.e("解除订阅主题",devInfoTopic);
            }else {
                mHandler.sendEmptyMessage(RESTART_CONNECT_MQTTDATA);
            }
        } catch (MqttException e) {
            Log.e("解除订阅主题失败",e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Starts the fetch, decrypt and connect chain; getMQTT returns at once and the rest continues
     * in the HTTP callback.
     */
    private void initMqtt() {
        try {
            getMQTT();
            Log.e(TAG,"initMqtt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the looper prepared by the first thread that needs it; that thread stays in
     * Looper.loop until onDestroy quits it.
     */
    private class MyMQTTHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESTART_CONNECT :
                    try {
                        // The sleep blocks this looper, so queued MQTTDATA or RESTART_CONNECT
                        // messages wait behind it; after waking it restarts from the HTTP fetch.
                        Thread.sleep(CONNECTTIME*1000);
                            CONNECTTIME = Math.min(CONNECTTIME+CONNECTTIME, 300);//最长 5 分钟
                            initMqtt();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case MQTTDATA:
                    init();
                    break;
                default:
                    break;
            }
        }
    }

    //获取mqtt连接地址一系列信息  失败则重连接
    private void getMQTT(){
       // Success needs code 0 on the outer response, hex data that decrypts with Cons_Sdk.dataKey,
       // and code 0 on the inner Device response; each checked failure below ends in
       // createHandler's delayed retry.
       String url= URLGenerateUtil.urlGenerateCMS("/cms/v1/app/getPush",null);
        JyHttp.getInstance().getMqtt(this,url,Cons_Sdk.sslName, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (executorService.isShutdown()) return;//服务已销毁
                Log.e("mqtt地址","获取失败");
                createHandler();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (executorService.isShutdown()) return;//服务已销毁
                Log.e("mqtt", "onResponse: " + response.message());
                Gson gson = new Gson();
                try {
                    String string = response.body().string();
                    if (string != null && !string.equals("")) {
                        BaseRequesRes<String> base = gson.fromJson(string, new TypeToken<BaseRequesRes<String>>() {
                        }.getType());

                        if (base != null && base.getCode() == 0 && base.getData() != null) {
                            // The outer data is hex text that is decoded to bytes, decrypted, and
                            // parsed as a second JSON envelope carrying the Device.
                            String decrypt = new String(XXTea.decrypt(Hex.decodeHex(base.getData().toCharArray()), Cons_Sdk.dataKey.getBytes()));
                            BaseRequesRes<Device> basedata = gson.fromJson(decrypt, new TypeToken<BaseRequesRes<Device>>() {}.getType());
                            if (basedata.getCode()==0) {
                                Cons_Sdk.device = basedata.getData();
                                // The first use creates mQttHandler on this callback thread and
                                // blocks it in Looper.loop; later results only post MQTTDATA to
                                // that existing looper.
                                if(mQttHandler==null) {
                                    Looper.prepare();//解决 Handler 在子线程
                                    mQttHandler = new MyMQTTHandler();
                                    mQttHandler.sendEmptyMessage(MQTTDATA);
                                    Looper.loop();
                                }else {
                                    mQttHandler.sendEmptyMessage(MQTTDATA);
                                }
                            } else {
                                createHandler();
                            }
                        } else {
                            Log.e("mqtt地址", "获取失败" + string);
                            createHandler();
                        }
                    } else {
                        Log.e("mqtt地址", "获取失败" + string);
                        createHandler();
                    }
                } catch (IOException e) {
                    Log.e("mqtt地址", "获取失败IOException");
                    createHandler();
                } catch (DecoderException e) {
                    Log.e("mqtt地址", "获取失败DecoderException");
                    createHandler();
                }
            }
        });
    }

    private MyMQTTHandler mQttHandler;
    /**
     * Posts an immediate RESTART_CONNECT to mQttHandler, creating it and entering its loop the
     * first time; the actual delay comes from that handler's sleep.
     */
    private void createHandler() {
        if(mQttHandler==null) {
            Looper.prepare();//解决 Handler 在子线程
            mQttHandler = new MyMQTTHandler();
            mQttHandler.sendEmptyMessage(RESTART_CONNECT);
            Looper.loop();
        }else {
            mQttHandler.sendEmptyMessage(RESTART_CONNECT);
        }
    }

    /**
     * All four settings from Cons_Sdk.device must be non-empty; otherwise it falls back to the
     * delayed retry on mQttHandler.
     */
    private void init(){
        Log.e(TAG,"init");
        userName= Cons_Sdk.device.getUser();//连接mqtt服务器的账号
        passWord=Cons_Sdk.device.getPass();//密码
        host="ssl://"+ Cons_Sdk.device.getAddr();
        port= Cons_Sdk.device.getPort();
        if(!TextUtils.isEmpty(userName) && !userName.equals("") && !TextUtils.isEmpty(passWord) && !passWord.equals("") &&
                !TextUtils.isEmpty(host) && !host.equals("") && !TextUtils.isEmpty(port) && !port.equals("")){
            host=host+":"+port;
            try {
                // Every client shares one clientId, so the previous client is released before the
                // new one connects.
                if (client != null) {//释放旧的连接
                    if (client.isConnected()) client.disconnect();
                    client.close();
                }
                // MemoryPersistence keeps in-flight message state in memory only.
                client = new MqttClient(host, Cons_Sdk.clientId, new MemoryPersistence());
            }catch (MqttException e){
                // A failure to build the client refetches the settings through mHandler with no
                // backoff delay.
                mHandler.sendEmptyMessage(RESTART_CONNECT_MQTTDATA);
                return;
            }
            setMqttConnectOptions();
            connect();
        }else {
            if(mQttHandler==null) {
                Looper.prepare();//解决 Handler 在子线程
                mQttHandler = new MyMQTTHandler();
                mQttHandler.sendEmptyMessage(RESTART_CONNECT);
                Looper.loop();
            }else {
                mQttHandler.sendEmptyMessage(RESTART_CONNECT);
            }
        }
    }
    /**
     * Clean session off asks the broker to keep subscriptions and queued messages for this
     * clientId across reconnects; the socket factory comes from JyHttp using Cons_Sdk.sslName.
     */
    private void setMqttConnectOptions() {
        options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setUserName(userName);
        options.setPassword(passWord.toCharArray());
        options.setSocketFactory(JyHttp.getInstance().getSslSocketFactory(this, Cons_Sdk.sslName));//TLS，只信任云端证书
        // Paho takes both the timeout and the keep-alive in seconds.
        options.setConnectionTimeout(10);// 设置连接超时
        options.setKeepAliveInterval(20);//设置心跳 心跳包发送一次的时间间隔 ，机器之间多长时间没联系就算掉线
    }

    //订阅通道推送指令过来
    private MqttCallback callback =new MqttCallback() {
        // Paho calls these on its own thread; mCommandCallBack must already be set, because each
        // method calls it directly.
        @Override
        public void connectionLost(Throwable cause) {
            // No reconnect starts here; the 30-second check notices the lost link and calls
            // connect.
            mCommandCallBack.connectionLost(cause.getMessage());
        }

        @Override
        public void messageArrived(String topic, MqttMessage messages) {
            // Payloads are XXTea-decrypted with Cons_Sdk.decryptKey; with no key set, messages are
            // dropped silently, and any decryption or callback error is only logged.
            String decryptKey=Cons_Sdk.decryptKey;
            try {
                if(decryptKey!=null && !decryptKey.equals("")) {

                    String message = new String(XXTea.decrypt(messages.getPayload(), decryptKey.getBytes()));
                    Log.e("topic",topic+"");
                    Log.e("message",message+"");
                    mCommandCallBack.messageArrived(topic,message);
                }
            }catch (Throwable e){
                Log.e("error is Log", e.getMessage()+"");
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.e("msg","publish");
            mCommandCallBack.deliveryComplete(token.getResponse().toString());
        }
    };

    //主线程
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A failed connect reports onError but schedules no retry here; the periodic check
            // started on the first outcome retries later.
            if (executorService.isShutdown()) return;//服务已销毁
            switch (msg.what) {
                case CONNECT:
                    CONNECTTIME = 10;//连接成功，重置重试时间
                    callBack.onSuccess();
                    if(isRConnect){
                        startReconnection();
                        isRConnect=false;
                    }
                    break;
                case RESTART_CONNECT:
                    if(isRConnect){
                        startReconnection();
                        isRConnect=false;
                    }
                    callBack.onError();
                    break;
                case RESTART_CONNECT_MQTTDATA:
                    initMqtt();
                    break;
                default:
                    break;
            }
        }
    };
    //连接MQTT服务器
    private void connect() {
        // Attempts run on executorService, off the thread that calls connect.
        Log.e(TAG,"connect");
        if (executorService.isShutdown()) return;//服务已销毁
        executorService.execute(runnable);
    }

    //连接MQTT服务器配置
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            try {
                if (client != null) {
                    // connect blocks for up to the 10-second timeout; the MqttCallback is attached
                    // only after the client reports connected.
                    client.connect(options);
                    if (client.isConnected()) {
                        client.setCallback(callback);
                        mHandler.sendEmptyMessage(CONNECT);
                    } else {
                        // If connect returns without an exception but the client is not connected,
                        // another attempt is queued at once.
                        connect();
                    }
                } else {
                    mHandler.sendEmptyMessage(RESTART_CONNECT_MQTTDATA);
                }
            }catch (MqttException e){
                e.printStackTrace();
                mHandler.sendEmptyMessage(RESTART_CONNECT);
            }
        }
    };

    //每隔 30 秒检查mqtt是否在线，如果不在线，就重连
    private void startReconnection() {
        // First runs after 1 s, then every 30 s until onDestroy shuts the executor down. A
        // connected client is only logged, a missing one triggers a full refetch, and a
        // disconnected one gets a plain connect with the same options.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(client!=null && client.isConnected()){
                    if (client != null) {
                        Log.e("msg","mqtt连接成功");
                    }
                }else {
                    if(client==null){
                        mHandler.sendEmptyMessage(RESTART_CONNECT_MQTTDATA);
                    }else {
                        connect();
                    }
                }

            }
        }, 1000, 30 * 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The executors are shut down first so pending HTTP callbacks, mHandler and connect
            // see isShutdown and stop the retry chain.
            if (scheduledExecutorService != null)
                scheduledExecutorService.shutdown();
            if(executorService!=null)
                executorService.shutdown();
            if(ctrlRespTopic!=null && devInfoTopic!=null)
                unSubscription();
            if(mHandler!=null && runnable!=null){
               mHandler.removeCallbacksAndMessages(null);
            }
            if(mQttHandler!=null) {
                mQttHandler.removeCallbacksAndMessages(null);
                // Quitting lets the thread blocked in Looper.loop, inside createHandler, getMQTT
                // or init, return.
                mQttHandler.getLooper().quit();//结束回调线程上的 Looper.loop()
            }
            if (null != client && client.isConnected())
                client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
