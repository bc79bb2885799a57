/*
 * Connects to the server named by the host and port properties, sends the text property
 * Base64-encoded, prints every data event until two quiet seconds pass, then closes socket 1 and
 * prints its close event. As a subclass it also runs every inherited test.
 */
package org.evlerex.client;

import static java.util.concurrent.TimeUnit.SECONDS;

import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;

/** The README's start: the app talking to -Dhost and -Dport. */
public class Start extends EvlerexSocketPluginTest {

	@Test
	public void start() throws Exception {
		System.out.println("connect: " + answer("connect", "host", System.getProperty("host"), "port", Integer.getInteger("port")));
		String text = Base64.encodeToString(System.getProperty("text").getBytes(), Base64.NO_WRAP);
		System.out.println("send: " + answer("send", "id", 1, "data", text));
		for (Object event; (event = data.poll(2, SECONDS)) != null; ) {
			System.out.println("received: " + new String(Base64.decode(((JSObject) event).getString("data"), Base64.DEFAULT)));
		}
		answer("close", "id", 1);
		System.out.println("socketClose: " + closes.poll(5, SECONDS));
	}
}
