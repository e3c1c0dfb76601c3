/*
 * Access token and session ID from login. Both are exposed through getters only.
 */
package com.lorvirex.sdk.info;

/**
 * 登录信息
 */
public class UserConfirmData {
    private String accessToken;
    private String sessionId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getSessionId() {
        return sessionId;
    }
}
