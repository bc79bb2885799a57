/*
 * Lets the web layer open TCP connections, write to them and receive their bytes. connect opens
 * the socket on its own thread, registers a Connection under a fresh id and starts a reader thread
 * for it. send queues each write on that connection's writer. A close call, a failed write, and
 * the reader's end of stream or error all go through closeInternal. That method removes the map
 * entry and emits the close event. The map and each connection's closed flag are shared by bridge,
 * connect, reader and writer threads.
 */
package org.evlerex.client;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Raw TCP sockets exposed to the web layer.
 *
 * Payloads cross the Capacitor bridge as base64. connect/send/close are
 * request-response; inbound bytes arrive as `socketData` events and closes
 * as `socketClose` events keyed by the socket id handed out at connect.
 */
@CapacitorPlugin(name = "EvlerexSocket")
public class EvlerexSocketPlugin extends Plugin {

	private final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
	/**
	 * Ids start at 1 and are never reused by this plugin instance, so a stale id from the web
	 * layer finds nothing.
	 */
	private final AtomicInteger nextId = new AtomicInteger(1);

	@PluginMethod
	public void connect(PluginCall call) {
		String host = call.getString("host");
		Integer port = call.getInt("port");
		// A timeout of 0 makes Socket.connect wait with no limit.
		int timeoutMs = call.getInt("timeoutMs", 15_000);
		if (host == null || port == null) {
			call.reject("connect needs host and port");
			return;
		}

		// Connect off the bridge thread — a dead host can stall for the full timeout
		new Thread(() -> {
			try {
				Socket socket = new Socket();
				socket.setTcpNoDelay(true);
				socket.connect(new InetSocketAddress(host, port), timeoutMs);

				Connection conn = new Connection(socket);
				int id = nextId.getAndIncrement();
				// Registered before the reader starts, so an immediate EOF can still find and
				// remove the entry in closeInternal.
				connections.put(id, conn);
				startReader(id, conn);

				JSObject ret = new JSObject();
				ret.put("id", id);
				call.resolve(ret);
			} catch (IOException | IllegalArgumentException e) {
				// IllegalArgumentException covers a port outside 0 to 65535 or a negative timeout.
				call.reject("could not connect to " + host + ":" + port + " — " + e);
			}
		}, "evlerex-connect").start();
	}

	@PluginMethod
	public void send(PluginCall call) {
		Integer id = call.getInt("id");
		String data = call.getString("data");
		if (id == null || data == null) {
			call.reject("send needs id and data");
			return;
		}

		Connection conn = connections.get(id);
		// The connection can still close after this check; the rejection handler below covers that
		// race.
		if (conn == null || conn.closed) {
			call.reject("socket " + id + " is not open");
			return;
		}

		byte[] bytes;
		try {
			bytes = Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			call.reject("send got undecodable base64 for socket " + id);
			return;
		}

		// One writer thread per connection keeps concurrent sends in order
		try {
			conn.writer.execute(() -> {
				try {
					conn.out.write(bytes);
					conn.out.flush();
					call.resolve();
				} catch (IOException e) {
					call.reject("write to socket " + id + " failed — " + e);
					closeInternal(id, "write failed: " + e.getMessage());
				}
			});
		} catch (RejectedExecutionException e) {
			call.reject("socket " + id + " is not open");
		}
	}

	@PluginMethod
	public void close(PluginCall call) {
		Integer id = call.getInt("id");
		if (id != null) closeInternal(id, null);
		call.resolve();
	}

	private void startReader(int id, Connection conn) {
		new Thread(() -> {
			byte[] buf = new byte[16 * 1024];
			String error = null;
			try {
				InputStream in = conn.socket.getInputStream();
				int n;
				while ((n = in.read(buf)) >= 0) {
					// read only returns 0 for an empty buffer, so this mostly guards against
					// emitting empty payloads.
					if (n == 0) continue;
					JSObject ev = new JSObject();
					ev.put("id", id);
					ev.put("data", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP));
					notifyListeners("socketData", ev);
				}
				// Clean EOF — no error
			} catch (IOException e) {
				// When closeInternal closed the socket on purpose, the resulting read exception is
				// not reported as an error.
				if (!conn.closed) error = String.valueOf(e);
			}
			closeInternal(id, error);
		}, "evlerex-read-" + id).start();
	}

	private void closeInternal(int id, String error) {
		// The concurrent map's remove succeeds for one caller only, so each id gets exactly one
		// socketClose even when reader, writer and close race.
		Connection conn = connections.remove(id);
		if (conn == null) return;
		conn.closed = true;
		// Writes already queued still run, fail on the closed socket and reject their own calls.
		conn.writer.shutdown();
		try {
			conn.socket.close();
		} catch (IOException ignored) {
		}
		JSObject ev = new JSObject();
		ev.put("id", id);
		if (error != null) ev.put("error", error);
		notifyListeners("socketClose", ev);
	}

	private static final class Connection {
		final Socket socket;
		final OutputStream out;
		final ExecutorService writer = Executors.newSingleThreadExecutor();
		volatile boolean closed = false;

		Connection(Socket s) throws IOException {
			this.socket = s;
			this.out = s.getOutputStream();
		}
	}
}
