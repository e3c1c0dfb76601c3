package com.lorvirex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lorvirex.sdk.interface_sdk.CommandCallBack;
import com.lorvirex.sdk.interface_sdk.LorvirexLinkCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LorvirexSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initRefusesANullArgument() {
        CommandCallBack commands = null;
        LorvirexLinkCallBack link = null;
        try {
            LorvirexSDK.getInstance().init(app, "{}", "13800000000", "pw", "app", commands, link);
            fail();
        } catch (NullPointerException e) {
            assertEquals("参数为空", e.getMessage());
        }
        try {
            LorvirexSDK.getInstance().init(app, "{}", "13800000000", "pw", "app", true, null, commands, link);
            fail();
        } catch (NullPointerException e) {
            assertEquals("参数为空", e.getMessage());
        }
    }
}
