// Stand-in for the app's bundled copy of Gson: hands on to com.google.code.gson.
package com.google.fwgson;

import java.lang.reflect.Type;

public final class GsonBuilder {

	private final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

	public GsonBuilder registerTypeAdapter(Type type, Object typeAdapter) {
		builder.registerTypeAdapter(type, typeAdapter);
		return this;
	}

	public Gson create() {
		return new Gson(builder.create());
	}
}
