/*
 * Tests of the API client. handler turns each callback into one string in answers. The first test
 * runs against Host's server and checks what was sent. The others point the client at a local JDK
 * HttpServer, whose contexts serve() sets up, by setting the lorbefen.api property. They read the
 * answer after Host.settle(), which waits until all of the API's requests are done. The release
 * latch holds the "slow" context open until it is counted down, by the test or by stopServer().
 */
package com.lorbefen.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The API client's contract: what a request sends, and how each answer comes back. */
public class ApiTest extends Hosted {

	/**
	 * Synchronized because callbacks may add to it while the test thread reads it.
	 */
	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
	private final API.APICallbackHandler handler = new API.APICallbackHandler() {
		public void onRequestSuccess(API.Endpoint endpoint, JSONObject result, Object userData) {
			// Success shows as "<endpoint> ok <userData>", for example "WebCall ok tag".
			answers.add(endpoint + " ok " + userData);
		}

		public void onRequestFail(API.Endpoint endpoint, int code, String message, Object userData) {
			// Failure shows as "<code> <message>", for example "420 Account blocked".
			answers.add(code + " " + message);
		}
	};
	private HttpServer server;
	/**
	 * A count of 1, so one countDown() frees every blocked handler at once.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/** A server answering every path below /NAME/ with a status and a body. */
	private void serve(String name, int status, String body) {
		// A context matches every path below its prefix, so whatever endpoint the client appends
		// lands here.
		server.createContext("/" + name + "/", exchange -> {
			if ("slow".equals(name)) {
				try {
					release.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the response is still sent.
					Thread.currentThread().interrupt();
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Declaring the byte length, not the character count, keeps a multibyte body's length
			// right.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	private String answerFrom(String base) throws Exception {
		// Redirects later requests, the same way Host.start() aims the app at its server.
		System.setProperty("lorbefen.api", base);
		answers.clear();
		assertTrue(API.getInstance().getBalance(handler));
		Host.settle();
		// Only the first answer counts; answers was cleared above.
		return answers.get(0);
	}

	@After
	public void stopServer() {
		// Released here as well, so a handler still blocked on slow cannot hold up stop(0).
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void requestsSendTheirParametersAndTheFixedOnesByGetOrPost() throws Exception {
		String pin = Host.signUp("+12125550185", "US");
		// These values are the fixed parameters every request must carry, checked below.
		API.initialize(pin, "device-185", "1.0", "com.lorbefen.android");
		API api = API.getInstance();
		assertTrue(api.webCall(handler, "+442079460958", "tag"));
		Host.settle();
		assertEquals("WebCall ok tag", answers.get(0));
		Map<String, String> sent = Host.server().last("web-call");
		assertEquals("GET", Host.server().lastMethod("web-call"));
		assertEquals("+442079460958", sent.get("to"));
		assertEquals(pin, sent.get("rpin"));
		assertEquals("device-185", sent.get("unique_id"));
		assertEquals("1.0", sent.get("version"));
		assertEquals("com.lorbefen.android", sent.get("package"));
		assertEquals("Android", sent.get("platform"));
		assertEquals(Build.VERSION.RELEASE, sent.get("os_version"));
		assertEquals(Build.MODEL, sent.get("device"));

		// This request must go by POST, with gcm=true alongside the id and PIN.
		assertTrue(api.registerC2DM(handler, "reg-185"));
		Host.settle();
		assertEquals("POST", Host.server().lastMethod("register-notification"));
		assertEquals("reg-185", Host.server().last("register-notification").get("notification_id"));
		assertEquals("true", Host.server().last("register-notification").get("gcm"));
		assertEquals(pin, Host.server().last("register-notification").get("rpin"));
	}

	@Test
	public void failuresComeBackWithTheirCodeAndMessage() throws Exception {
		API.initialize("12345678", "device-1", "1.0", "com.lorbefen.android");
		// Port 0 lets the system pick a free port, read back when building base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("refused", 200, "{\"result\":\"error\",\"message\":\"Account blocked\"}");
		serve("down", 503, "down");
		serve("garbled", 200, "[1,2]");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// A 200 reply with result "error" becomes code 420 with the server's own message.
		assertEquals("420 Account blocked", answerFrom(base + "refused/"));
		// HTTP 503 keeps its status, with a generic message.
		assertEquals("503 Service temporarily unavailable, please try again later.", answerFrom(base + "down/"));
		// A body that is not a JSON object gives 420 and the generic message.
		assertEquals("420 Service temporarily unavailable, please try again later.", answerFrom(base + "garbled/"));
		// .invalid never resolves, so the failure is reported as no connection.
		assertEquals("420 No Internet connection.", answerFrom("http://unknown-host.invalid/"));
	}

	@Test
	public void aFourthRequestWhileThreeAreInFlightIsRefused() throws Exception {
		API.initialize("12345678", "device-1", "1.0", "com.lorbefen.android");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per exchange, so all three blocked requests wait at the same time.
		server.setExecutor(Executors.newCachedThreadPool());
		serve("slow", 200, "{\"result\":\"ok\"}");
		server.start();
		System.setProperty("lorbefen.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow/");

		API api = API.getInstance();
		assertTrue(api.getBalance(handler, 1));
		assertTrue(api.getBalance(handler, 2));
		assertTrue(api.getBalance(handler, 3));
		// The fourth is refused while three are in flight; Host.settle waits for the same 3
		// connectionPool permits.
		assertFalse(api.getBalance(handler, 4));
		release.countDown();
		Host.settle();
		// The refused request produced no callback, so only 3 answers arrive.
		assertEquals(3, answers.size());
		// Once the answers are in, the freed slots let a new request through.
		assertTrue(api.getBalance(handler, 5));
		Host.settle();
	}
}
