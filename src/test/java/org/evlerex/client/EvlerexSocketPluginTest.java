/*
 * Drives the socket plug-in as the web layer would: each test launches the app's launch activity,
 * subscribes to data and close events, and calls plug-in methods by name against a local server
 * socket. Answers land in blocking queues polled with timeouts, so a missing answer fails the test
 * instead of hanging it.
 */
package org.evlerex.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvlerexSocketPluginTest {

	private ServerSocket server;
	private BridgeActivity app;
	BlockingQueue<Object> data;
	BlockingQueue<Object> closes;

	@Before
	public void launch() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through getLocalPort.
		server = new ServerSocket(0);
		// Start what the launcher starts
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.evlerex.client");
		// Taking the class from the launch intent tests whatever activity the manifest launches.
		Class<?> main = Class.forName(intent.getComponent().getClassName());
		// setup runs onCreate, so the plug-in is registered before any call below.
		app = (BridgeActivity) Robolectric.buildActivity(main.asSubclass(Activity.class), intent).setup().get();
		data = call("addListener", "eventName", "socketData");
		closes = call("addListener", "eventName", "socketClose");
	}

	/** Options come as name, value pairs. */
	private BlockingQueue<Object> call(String method, Object... options) throws Exception {
		BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
		JSObject json = new JSObject();
		// An odd number of options throws, since the last name has no value.
		for (int i = 0; i < options.length; i += 2) json.put((String) options[i], options[i + 1]);
		app.callPluginMethod("EvlerexSocket", method, new PluginCall(json, answers::add));
		return answers;
	}

	String answer(String method, Object... options) throws Exception {
		// A timeout yields null, which String.valueOf turns into "null", so assertions fail on the
		// text instead of throwing.
		return String.valueOf(call(method, options).poll(20, SECONDS));
	}

	private String connect() throws Exception {
		return answer("connect", "host", "127.0.0.1", "port", server.getLocalPort());
	}

	@Test
	public void appResourcesResolve() {
		assertEquals("Evlerex", app.getString(R.string.app_name));
	}

	@Test
	public void connectHandsOutIdsFromOneNeverReused() throws Exception {
		// A new activity, and so a new plug-in, per test is why the first id here is 1.
		assertEquals("{\"id\":1}", connect());
		answer("close", "id", 1);
		assertEquals("{\"id\":2}", connect());
	}

	@Test
	public void sendWritesDecodedBytesInOrder() throws Exception {
		connect();
		assertEquals("{}", answer("send", "id", 1, "data", "aGVsbG8g"));
		answer("send", "id", 1, "data", "d29ybGQ=");
		// The connection waits in the server's backlog, so accepting after the sends still gets it
		// with both chunks buffered, 11 bytes in all.
		assertEquals("hello world", new String(server.accept().getInputStream().readNBytes(11)));
	}

	@Test
	public void inboundDataArrivesWholeInEventsOfAtMost16KiB() throws Exception {
		connect();
		// 40,000 bytes is more than two 16,384-byte events, so at least three events must arrive.
		byte[] payload = new byte[40_000];
		new Random().nextBytes(payload);
		server.accept().getOutputStream().write(payload);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		while (got.size() < payload.length) {
			byte[] bytes = Base64.decode(((JSObject) data.poll(20, SECONDS)).getString("data"), Base64.DEFAULT);
			assertTrue(bytes.length <= 16 * 1024);
			got.write(bytes);
		}
		assertArrayEquals(payload, got.toByteArray());
	}

	@Test
	public void closeResolvesEvenTwiceAndReportsOnceWithoutError() throws Exception {
		connect();
		Socket peer = server.accept();
		assertEquals("{}", answer("close", "id", 1));
		assertEquals("{}", answer("close", "id", 1));
		assertEquals("{}", answer("close"));
		assertEquals("{\"id\":1}", closes.poll(20, SECONDS).toString());
		// -1 means the peer sees end of stream, so the socket was really shut.
		assertEquals(-1, peer.getInputStream().read());
		assertNull(closes.poll(1, SECONDS));
	}

	@Test
	public void peerClosingReportsTheCloseWithoutError() throws Exception {
		connect();
		server.accept().close();
		assertEquals("{\"id\":1}", closes.poll(20, SECONDS).toString());
	}

	@Test
	public void badCallsAndBrokenConnectionsAreRejectedOrReported() throws Exception {
		assertEquals("connect needs host and port", answer("connect", "host", "127.0.0.1"));
		assertEquals("send needs id and data", answer("send", "id", 1));
		assertEquals("socket 1 is not open", answer("send", "id", 1, "data", "AA=="));
		connect();
		// A lone Base64 character carries six bits, not a whole byte.
		assertEquals("send got undecodable base64 for socket 1", answer("send", "id", 1, "data", "A"));
		// A reset is the reader's own failure, so the close carries it
		Socket peer = server.accept();
		// A linger time of zero makes close reset the connection instead of ending it normally.
		peer.setSoLinger(true, 0);
		peer.close();
		assertTrue(((JSObject) closes.poll(20, SECONDS)).has("error"));
		// 65536 is one past the largest TCP port.
		assertTrue(answer("connect", "host", "127.0.0.1", "port", 65536).startsWith("could not connect"));
		server.close();
		// With the server closed its port refuses, and the message gives host:port, a dash, then
		// the cause.
		assertTrue(connect().startsWith("could not connect to 127.0.0.1:" + server.getLocalPort() + " — "));
	}
}
