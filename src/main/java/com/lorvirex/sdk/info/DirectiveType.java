package com.lorvirex.sdk.info;

/**
 * 设备运行状态指令
 */
public class DirectiveType {
    /**
     * 取消
     */
    public static final String CANCEL = "00b1";

    /**
     * 查询
     */
    public static final String QUERY = "00b2";

    /**
     * 开始
     */
    public static final String START = "00b3";

}
