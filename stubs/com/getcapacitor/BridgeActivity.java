// Stands in for Capacitor's BridgeActivity and bridge: the web layer calls plug-ins by name.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

public class BridgeActivity extends Activity {

	private final Map<String, Plugin> plugins = new HashMap<>();

	/**
	 * Registers whenever called; Capacitor takes only plug-ins registered before its bridge is
	 * built.
	 */
	public void registerPlugin(Class<? extends Plugin> plugin) {
		try {
			plugins.put(plugin.getAnnotation(CapacitorPlugin.class).name(), plugin.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws ReflectiveOperationException {
		Plugin plugin = plugins.get(pluginName);
		plugin.getClass().getMethod(methodName, PluginCall.class).invoke(plugin, call);
	}
}
