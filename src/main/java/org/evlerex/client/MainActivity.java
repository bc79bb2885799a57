/*
 * Starts the app's bridge activity with the socket plug-in registered ahead of the bridge's own
 * setup.
 */
package org.evlerex.client;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The bridge takes only plug-ins registered before it is created
		registerPlugin(EvlerexSocketPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
