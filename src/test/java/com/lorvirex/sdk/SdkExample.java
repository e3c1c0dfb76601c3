/*
 * Runs the whole SDK flow once against a local broker and cloud, printing each callback. The steps
 * are: init and link, switch to a device, receive device messages, send commands in two forms,
 * tear down, then provision Wi-Fi and discover devices on the LAN. Each step starts an action and
 * then waits with await on a count in Events, so later steps run after earlier callbacks arrive.
 * The await results are not checked here.
 */
package com.lorvirex.sdk;

import static com.lorvirex.sdk.Hosts.await;

import android.app.Application;

import com.lorvirex.sdk.config.Cons_Sdk;
import com.lorvirex.sdk.info.DirectiveType;
import com.hiflying.smartlink.v7.MulticastSmartLinker;
import com.lorvirex.sdk.service.JoyounglinkServers;
import com.lorvirex.sdk.utils.LorvirexDMS;
import com.lorvirex.sdk.utils.LorvirexSDK;
import com.lorvirex.standin.CloudStandIn;
import com.lorvirex.standin.DeviceStandIn;

import io.moquette.broker.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * 示例：扮演 App，以及 Robolectric 中 Android 系统创建、绑定服务的那一部分。
 * 运行：mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Prints each line as soon as it is recorded.
     */
    private final Events events = new Events(true);

    private static void step(String text) {
        System.out.println("== " + text);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Server broker = Hosts.startBroker();
        // The cloud is given the broker's TLS port and credentials, and the SDK learns which
        // broker to use from it; that is why a wrong password here leads to link onError in the
        // tests.
        CloudStandIn cloud = new CloudStandIn(broker.getSslPort(), Hosts.BROKER_USER, Hosts.BROKER_PASS);
        // Plain TCP URI, used only on the device side.
        String brokerUri = "tcp://127.0.0.1:" + broker.getPort();
        DeviceStandIn device = new DeviceStandIn("AC:CF:23:00:00:01", "127.0.0.1");
        // The device encrypts its messages with this key, and the same key is passed to changeDev
        // for reading them.
        String deviceKey = "devkey0123456789";
        String phone = "13800000000";
        String passwd = "pw-123";

        step("1. init: cloud " + cloud.url() + ", broker ssl://127.0.0.1:" + broker.getSslPort()
                + " (the device publishes on " + brokerUri + ")");
        // Set before init, because the SDK reaches the cloud through this address.
        Cons_Sdk.cloudUrl = cloud.url();
        // Bound before init and created after it.
        ServiceController<JoyounglinkServers> service = Hosts.bindableService(app);
        LorvirexSDK sdk = LorvirexSDK.getInstance();
        // Uses the overload with the resolve flag true and the fields.xml field table, so device
        // data is decoded into named fields.
        sdk.init(app, cloud.login(phone, passwd), phone, passwd, "example-app", true, "fields.xml",
                events.commands(), events.link());
        service.create();
        // Waits for the first link success; once it arrives, session values and the broker address
        // can be read from Cons_Sdk.
        await(() -> events.count("link onSuccess") == 1, 10000);
        System.out.println("session " + Cons_Sdk.sessionId + ", data key " + Cons_Sdk.dataKey + ", broker "
                + Cons_Sdk.device.getAddr() + ":" + Cons_Sdk.device.getPort());

        step("2. changeDev: devType 12, devId dev-1 (the first change reconnects the service)");
        sdk.changeDev(app, deviceKey, "12", "dev-1", events.commands(), events.changeDev());
        // Waits for a second link success, because the first device change reconnects the service.
        await(() -> events.count("link onSuccess") == 2, 10000);

        step("3. device messages: one to resolve, one that can't be");
        String status = "{\"devId\":\"dev-1\",\"funName\":\"status\",\"happenTime\":\"2026-12-12 10:00:00\","
                + "\"data\":\"aa55010203040506070801ffff00b20064\"}";
        System.out.println("device publishes " + status);
        // Publishes, encrypted with deviceKey, on the devInfo topic for devType 12 and devId
        // dev-1, the device chosen by changeDev.
        device.publish(brokerUri, Hosts.BROKER_USER, Hosts.BROKER_PASS, "/jy/app/12/devInfo/dev-1", deviceKey, status);
        await(() -> events.count("messageArrived") == 1, 5000);
        System.out.println("device publishes device offline");
        // Text that cannot be resolved is still expected to reach messageArrived.
        device.publish(brokerUri, Hosts.BROKER_USER, Hosts.BROKER_PASS, "/jy/app/12/ctrlResp/dev-1", deviceKey,
                "device offline");
        await(() -> events.count("messageArrived") == 2, 5000);

        step("4. sendCMD: START new form, CANCEL old form");
        // This is the three-argument form. The four-argument form with false also sends isNew "0",
        // as the SDK tests expect.
        sdk.sendCMD(DirectiveType.START, "dev-1", events.sendCmd());
        await(() -> events.count("sendCMD") == 1, 5000);
        sdk.sendCMD(DirectiveType.CANCEL, "dev-1", false, events.sendCmd());
        await(() -> events.count("sendCMD") == 2, 5000);

        step("5. unSubscription, onDestroy");
        // Unsubscribes before destroying, so no further device messages are delivered.
        sdk.unSubscription();
        sdk.onDestroy();
        service.destroy();
        // Teardown is complete once the SDK's MQTT client has left the broker.
        await(() -> broker.listConnectedClients().isEmpty(), 5000);
        System.out.println("clients on the broker: " + broker.listConnectedClients().size());
        // The cloud and broker are not used by the provisioning and discovery steps that follow.
        cloud.stop();
        broker.stopServer();

        step("6. deviceDms: home-wifi / wifi-pass, a device answers");
        // A loopback broadcast address and free ports keep the LAN steps on this machine.
        Cons_Sdk.broadcastAddress = "127.255.255.255";
        Cons_Sdk.broadcastPort = Hosts.freePort();
        MulticastSmartLinker.targetHost = "127.0.0.1";
        MulticastSmartLinker.targetPort = Hosts.freePort();
        DeviceStandIn other = new DeviceStandIn("AC:CF:23:00:00:02", "127.0.0.1");
        // The first device answers provisioning on targetPort as well as discovery. The second is
        // given port 0 and is expected to answer only discovery.
        device.answerLan(Cons_Sdk.broadcastPort, MulticastSmartLinker.targetPort);
        other.answerLan(Cons_Sdk.broadcastPort, 0);
        LorvirexDMS dms = LorvirexDMS.getInstance();
        // Sends the Wi-Fi name and password; the wait below is on onCompleted.
        dms.deviceDms(app, "home-wifi", "wifi-pass", events.smartLink());
        await(() -> events.count("smartLink onCompleted") == 1, 5000);
        // wifi holds the name and password received by the device, on two lines.
        System.out.println("the device was given " + device.wifi.replace("\n", " / "));

        step("7. deviceDiscovery on " + Cons_Sdk.broadcastAddress + ":" + Cons_Sdk.broadcastPort + ", two devices");
        // Both devices are expected to answer the broadcast.
        dms.deviceDiscovery(app, events.found());
        await(() -> events.count("found") == 2, 5000);
        // Stops provisioning and discovery before the devices close their sockets.
        dms.onDestroy();
        device.close();
        other.close();
    }
}
