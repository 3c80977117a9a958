/*
 * Stand-in for the app's HTTP server, which can't be had here: plain HTTP on 127.0.0.1, its state
 * in memory, serving the endpoints the app calls under /api/smart-phone/. Every answer is computed
 * from the request; replies are JSON with "result":"ok", or "result":"error" and a "message".
 * The verification code it makes is written to its output in place of the SMS. No part of the
 * app: the tests and the start run it.
 */
package com.lorbefen.server;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	public static final String PATH = "/api/smart-phone/";
	private static final double START_CREDIT = 10.0;
	private static final int TYPE_PHONE = 1, TYPE_FREE = 2, TYPE_MISSED = 3;
	/** Cents a minute by region: phone, VoIP. */
	private static final Map<String, double[]> RATES = new HashMap<String, double[]>();
	static {
		RATES.put("US", new double[] {1.0, 0.5});
		RATES.put("CA", new double[] {1.0, 0.5});
		RATES.put("GB", new double[] {2.0, 1.0});
		RATES.put("MX", new double[] {4.5, 2.5});
		RATES.put("IN", new double[] {1.5, 0.9});
		RATES.put("PH", new double[] {9.0, 6.0});
	}
	private static final double[] OTHER_RATE = {12.0, 8.0};

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Account> accountsByPhone = new LinkedHashMap<String, Account>();
	private final Map<String, Account> accountsByPin = new HashMap<String, Account>();
	private final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();
	private final Map<String, String> lastMethods = new HashMap<String, String>();

	private static class Account {
		String phone, countryIso, rpin, sipUser, sipPassword, notificationId;
		final List<Object[]> calls = new ArrayList<Object[]>(); // time, number, minutes, cost, type
	}

	public ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** The address the app's lorbefen.api setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	/** The parameters of the last request to an endpoint, or null. */
	public synchronized Map<String, String> last(String endpoint) {
		return lastRequests.get(endpoint);
	}

	/** The HTTP method of the last request to an endpoint, or null. */
	public synchronized String lastMethod(String endpoint) {
		return lastMethods.get(endpoint);
	}

	/** The code last sent to a phone, as the user would read it in the SMS. */
	public synchronized String codeFor(String phone) {
		return codes.get(phone);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
		String query = "POST".equals(exchange.getRequestMethod())
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		Map<String, String> params = parse(query);
		JSONObject reply;
		synchronized (this) {
			lastRequests.put(endpoint, params);
			lastMethods.put(endpoint, exchange.getRequestMethod());
			try {
				reply = answer(endpoint, params);
			} catch (JSONException e) {
				reply = error(e.getMessage());
			}
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String endpoint, Map<String, String> p) throws JSONException {
		if ("verify".equals(endpoint)) {
			String phone = p.get("phone");
			if (phone == null || phone.isEmpty()) {
				return error("Missing phone number");
			}
			boolean skip = accountsByPhone.containsKey(phone);
			if (!skip) {
				String code = String.format(Locale.US, "%04d", random.nextInt(10000));
				codes.put(phone, code);
				System.out.println("SMS to " + phone + ": your verification code is " + code);
			}
			return ok().put("skip", skip);
		}
		if ("setup-account".equals(endpoint)) {
			String phone = p.get("phone");
			Account account = accountsByPhone.get(phone);
			String expected = (account != null) ? "" : codes.get(phone);
			if (expected == null || !expected.equals(p.get("code"))) {
				return error("The verification code is not right");
			}
			if (account == null) {
				account = new Account();
				account.phone = phone;
				account.rpin = String.format(Locale.US, "%08d", random.nextInt(100000000));
				account.sipUser = "u" + account.rpin;
				account.sipPassword = Long.toHexString(random.nextLong());
				accountsByPhone.put(phone, account);
				accountsByPin.put(account.rpin, account);
				codes.remove(phone);
			}
			account.countryIso = p.get("country_iso");
			return ok().put("rpin", account.rpin).put("access_numbers", new JSONArray(accessNumbers()));
		}

		Account account = accountsByPin.get(p.get("rpin"));
		if (account == null) {
			return error("Unknown account");
		}
		switch (endpoint) {
		case "pin-balance":
			double spent = 0;
			for (Object[] call : account.calls) {
				spent += (Double) call[3];
			}
			return ok().put("balance", String.format(Locale.US, "%.2f", START_CREDIT - spent));
		case "call-history":
			return history(account, p.get("gmt"));
		case "direct-dial-set":
			if (p.get("slot") == null || p.get("destination") == null) {
				return error("Missing slot or destination");
			}
			record(account, p.get("destination"), TYPE_PHONE);
			return ok();
		case "web-call":
			if (p.get("to") == null) {
				return error("Missing destination");
			}
			record(account, p.get("to"), TYPE_PHONE);
			return ok();
		case "request-call":
			if (p.get("to") == null) {
				return error("Missing destination");
			}
			record(account, p.get("to"), TYPE_FREE);
			return ok();
		case "dismiss-call":
			// the caller gave up: the called account has missed a call from the caller
			Account called = accountsByPhone.get(p.get("from"));
			if (called != null) {
				record(called, account.phone, TYPE_MISSED);
			}
			return ok();
		case "register-notification":
			account.notificationId = p.get("notification_id");
			return ok();
		case "invite":
			int invited = 0;
			for (String key : p.keySet()) {
				if (key.startsWith("numbers[")) {
					invited++;
				}
			}
			if (invited == 0) {
				return error("No one to invite");
			}
			String what = "1".equals(p.get("free_call")) ? "call me for free" : "get free calling credit";
			return ok().put("message", String.format("%s invites you to %s with Lorbefen: https://www.app-host.example/invite/%s",
					account.phone, what, account.rpin));
		case "rate":
			return rate(p.get("destination"));
		case "update":
			JSONArray others = new JSONArray();
			for (Account other : accountsByPhone.values()) {
				if (other != account) {
					others.put(other.phone);
				}
			}
			JSONObject settings = ok().put("voip_username", account.sipUser).put("voip_password", account.sipPassword)
					.put("voip_server", "localhost").put("voip_wifi", true).put("voip_3G", true)
					.put("lorbefen_contacts", others).put("invite_text", "Invite a friend, earn $5");
			// the access numbers are +1 numbers, a local call for the +1 countries' accounts alone
			if (account.phone.startsWith("+1")) {
				settings.put("autopin_access", accessNumbers().get(0)).put("autopin_pin", account.rpin).put("autopin_v2", true);
			}
			return settings;
		default:
			return error("Unknown request " + endpoint);
		}
	}

	private static List<String> accessNumbers() {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			numbers.add(String.format(Locale.US, "+121255501%02d", i));
		}
		return numbers;
	}

	/** A recorded call counts one minute at the destination's phone rate; a free one costs nothing. */
	private void record(Account account, String number, int type) {
		double cost = (type == TYPE_PHONE) ? rates(number)[0] / 100.0 : 0;
		account.calls.add(0, new Object[] {System.currentTimeMillis(), number, 1, cost, type});
	}

	/** Rows under "0", "1", ... newest first: 0 datetime, 1 own number, 2 number, 3 kind, 4 minutes, 5 cost, 6 type. */
	private JSONObject history(Account account, String gmt) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		double hours = (gmt != null) ? Double.parseDouble(gmt) : 0;
		sdf.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:%02d",
				(int) hours, (int) Math.round(Math.abs(hours - (int) hours) * 60))));
		JSONObject reply = ok();
		for (int i = 0; i < account.calls.size(); i++) {
			Object[] call = account.calls.get(i);
			int type = (Integer) call[4];
			reply.put(String.valueOf(i), new JSONArray().put(sdf.format(new Date((Long) call[0]))).put(account.phone)
					.put(call[1]).put(type == TYPE_FREE ? "free" : type == TYPE_MISSED ? "missed" : "phone")
					.put(String.valueOf(call[2])).put(String.format(Locale.US, "%.2f", call[3])).put(type));
		}
		return reply;
	}

	private double[] rates(String number) {
		try {
			Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, "US");
			double[] rate = RATES.get(phoneUtil.getRegionCodeForNumber(parsed));
			return (rate != null) ? rate : OTHER_RATE;
		} catch (NumberParseException e) {
			return OTHER_RATE;
		}
	}

	private JSONObject rate(String destination) throws JSONException {
		if (destination == null) {
			return error("Missing destination");
		}
		double[] rate = rates(destination);
		JSONObject reply = ok().put("phone", rate[0]).put("voip", rate[1]);
		try {
			Phonenumber.PhoneNumber parsed = phoneUtil.parse(destination, "US");
			if (phoneUtil.getNumberType(parsed) == PhoneNumberUtil.PhoneNumberType.MOBILE) {
				reply.put("mobile", true);
			}
		} catch (NumberParseException e) {
			// not a number: no mobile flag
		}
		return reply;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "ok");
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("result", "error").put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = (eq < 0) ? pair : pair.substring(0, eq);
				String value = (eq < 0) ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
