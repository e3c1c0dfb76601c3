/*
 * Turns a list of hex-string chunks into a JSON object of named fields, using an ordered
 * field-length layout read from a config XML asset. resolve walks the layout in order, starting at
 * position 10 of the list, slicing each field with getSubListPage and converting it with
 * resolvebyte. Entries keyed "scrap" only advance the position and produce no output.
 */
package com.lorvirex.sdk.resolve;

import android.content.Context;
import android.util.Log;

import com.lorvirex.sdk.config.Cons_Sdk;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议数据解析
 */

public class ResolveCommand {

	private JxXML jxXML;

	/**
	 * Each layout entry maps its key to an inner map whose value under that same key is the field
	 * length in list items; the field is stored in the JSON under the layout key.
	 */
	public JSONObject resolve(Context context, ArrayList data)
			throws IOException, DocumentException, JSONException{

		JSONObject jsonObject = new JSONObject();

		if (jxXML == null) {
			jxXML = new JxXML(context);
		}
		LinkedHashMap listorderedMap = jxXML.readFromAssets(Cons_Sdk.configXmlName);
		Iterator entries = listorderedMap.keySet().iterator();

		// The first ten items are never read, so a first field of length 2 covers items 10 and 11
		// and the next field starts at 12.
		int readIndex = 10;
		while (entries.hasNext()) {
			String key = (String) entries.next();

			if (key.equals("scrap")) {
				Map map = (Map) listorderedMap.get(key);
				String value = map.get(key).toString();
				int length = Integer.parseInt(value);
				readIndex = readIndex + length;

			} else {
				final Map map = (Map) listorderedMap.get(key);
				final String value = map.get(key).toString();
				Log.e("value", value);
				final int length = Integer.parseInt(value);

				// A slice shorter than the requested length is accepted because getSubListPage
				// truncates at the list end; only a null result, from an empty list or a start
				// past the end, throws EOFException.
				List listsub = getSubListPage(data, readIndex, length);
				if (listsub == null) {
					throw new EOFException("数据长度不足：" + key);
				}

				String resolveResult = resolvebyte(listsub);

				jsonObject.put(key, resolveResult);

				readIndex = readIndex + length;
			}
		}
		return jsonObject;
	}

	/**
	 * 获取指定范围的item数量
	 * @param list
	 * @param skip
	 * @param pageSize
	 * @return
	 */
	private List getSubListPage(List<String> list, int skip, int pageSize) {
		List result = null;
		// pageSize becomes the exclusive end index: skip 10 and pageSize 4 give end 14, which is
		// clamped to the list size if the list is shorter. The result is a subList view of the
		// caller's list.
		pageSize = skip + pageSize;
		if (list == null || list.isEmpty()) {
			return result;
		}

		// Returns null for a negative length or a start past the end; a start exactly at the size
		// yields an empty sublist.
		if (skip > pageSize || skip > list.size()) {
			return result;
		}

		if (pageSize > list.size()) {
			pageSize = list.size();
		}

		result = list.subList(skip, pageSize);
		return result;
	}

	/**
	 * 解析16进制数据
	 *
	 * @param list
	 * @return
	 */
	private String resolvebyte(List list) {
		String resolve_data = "";
		String str_valu = "";
		if (list == null) {
			throw new NullPointerException("list 集合不能为null");
		}
		int len = list.size();

		for (int i = 0; i < len; i++) {
			str_valu = str_valu + list.get(i);
		}
		// Items are concatenated in order; the two literal strings are passed through unchanged,
		// and anything else is read as one base-16 number, e.g. "01","2c" gives "012c", which
		// gives "300".
		if (str_valu.equalsIgnoreCase("00b2") || str_valu.equalsIgnoreCase("5000")) {
			resolve_data = str_valu;
		} else {
			try {
				// Non-hex text, an empty slice or a value beyond the long range leaves the result
				// as an empty string instead of failing the whole resolve.
				resolve_data = String.valueOf(Long.parseLong(str_valu, 16));
			} catch (NumberFormatException exception) {
				exception.printStackTrace();
			}
		}
		return resolve_data;
	}

}
