/*
 * Records every callback the SDK and the provisioning code invoke as a text line, so assertions
 * can count or fetch lines by prefix. Each factory method returns a fresh listener that turns its
 * calls into a line with a fixed prefix through add. The lines list is a CopyOnWriteArrayList
 * because callbacks arrive on background threads while the test thread reads it.
 */
package com.lorvirex.sdk;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.lorvirex.sdk.interface_sdk.ChangeDevCallBack;
import com.lorvirex.sdk.interface_sdk.CommandCallBack;
import com.lorvirex.sdk.interface_sdk.LorvirexLinkCallBack;
import com.lorvirex.sdk.interface_sdk.SendCmdCallback;
import com.lorvirex.sdk.utils.ConfigUdpBroadcast;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 记录 App 收到的每个回调（示例中同时打印）
 */
public class Events {
    /**
     * Public so a test can compare the whole sequence at once, for example through toString.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final boolean print;

    public Events(boolean print) {
        this.print = print;
    }

    /**
     * Lines keep arrival order across all listeners created from one instance.
     */
    public void add(String line) {
        lines.add(line);
        if (print) System.out.println(line);
    }

    /**
     * Counts by prefix, so "sendCMD" covers both onResponse and onFailure lines, and "link"
     * matches both link outcomes.
     */
    public int count(String prefix) {
        int count = 0;
        for (String line : lines) {
            if (line.startsWith(prefix)) count++;
        }
        return count;
    }

    /**
     * Returns the most recent matching line, or null if none matches.
     */
    public String last(String prefix) {
        String found = null;
        for (String line : lines) {
            if (line.startsWith(prefix)) found = line;
        }
        return found;
    }

    public LorvirexLinkCallBack link() {
        return new LorvirexLinkCallBack() {
            public void onSuccess() { add("link onSuccess"); }
            public void onError() { add("link onError"); }
        };
    }

    public ChangeDevCallBack changeDev() {
        return new ChangeDevCallBack() {
            public void onSuccess() { add("changeDev onSuccess"); }
            public void onError() { add("changeDev onError"); }
        };
    }

    public CommandCallBack commands() {
        return new CommandCallBack() {
            public void connectionLost(String message) { add("connectionLost " + message); }
            public void messageArrived(String topic, String message) { add("messageArrived " + topic + " " + message); }
            public void deliveryComplete(String message) { add("deliveryComplete " + message); }
        };
    }

    public SendCmdCallback sendCmd() {
        return new SendCmdCallback() {
            public void onFailure(String topic, IOException e) { add("sendCMD onFailure " + topic + " " + e); }
            public void onResponse(String topic) { add("sendCMD onResponse " + topic); }
        };
    }

    public OnSmartLinkListener smartLink() {
        return new OnSmartLinkListener() {
            public void onLinked(String mac, String ip) { add("smartLink onLinked " + mac + " " + ip); }
            public void onCompleted() { add("smartLink onCompleted"); }
            public void onTimeOut() { add("smartLink onTimeOut"); }
        };
    }

    /**
     * Lines read "found <ip> <mac> <module>", the three comma-separated parts of a discovery
     * reply.
     */
    public ConfigUdpBroadcast.ConnectCallBack found() {
        return new ConfigUdpBroadcast.ConnectCallBack() {
            public void onDeviceFound(String ip, String mac, String module) {
                add("found " + ip + " " + mac + " " + module);
            }
        };
    }
}
