/*
 * Tests LorvirexSDK against one broker and one cloud shared by all tests. It covers init argument
 * checks, linking to the broker the cloud names, a refused broker, changeDev before the service
 * binds, receiving and resolving device messages until unSubscription, sending commands, and an
 * unreachable cloud. Each test binds a fresh JoyounglinkServers, either through link or by hand.
 * destroy tears down the SDK singleton and the service, so connections and callbacks do not leak
 * into the next test.
 */
package com.lorvirex.sdk.utils;

import static com.lorvirex.sdk.Hosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lorvirex.sdk.Events;
import com.lorvirex.sdk.Hosts;
import com.lorvirex.sdk.config.Cons_Sdk;
import com.lorvirex.sdk.info.DirectiveType;
import com.lorvirex.sdk.interface_sdk.CommandCallBack;
import com.lorvirex.sdk.interface_sdk.LorvirexLinkCallBack;
import com.lorvirex.sdk.service.JoyounglinkServers;
import com.lorvirex.standin.CloudStandIn;
import com.lorvirex.standin.DeviceStandIn;

import io.moquette.broker.Server;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LorvirexSDKTest {
    private static final String PHONE = "13800000000";
    private static final String PASSWD = "pw-123";
    private static final String DEVICE_KEY = "devkey0123456789";
    /**
     * Started once in startHosts and stopped in stopHosts; tests only add and remove clients.
     */
    private static Server broker;
    private static CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events(false);
    /**
     * Null when a test never binds, or after a test has destroyed the service itself, so destroy
     * skips it.
     */
    private ServiceController<JoyounglinkServers> service;

    @BeforeClass
    public static void startHosts() throws Exception {
        broker = Hosts.startBroker();
        cloud = new CloudStandIn(broker.getSslPort(), Hosts.BROKER_USER, Hosts.BROKER_PASS);
    }

    @AfterClass
    public static void stopHosts() {
        cloud.stop();
        broker.stopServer();
    }

    @After
    public void destroy() {
        LorvirexSDK.getInstance().onDestroy();
        if (service != null) service.destroy();
    }

    /**
     * Binds, calls init, creates the service and then waits up to 10 s for a line starting with
     * expected. resolve picks the overload with the field table; otherwise the short overload is
     * used.
     */
    private void link(CloudStandIn cloud, boolean resolve, String expected) throws Exception {
        Cons_Sdk.cloudUrl = cloud.url();
        service = Hosts.bindableService(app);
        // The login data comes from the given cloud, so a cloud holding other broker credentials
        // changes what the SDK connects with.
        String login = cloud.login(PHONE, PASSWD);
        if (resolve) {
            LorvirexSDK.getInstance().init(app, login, PHONE, PASSWD, "app", true, "fields.xml",
                    events.commands(), events.link());
        } else {
            LorvirexSDK.getInstance().init(app, login, PHONE, PASSWD, "app", events.commands(), events.link());
        }
        service.create();
        // Fails the test if the expected link outcome does not arrive in time.
        assertTrue(await(() -> events.count(expected) > 0, 10000));
    }

    /**
     * Each call uses a new device object that publishes, encrypted with DEVICE_KEY, on the plain
     * broker port.
     */
    private void publish(String topic, String message) throws Exception {
        new DeviceStandIn("AC:CF:23:00:00:01", "127.0.0.1").publish("tcp://127.0.0.1:" + broker.getPort(),
                Hosts.BROKER_USER, Hosts.BROKER_PASS, topic, DEVICE_KEY, message);
    }

    @Test
    public void initRefusesANullArgumentOrLoginDataItCannotDecrypt() {
        // Null callbacks are passed through typed locals, so each call resolves against those
        // declared parameter types.
        CommandCallBack commands = null;
        LorvirexLinkCallBack link = null;
        try {
            // The null check wins over the unusable "{}" login data and reports "参数为空".
            LorvirexSDK.getInstance().init(app, "{}", PHONE, PASSWD, "app", commands, link);
            fail();
        } catch (NullPointerException e) {
            assertEquals("参数为空", e.getMessage());
        }
        try {
            // The resolve overload rejects null arguments with the same message.
            LorvirexSDK.getInstance().init(app, "{}", PHONE, PASSWD, "app", true, null, commands, link);
            fail();
        } catch (NullPointerException e) {
            assertEquals("参数为空", e.getMessage());
        }
        try {
            // Login data made with another password cannot be decrypted with PASSWD, so init
            // throws IllegalArgumentException.
            LorvirexSDK.getInstance().init(app, cloud.login(PHONE, "other-passwd"), PHONE, PASSWD, "app",
                    events.commands(), events.link());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("登录信息解密失败", e.getMessage());
        }
    }

    @Test
    public void linkConnectsToTheBrokerThatTheCloudNames() throws Exception {
        link(cloud, false, "link onSuccess");
        // Exactly one broker client means the SDK opened a single MQTT connection.
        assertEquals(1, broker.listConnectedClients().size());
    }

    @Test
    public void aBrokerThatRefusesReachesOnError() throws Exception {
        // This cloud names the right broker with a wrong password, so the broker's authenticator
        // refuses the SDK.
        CloudStandIn wrongBroker = new CloudStandIn(broker.getSslPort(), Hosts.BROKER_USER, "wrong");
        try {
            link(wrongBroker, false, "link onError");
            // A refused connect must not also report success.
            assertEquals(0, events.count("link onSuccess"));
        } finally {
            wrongBroker.stop();
        }
    }

    @Test
    public void changeDevBeforeTheServiceBindsIsAnsweredOnceItBinds() throws Exception {
        Cons_Sdk.cloudUrl = cloud.url();
        service = Hosts.bindableService(app);
        LorvirexSDK.getInstance().init(app, cloud.login(PHONE, PASSWD), PHONE, PASSWD, "app", events.commands(), events.link());
        // changeDev runs before service.create; the test expects the request to be held and
        // answered once the service exists.
        LorvirexSDK.getInstance().changeDev(app, DEVICE_KEY, "12", "dev-1", events.commands(), events.changeDev());
        service.create();
        // Either outcome counts; the test checks only that the request is not lost.
        assertTrue(await(() -> events.count("changeDev") > 0, 10000));
    }

    @Test
    public void followedDeviceMessagesArriveDecryptedUntilUnSubscription() throws Exception {
        link(cloud, true, "link onSuccess");
        LorvirexSDK.getInstance().changeDev(app, DEVICE_KEY, "12", "dev-1", events.commands(), events.changeDev());
        // The success line is already recorded when changeDev returns, so no wait is needed.
        assertEquals(1, events.count("changeDev onSuccess"));
        // 首次切换设备时没有旧主题可解除，服务会重新连接
        assertTrue(await(() -> events.count("link onSuccess") == 2, 10000));

        publish("/jy/app/12/devInfo/dev-1", "{\"devId\":\"dev-1\",\"funName\":\"status\","
                + "\"happenTime\":\"2026-12-12 10:00:00\",\"data\":\"aa55010203040506070801ffff00b20064\"}");
        assertTrue(await(() -> events.count("messageArrived") == 1, 5000));
        // The expected text shows data replaced by an object of named fields, while devId, funName
        // and happenTime are kept.
        assertEquals("messageArrived /jy/app/12/devInfo/dev-1 {\"data\":{\"workState\":\"1\",\"funCode\":\"00b2\","
                + "\"temperature\":\"100\"},\"devId\":\"dev-1\",\"funName\":\"status\","
                + "\"happenTime\":\"2026-12-12 10:00:00\"}", events.last("messageArrived"));

        publish("/jy/app/12/ctrlResp/dev-1", "device offline");
        assertTrue(await(() -> events.count("messageArrived") == 2, 5000));
        // Text that is not JSON arrives exactly as published.
        assertEquals("messageArrived /jy/app/12/ctrlResp/dev-1 device offline", events.last("messageArrived"));
        // 数据比字段表短：原样送达
        publish("/jy/app/12/devInfo/dev-1", "{\"devId\":\"dev-1\",\"data\":\"aa550102\"}");
        assertTrue(await(() -> events.count("messageArrived") == 3, 5000));
        assertEquals("messageArrived /jy/app/12/devInfo/dev-1 {\"devId\":\"dev-1\",\"data\":\"aa550102\"}",
                events.last("messageArrived"));

        LorvirexSDK.getInstance().unSubscription();
        publish("/jy/app/12/devInfo/dev-1", "{\"devId\":\"dev-1\"}");
        // The await must time out: nothing may arrive within 1.5 s after unSubscription.
        assertTrue(!await(() -> events.count("messageArrived") > 3, 1500));

        LorvirexSDK.getInstance().onDestroy();
        service.destroy();
        // Cleared so that destroy does not destroy the service a second time.
        service = null;
        // The SDK's MQTT client has disconnected from the broker.
        assertTrue(await(() -> broker.listConnectedClients().isEmpty(), 5000));
        // 服务的回调线程也随之结束
        assertTrue(await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(JoyounglinkServers.class.getName()))), 5000));
    }

    @Test
    public void sendCmdReachesTheCloudInBothFormsEachAnswerToItsCaller() throws Exception {
        link(cloud, false, "link onSuccess");
        Events other = new Events(false);
        // Two sends are in flight, each with its own callback, and each must receive only its own
        // reply.
        LorvirexSDK.getInstance().sendCMD(DirectiveType.START, "dev-1", events.sendCmd());
        LorvirexSDK.getInstance().sendCMD(DirectiveType.CANCEL, "dev-2", false, other.sendCmd());
        assertTrue(await(() -> events.count("sendCMD") == 1 && other.count("sendCMD") == 1, 5000));
        // The reply echoes the devId, the command code and the source "app" passed at init.
        assertEquals("sendCMD onResponse {\"code\":0,\"data\":{\"devId\":\"dev-1\",\"cmd\":\"00b3\"},\"source\":\"app\"}",
                events.last("sendCMD"));
        // The form with false adds isNew "0" to the data sent.
        assertEquals("sendCMD onResponse {\"code\":0,\"data\":{\"devId\":\"dev-2\",\"isNew\":\"0\",\"cmd\":\"00b1\"},"
                + "\"source\":\"app\"}", other.last("sendCMD"));
    }

    @Test
    public void aCloudThatCannotBeReachedReachesOnFailure() throws Exception {
        link(cloud, false, "link onSuccess");
        // Changed after linking to a port freed just before, so the send must pick up the new
        // address and fail to connect.
        Cons_Sdk.cloudUrl = "https://127.0.0.1:" + Hosts.freePort();
        LorvirexSDK.getInstance().sendCMD(DirectiveType.QUERY, "dev-1", events.sendCmd());
        // The failure is reported through onFailure, not as an exception from sendCMD.
        assertTrue(await(() -> events.count("sendCMD onFailure") == 1, 10000));
    }
}
