// Stands in for Capacitor's Plugin: listeners are kept addListener calls, answered per event.
package com.getcapacitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

	private final List<PluginCall> listeners = new CopyOnWriteArrayList<>();

	public void addListener(PluginCall call) {
		listeners.add(call);
	}

	protected void notifyListeners(String eventName, JSObject data) {
		for (PluginCall call : listeners) if (eventName.equals(call.getString("eventName"))) call.resolve(data);
	}
}
