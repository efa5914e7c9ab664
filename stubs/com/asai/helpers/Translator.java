// Stand-in for outside code: JSON to and from objects, on Gson.
package com.asai.helpers;

import com.google.gson.Gson;

public class Translator {

	private static final Gson gson = new Gson();

	public static String SerializeJSON(Object value) {
		return gson.toJson(value);
	}

	public static Object DeserializeJSON(String json, Class<?> type) {
		return gson.fromJson(json, type);
	}
}
