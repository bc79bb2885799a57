// Stands in for Capacitor's JSObject: a JSONObject whose puts throw nothing checked.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

	@Override
	public JSObject put(String key, int value) {
		return put(key, (Object) value);
	}

	@Override
	public JSObject put(String key, Object value) {
		try {
			super.put(key, value);
			return this;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
