/*
 * Parses an XML asset into an ordered map. Each key is the name of a direct child of the root, and
 * its value is a one-entry map from that same name to the child's trimmed text. Document order is
 * kept; for a repeated name the later text wins but keeps the first position.
 */
package com.lorvirex.sdk.resolve;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 读取 assets 中的协议字段配置：根节点下每个子节点为一个字段，内容为字节长度
 */
public class JxXML {
    private Context context;

    public JxXML(Context context) {
        this.context = context;
    }

    public LinkedHashMap readFromAssets(String name) throws IOException, DocumentException {
        LinkedHashMap<String, Map<String, String>> fields = new LinkedHashMap<>();
        try (InputStream in = context.getAssets().open(name)) {
            // Only direct children of the root are read. For example, <r><head>2</head></r> yields
            // {head={head=2}}.
            for (Element element : new SAXReader().read(in).getRootElement().elements()) {
                Map<String, String> field = new LinkedHashMap<>();
                field.put(element.getName(), element.getTextTrim());
                fields.put(element.getName(), field);
            }
        }
        return fields;
    }
}
