// Stand-in for the app's bundled copy of Gson's TypeToken: captures the type argument of a subclass.
package com.google.fwgson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeToken<T> {

	public Type getType() {
		return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
}
