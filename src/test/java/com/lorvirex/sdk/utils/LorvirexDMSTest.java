/*
 * Tests Wi-Fi provisioning and LAN discovery on loopback with two devices that answer on demand,
 * reusing the same LorvirexDMS singleton across tests. Each test gets fresh ports in settings and
 * ends with onDestroy and closing both devices, so no listener or broadcast carries into the next
 * test.
 */
package com.lorvirex.sdk.utils;

import static com.lorvirex.sdk.Hosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hiflying.smartlink.v7.MulticastSmartLinker;
import com.lorvirex.sdk.Events;
import com.lorvirex.sdk.Hosts;
import com.lorvirex.sdk.config.Cons_Sdk;
import com.lorvirex.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LorvirexDMSTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events(false);
    private final DeviceStandIn first = new DeviceStandIn("AC:CF:23:00:00:01", "127.0.0.1");
    private final DeviceStandIn second = new DeviceStandIn("AC:CF:23:00:00:02", "127.0.0.1");

    @Before
    public void settings() throws Exception {
        Cons_Sdk.broadcastAddress = "127.255.255.255";
        // Fresh free ports for each test keep a late packet from one test out of the next.
        Cons_Sdk.broadcastPort = Hosts.freePort();
        MulticastSmartLinker.targetHost = "127.0.0.1";
        MulticastSmartLinker.targetPort = Hosts.freePort();
    }

    @After
    public void destroy() {
        LorvirexDMS.getInstance().onDestroy();
        first.close();
        second.close();
    }

    @Test
    public void provisioningReportsTheDeviceThatAnswers() throws Exception {
        // Only the first device answers, so exactly one onLinked is expected before onCompleted.
        first.answerLan(Cons_Sdk.broadcastPort, MulticastSmartLinker.targetPort);
        LorvirexDMS.getInstance().deviceDms(app, "home-wifi", "wifi-pass", events.smartLink());
        assertTrue(await(() -> events.count("smartLink onCompleted") == 1, 5000));
        // Comparing the exact list also proves that no timeout or extra line was recorded.
        assertEquals("[smartLink onLinked AC:CF:23:00:00:01 127.0.0.1, smartLink onCompleted]", events.lines.toString());
        // The device received the Wi-Fi name and password joined by a newline.
        assertEquals("home-wifi\nwifi-pass", first.wifi);
    }

    @Test
    public void provisioningWithNoAnswerTimesOut() throws Exception {
        LorvirexDMS.getInstance().deviceDms(app, "home-wifi", "wifi-pass", events.smartLink());
        // Set after deviceDms has started. The test relies on the shorter period still applying,
        // so the timeout comes well within the 5 s wait.
        MulticastSmartLinker.getInstance().setTimeoutPeriod(500);
        assertTrue(await(() -> events.count("smartLink onTimeOut") == 1, 5000));
        // Only the timeout line is expected: no onLinked and no onCompleted.
        assertEquals(1, events.lines.size());
    }

    @Test
    public void discoveryFindsEveryDeviceAgainAndUntilOnDestroy() throws Exception {
        // Both devices answer discovery only, and each reports the HF-LPB100 module.
        first.answerLan(Cons_Sdk.broadcastPort, 0);
        second.answerLan(Cons_Sdk.broadcastPort, 0);
        LorvirexDMS.getInstance().deviceDiscovery(app, events.found());
        assertTrue(await(() -> events.lines.contains("found 127.0.0.1 AC:CF:23:00:00:01 HF-LPB100")
                && events.lines.contains("found 127.0.0.1 AC:CF:23:00:00:02 HF-LPB100"), 5000));
        Events again = new Events(false);
        // A second discovery with a new callback must find both devices again, not skip devices
        // already seen.
        LorvirexDMS.getInstance().deviceDiscovery(app, again.found());
        assertTrue(await(() -> again.count("found") == 2, 5000));

        LorvirexDMS.getInstance().onDestroy();
        // Number of find commands the first device has received so far.
        int sent = first.findCommands.get();
        // No new find command for six seconds shows that onDestroy stopped the repeated
        // broadcasts.
        Thread.sleep(6000);
        assertEquals(sent, first.findCommands.get());
    }
}
