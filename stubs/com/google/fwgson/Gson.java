// Stand-in for the app's bundled copy of Gson: hands on to com.google.code.gson.
package com.google.fwgson;

import java.lang.reflect.Type;

public final class Gson {

	private final com.google.gson.Gson gson;

	Gson(com.google.gson.Gson gson) {
		this.gson = gson;
	}

	public String toJson(Object src) {
		return gson.toJson(src);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	public <T> T fromJson(String json, Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}
}
