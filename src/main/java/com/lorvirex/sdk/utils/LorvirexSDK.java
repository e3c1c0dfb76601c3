/*
 * Single entry point that turns a login response into session keys, binds the MQTT service, relays
 * its messages and sends encrypted device commands over HTTP. init decrypts the access token with
 * a key derived from the phone number and password, stores the session and data keys in Cons_Sdk,
 * and then binds JoyounglinkServers. Once bound, the service is given this class's wrapper
 * callbacks rather than the caller's. Incoming messages can have their hex command data translated
 * before they are forwarded. sendCMD encrypts a JSON body with XXTea and posts it through JyHttp.
 * changeDev moves the subscription to another device and defers it until the binding completes
 * when needed.
 */
package com.lorvirex.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvirex.sdk.config.Cons_Sdk;
import com.lorvirex.sdk.info.BaseRequesRes;
import com.lorvirex.sdk.info.UserConfirmData;
import com.lorvirex.sdk.interface_sdk.CallBack;
import com.lorvirex.sdk.interface_sdk.ChangeDevCallBack;
import com.lorvirex.sdk.interface_sdk.CommandCallBack;
import com.lorvirex.sdk.interface_sdk.LorvirexLinkCallBack;
import com.lorvirex.sdk.interface_sdk.SendCmdCallback;
import com.lorvirex.sdk.resolve.ResolveCommand;
import com.lorvirex.sdk.service.JoyounglinkServers;
import com.lorvirex.sdk.utils.encryptdecryptutil.Encrypt;
import com.lorvirex.sdk.utils.encryptdecryptutil.XXTea;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.DocumentException;
import org.json.JSONException;
import org.json.JSONObject;

public final class LorvirexSDK {
    public static final String TAG = LorvirexSDK.class.getSimpleName();
    /**
     * Set when a subscription is requested before the service is bound, so onServiceConnected can
     * replay it using devTypeId and devID.
     */
    private boolean isSubscription = false;//是否需要订阅
    private static LorvirexSDK lorvirexSDK = null;
    private Context mContext;

    private String devID;
    private String source;
    private CommandCallBack mCommandCallBack;
    private LorvirexLinkCallBack lorvirexLinkCallBack;

    private LorvirexSDK() {

    }

    public synchronized static LorvirexSDK getInstance() {
        if (lorvirexSDK == null) {
            lorvirexSDK = new LorvirexSDK();
        }
        return lorvirexSDK;
    }

    /**
     * 参数
     *
     * @param context
     * @param logindata            登录信息，给sdk拿解密秘钥，改用sdk内部解密
     * @param phonenumber          手机号
     * @param passwd               密码
     * @param source               接口上携带参数
     * @param mCommandCallBack     接收mqtt消息
     * @param lorvirexLinkCallBack
     */

    public void init(Context context, String logindata, String phonenumber, String passwd, String source,
                     CommandCallBack mCommandCallBack,
                     LorvirexLinkCallBack lorvirexLinkCallBack) {
        // Any null argument aborts before keys or state are touched.
        if (context == null || logindata == null || phonenumber == null || passwd == null ||
                source == null || mCommandCallBack == null || lorvirexLinkCallBack == null) {
            throw new NullPointerException("参数为空");
        }
        String xxteaKey = Encrypt.MD5(phonenumber + passwd).substring(0, 16);
        initKey(logindata, xxteaKey);


        // This variant also publishes source to Cons_Sdk, while the XML variant keeps it only in
        // this instance.
        Cons_Sdk.source = source;
        this.source = source;
        this.lorvirexLinkCallBack = lorvirexLinkCallBack;
        connectMqtt(context, mCommandCallBack);
    }

    /**
     * @param logindata
     * @param xxteaKey  解密key
     */
    private void initKey(String logindata, String xxteaKey) {
        Gson gson = new Gson();
        BaseRequesRes<UserConfirmData> baseRequesRes =
                gson.fromJson(logindata, new TypeToken<BaseRequesRes<UserConfirmData>>() {
                }.getType());
        // A null parse or a non-zero code raises nothing and leaves the Cons_Sdk keys as they
        // were, and init still goes on to bind the service.
        if (null != baseRequesRes && baseRequesRes.getCode() == 0) {
            try {
                // The access token arrives as hex text; it is decoded to bytes and XXTea-decrypted
                // with the derived key, and the result becomes the session key.
                byte[] bytes = Hex.decodeHex(baseRequesRes.getData().getAccessToken().toCharArray());
                String s = new String(XXTea.decrypt(bytes, xxteaKey.getBytes()));
                Cons_Sdk.sessionkey = s;
                Cons_Sdk.sessionId = baseRequesRes.getData().getSessionId();
                // 数据密钥取会话密钥的偶数位字符
                String dataKey = "";
                // For example, a session key "a1b2c3" keeps indices 0, 2 and 4 and yields the data
                // key "abc".
                for (int i = 0; i < s.length(); i++) {
                    if (i % 2 == 0) {
                        dataKey += s.substring(i, i + 1);
                    }
                }
                Cons_Sdk.dataKey = dataKey;
            } catch (Exception e) {
                // A decode or decrypt failure reaches init's caller as IllegalArgumentException
                // with the cause attached, before the service is bound.
                throw new IllegalArgumentException("登录信息解密失败", e);
            }
        }
    }


    /**
     * LorvirexSDK入口
     *
     * @param context
     * @param logindata            登录信息，给sdk拿解密秘钥，改用sdk内部解密
     * @param phonenumber          手机号
     * @param passwd               密码
     * @param source               接口上携带参数
     * @param isResolve            指令是否需要sdk内部做翻译
     * @param configXmlName        使用sdk内部解密解析方式必须传递配置的xml文件名
     * @param mCommandCallBack     接收mqtt消息
     * @param lorvirexLinkCallBack
     */

    public void init(Context context, String logindata, String phonenumber,
                     String passwd, String source, boolean isResolve,
                     String configXmlName,
                     CommandCallBack mCommandCallBack,
                     LorvirexLinkCallBack lorvirexLinkCallBack) {//isResolve true sdk内部解析 flase 外部解析
        if (context == null || logindata == null || phonenumber == null || passwd == null ||
                source == null || configXmlName == null ||
                mCommandCallBack == null || lorvirexLinkCallBack == null) {
            throw new NullPointerException("参数为空");
        }
        String xxteaKey = Encrypt.MD5(phonenumber + passwd).substring(0, 16);
        initKey(logindata, xxteaKey);
        this.source = source;
        this.lorvirexLinkCallBack = lorvirexLinkCallBack;
        if (configXmlName == null) {
            Cons_Sdk.isResolve = false;
        } else {
            // With isResolve true, commandCallBack translates incoming command data through
            // ResolveCommand, using the named XML configuration.
            Cons_Sdk.isResolve = isResolve;
            Cons_Sdk.configXmlName = configXmlName;
        }
        connectMqtt(context, mCommandCallBack);

    }

    private void connectMqtt(Context context, CommandCallBack mCommandCallBack) {
        // Stores the callback and context that the reconnect path in callBack reuses, and then
        // binds the service.
        this.mCommandCallBack = mCommandCallBack;
        mContext = context;
        start_service();
    }


    /**
     * Connection-status callback given to the service. Success is passed straight through. An
     * error is reported and then triggers another bind with the stored context and callback.
     */
    private CallBack callBack = new CallBack() {
        @Override
        public void onSuccess() {
            lorvirexLinkCallBack.onSuccess();

        }

        @Override
        public void onError() {
            lorvirexLinkCallBack.onError();
            if (mContext != null && mCommandCallBack != null &&
                    callBack != null) {
                connectMqtt(mContext, mCommandCallBack);
            }
        }
    };

    /**
     * 发送指令
     *
     * @param cmd      需要发送的指令
     * @param devId    设备ID
     * @param isNew    是否是智智设备
     */
    public void sendCMD(String cmd, String devId, boolean isNew,
                        SendCmdCallback sendCmdCallback) throws Exception {
        // A null command or device ID returns silently, without ever invoking sendCmdCallback.
        if (cmd == null || devId == null) {
            return;
        }
        if (isNew) {
            newSendCMD(cmd, devId, sendCmdCallback);
        } else {
            // Legacy devices get an extra isNew field of "0" in the request body.
            oldSendCMD(cmd, "0", devId, sendCmdCallback);
        }
    }

    /**
     * 发送指令
     *
     * @param cmd      需要发送的指令
     * @param devId    设备ID
     */
    public void sendCMD(String cmd, String devId,
                        SendCmdCallback sendCmdCallback) throws Exception {
        if (cmd == null || devId == null) {
            return;
        }
        newSendCMD(cmd, devId, sendCmdCallback);
    }

    private void newSendCMD(String cmd, String devId,
                            SendCmdCallback sendCmdCallback) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("devId", devId);
        Log.e("设备ID", devId);
        jsonObject.put("cmd", cmd);
        // The URL is built from the path and the plaintext JSON. The body sent is that same JSON
        // encrypted with XXTea under the data key from initKey, so a successful init must come
        // first.
        String urlGenerateCMS = URLGenerateUtil.urlGenerateCMS("/cms/v1/app/controlDev",
                jsonObject.toString());
        byte[] encrypt = XXTea.encrypt(jsonObject.toString().getBytes(), Cons_Sdk.dataKey.getBytes("utf-8"));
        Log.e("发送指令mContext是否为空", mContext + "");
        Log.e("发送指令", cmd);

        JyHttp.getInstance().
                sendCMD(mContext, urlGenerateCMS, Cons_Sdk.sslName, encrypt, source, okhttpcallback(sendCmdCallback));
    }

    /**
     * Adapts OkHttp's callback to SendCmdCallback; on success the response body is passed on as
     * text.
     */
    private Callback okhttpcallback(final SendCmdCallback sendCmdCallback) {
        return new Callback() {
            public void onFailure(Call call, IOException e) {
                try {
                    // On failure the call is cloned and run once more synchronously, only to get a
                    // status message for the report. The original exception is passed either way,
                    // and if the retry also fails, the message is "error".
                    Response execute = call.clone().execute();
                    sendCmdCallback.onFailure(execute.message(), e);
                } catch (IOException error) {
                    error.printStackTrace();
                    sendCmdCallback.onFailure("error", e);
                }

            }

            public void onResponse(Call call, final Response response) throws IOException {
                sendCmdCallback.onResponse(response.body().string());
            }
        };
    }

    private void oldSendCMD(String cmd, String isNew, String devId,
                            SendCmdCallback sendCmdCallback) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("devId", devId);
        Log.e("设备ID", devId);
        jsonObject.put("isNew", isNew);
        jsonObject.put("cmd", cmd);
        String urlGenerateCMS = URLGenerateUtil.urlGenerateCMS("/cms/v1/app/controlDev",
                jsonObject.toString());
        byte[] encrypt = XXTea.encrypt(jsonObject.toString().getBytes(), Cons_Sdk.dataKey.getBytes("utf-8"));
        Log.e("发送指令mContext是否为空", mContext + "");
        Log.e("发送指令", cmd);
        JyHttp.getInstance().
                sendCMD(mContext, urlGenerateCMS, Cons_Sdk.sslName, encrypt, source, okhttpcallback(sendCmdCallback));
    }


    private JoyounglinkServers servers;

    private void start_service() {
        Log.e("start_service", "start_service-----" + mContext);
        // BIND_AUTO_CREATE creates the service if needed; servers becomes usable only after
        // onServiceConnected fires.
        Intent intent = new Intent(mContext, JoyounglinkServers.class);
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }


    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            servers = ((JoyounglinkServers.MyBind) service).getServers();
            // The wrappers are installed instead of the caller's callbacks, so messages pass
            // through translation and errors lead to rebinding.
            servers.setOnMqttCallback(commandCallBack);
            servers.setCallback(callBack);
            Log.e("msg", "服务开启");
            // Replays a subscription that subscription() deferred while the service was not yet
            // bound.
            if (isSubscription && devID != null && devTypeId != null && mContext != null &&
                    mCommandCallBack != null && callBack != null) {
                subscription(devTypeId, devID);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With servers cleared, later subscription calls rebind the service and unSubscription
            // does nothing.
            servers = null;
            Log.e("msg", "服务停止");

        }
    };
    private String devTypeId;
    private ChangeDevCallBack changeDevCallBack;

    private CommandCallBack commandCallBack = new CommandCallBack() {
        @Override
        public void connectionLost(String cause) {
            mCommandCallBack.connectionLost(cause);
        }

        @Override
        public void messageArrived(String topic, String mqttmessage) {
            Log.e("mqttservers返回", "topic=" + topic + ",msg=" + mqttmessage);
            // Translation expects a JSON message whose data field holds command bytes as text.
            if (Cons_Sdk.isResolve) {
                try {
                    JSONObject msg1 = new JSONObject(mqttmessage);
                    String data = msg1.optString("data");
                    Log.e("接受的数据", data);
                    // DataUtils splits the data into hex string pieces for ResolveCommand. The
                    // translated object replaces data, and devId, funName and happenTime are
                    // copied across, with absent ones becoming empty strings through optString.
                    ArrayList<String> cmdList = DataUtils.bytesToHexStringArray2(data);
                    // Created on the first translated message and reused afterwards.
                    if (resolveCommand == null) {
                        resolveCommand = new ResolveCommand();
                    }
                    JSONObject resolve = resolveCommand.resolve(mContext, cmdList);
                    Log.e("指令解析返回的data", resolve.toString());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", resolve);
                    jsonObject.put("devId", msg1.optString("devId"));
                    jsonObject.put("funName", msg1.optString("funName"));
                    jsonObject.put("happenTime", msg1.optString("happenTime"));
                    mCommandCallBack.messageArrived(topic, jsonObject.toString());
                } catch (JSONException e) {
                    Log.e("指令解析返回的JSONException", e.getMessage());
                    mCommandCallBack.messageArrived(topic, mqttmessage);
                } catch (DocumentException e) {
                    Log.e("指令解析返回DocumentException", e.getMessage());
                    mCommandCallBack.messageArrived(topic, mqttmessage);
                } catch (IOException e) {
                    Log.e("指令解析返回的IOException", e.getMessage());
                    mCommandCallBack.messageArrived(topic, mqttmessage);
                }
            } else {
                mCommandCallBack.messageArrived(topic, mqttmessage);
            }
        }

        @Override
        public void deliveryComplete(String token) {
            mCommandCallBack.deliveryComplete(token);

        }
    };
    private ResolveCommand resolveCommand;

    private void subscription(String devType, String devId) {
        Log.e("servers", servers + "--------------" + devType + "------" + devId);
        // Without a bound service, the request is flagged and the service is bound;
        // onServiceConnected then performs it with the stored device fields.
        if (servers == null) {
            isSubscription = true;
            start_service();
        } else {
            servers.setChangeDevCallBack(changeDevCallBack);
            servers.subscription(devType, devId);
        }
    }

    /**
     * @param mContext
     * @param devId     devId 订阅主题消息
     */
    public void changeDev(Context mContext, String dataKey, String devType, String devId,
                          CommandCallBack mCommandCallBack, ChangeDevCallBack changeDevCallBack) {
        // The key goes to Cons_Sdk.decryptKey, which is separate from the dataKey used for sending
        // commands.
        Cons_Sdk.decryptKey = dataKey;
        // Drops the current subscription before the new device is recorded.
        unSubscription();
        // The callback and context given here only fill fields that are still unset, so values
        // from init take precedence.
        if (this.mCommandCallBack == null)
            this.mCommandCallBack = mCommandCallBack;
        if (this.mContext == null) this.mContext = mContext;
        // Stored so that a deferred subscription can be replayed once the service connects.
        this.devID = devId;
        this.devTypeId = devType;
        Log.e("servers", servers + "--------------" + devType + "------" + devId);
        this.changeDevCallBack = changeDevCallBack;
        subscription(devType, devId);
    }

    /**
     * 解除订阅
     */
    public void unSubscription() {
        if (servers != null) {
            servers.unSubscription();
            Log.e("解除订阅", servers + "");
        }
    }


    public void onDestroy() {
        // Unbinds only when a context was stored. Clearing the singleton makes the next
        // getInstance start with no callbacks or device fields.
        if (mContext != null && connection != null) mContext.unbindService(connection);
        lorvirexSDK = null;
        System.gc();
    }
}
