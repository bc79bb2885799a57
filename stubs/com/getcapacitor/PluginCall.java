// Stands in for Capacitor's PluginCall: the web layer's options in, answers out.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {

	private final JSObject data;
	// Takes the resolved JSObject, or the reject message
	private final Consumer<Object> callback;

	public PluginCall(JSObject data, Consumer<Object> callback) {
		this.data = data;
		this.callback = callback;
	}

	public String getString(String name) {
		return data.opt(name) instanceof String ? data.optString(name) : null;
	}

	public Integer getInt(String name) {
		return getInt(name, null);
	}

	public Integer getInt(String name, Integer defaultValue) {
		return data.opt(name) instanceof Integer ? (Integer) data.opt(name) : defaultValue;
	}

	public void resolve() {
		resolve(new JSObject());
	}

	public void resolve(JSObject result) {
		callback.accept(result);
	}

	public void reject(String message) {
		callback.accept(message);
	}
}
