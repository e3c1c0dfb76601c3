package com.lorvirex.sdk.resolve;

import static org.junit.Assert.assertEquals;

import com.lorvirex.sdk.config.Cons_Sdk;
import com.lorvirex.sdk.utils.DataUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResolveCommandTest {

    @Test
    public void fieldsAfterTheHeaderFollowTheXml() throws Exception {
        Cons_Sdk.configXmlName = "fields.xml";
        // 10 字节头 | workState 01 | scrap ffff | funCode 00b2 | temperature 0064
        String data = "aa550102030405060708" + "01" + "ffff" + "00b2" + "0064";

        JSONObject fields = new ResolveCommand().resolve(RuntimeEnvironment.getApplication(),
                DataUtils.bytesToHexStringArray2(data));

        assertEquals("{\"workState\":\"1\",\"funCode\":\"00b2\",\"temperature\":\"100\"}", fields.toString());
    }
}
