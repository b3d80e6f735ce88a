/*
 * Both public methods go through toMap, which turns each requested field into a String, so callers
 * get exactly the fields they ask for, with "" for missing or null ones.
 */
package me.ixvera.shanyu.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把接口返回的 JSON 取成 Map / List，每个要的字段都以字符串给出（缺失时为 ""）
 */
public class JsonHelper {

	/**
	 * 从根对象（或 key 下的对象，若它是对象）取出 fields；不会返回 null，解析失败时各字段为 ""
	 */
	public static Map<String, Object> jsonStringToMap(String json, String[] fields, String key) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			// A key that is absent or whose value is not an object leaves the root in use: with
			// key "data" and {"data":5,"a":1}, field "a" still reads "1".
			if (key != null && obj.opt(key) instanceof JSONObject) {
				obj = obj.getJSONObject(key);
			}
		} catch (Exception e) {
			obj = null;
		}
		return toMap(obj, fields);
	}

	/**
	 * 取出 key 下数组里每个对象的 fields；文本不能解析或没有该数组时返回 null
	 */
	public static List<Map<String, Object>> jsonStringToList(String json, String[] fields, String key) {
		try {
			JSONArray array = new JSONObject(json).optJSONArray(key);
			if (array == null) {
				return null;
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					list.add(toMap(item, fields));
				}
			}
			return list;
		} catch (JSONException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	private static Map<String, Object> toMap(JSONObject obj, String[] fields) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String field : fields) {
			Object value = obj == null ? null : obj.opt(field);
			// An explicit JSON null counts as missing; numbers and nested objects become their
			// text, so 12 gives "12".
			map.put(field, value == null || value == JSONObject.NULL ? "" : value.toString());
		}
		return map;
	}
}
