/*
 * Broker address, port, user and password, with the port kept as a string. The fields have no
 * setters or constructor, so they can only be filled reflectively.
 */
package com.lorvirex.sdk.info;

/**
 * MQTT服务器连接信息
 */
public class Device {
    private String addr;
    private String port;
    private String user;
    private String pass;

    public String getAddr() {
        return addr;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }
}
