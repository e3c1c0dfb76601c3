/*
 * Generic envelope for cloud replies: an integer code plus a payload of type T, readable only
 * through getters.
 */
package com.lorvirex.sdk.info;

/**
 * 云端返回的通用结构 {"code":0,"data":...}
 */
public class BaseRequesRes<T> {
    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
