package com.lorbefen.android.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import com.lorbefen.android.LorbefenTab;
import com.lorbefen.android.R;
import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;
import com.lorbefen.server.ApiServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, for the tests and the start: the stand-in server, the
 * device's network, contacts and media, a fresh app state, and waiting for the app's requests.
 */
public final class Host {

	private static ApiServer server;

	private Host() {
	}

	public static synchronized ApiServer server() throws Exception {
		if (server == null) {
			server = new ApiServer();
		}
		return server;
	}

	/** A fresh app: no singletons left from before, the API pointed at the stand-in, on WiFi. */
	public static Application start() throws Exception {
		ReflectionHelpers.setStaticField(API.class, "singleton", null);
		ReflectionHelpers.setStaticField(CMF.class, "instance", null);
		ReflectionHelpers.setStaticField(com.lorbefen.android.util.SipManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.lorbefen.android.util.InAppPurchase.class, "instance", null);
		ReflectionHelpers.setStaticField(com.lorbefen.android.CallBackListener.class, "savedVolume", null);
		com.lorbefen.android.billing.IabHelper.setPaying(false);
		System.setProperty("lorbefen.api", server().url());
		Application app = RuntimeEnvironment.getApplication();
		network(ConnectivityManager.TYPE_WIFI, 0);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ringback),
				new ShadowMediaPlayer.MediaInfo(100000, 0));
		return app;
	}

	/** The active network: a type of ConnectivityManager, or -1 for none. */
	public static void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (type < 0) ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** An account on the stand-in server, made as another device would make it. */
	public static JSONObject account(String phone, String countryIso) throws Exception {
		get("verify", "phone", phone);
		String code = server().codeFor(phone);
		return get("setup-account", "phone", phone, "country_iso", countryIso, "code", code == null ? "" : code);
	}

	/** Signs a phone up on the stand-in server and stores the account in the app, as Verify does. */
	public static String signUp(String phone, String countryIso) throws Exception {
		JSONObject reply = account(phone, countryIso);
		CMF cmf = CMF.getInstance(RuntimeEnvironment.getApplication());
		cmf.setupDirectDial(reply.getJSONArray("access_numbers"));
		cmf.setRemotePin(reply.getString("rpin"));
		cmf.setDirectDialSetting("US".equals(countryIso));
		cmf.setDevicePhoneNumber(phone);
		cmf.setCountryIso(countryIso);
		return reply.getString("rpin");
	}

	/** A request to the stand-in server, as another device would send it. */
	public static JSONObject get(String endpoint, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server().url() + endpoint + query).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs the main looper until the condition holds, while the app's requests go on in the background. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Lets time pass on the main looper, its delayed work running as it falls due. */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Runs the main looper until every request of the app has been answered and handled. */
	public static void settle() throws InterruptedException {
		until(() -> {
			API api = ReflectionHelpers.getStaticField(API.class, "singleton");
			return api == null || ReflectionHelpers.<Semaphore>getField(api, "connectionPool").availablePermits() == 3;
		});
	}

	/** The activity that a tab of LorbefenTab shows now. */
	public static Activity currentTab(LorbefenTab tabs) {
		TabHost tabHost = tabs.getTabHost();
		return tabs.getLocalActivityManager().getActivity(tabHost.getCurrentTabTag());
	}

	/** Presses the keypad's keys for each digit of a number. */
	public static void dial(Activity keypad, String digits) {
		for (char digit : digits.toCharArray()) {
			keypad.findViewById(keypad.getResources().getIdentifier("keypad_" + digit, "id", keypad.getPackageName())).performClick();
		}
	}

	/** Dials a number on a cleared keypad, presses Call and returns what the app then started. */
	public static Intent call(Activity keypad, String digits) throws InterruptedException {
		keypad.findViewById(R.id.keypad_delete).performLongClick();
		dial(keypad, digits);
		keypad.findViewById(R.id.call).performClick();
		settle();
		return nextStarted();
	}

	/** The next activity that the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The device's contacts, a name and a number each. */
	public static Contacts contacts(String... namesAndNumbers) {
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.contacts";
		Contacts provider = Robolectric.buildContentProvider(Contacts.class).create(info).get();
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			provider.rows.add(new Object[] {namesAndNumbers[i + 1], namesAndNumbers[i], Phone.TYPE_MOBILE});
		}
		return provider;
	}

	/** The contacts provider of the device: phone rows to read and look up by number or name, writes taken. */
	public static class Contacts extends ContentProvider {
		final List<Object[]> rows = new ArrayList<Object[]>();
		public final List<Uri> deleted = new ArrayList<Uri>();
		private long nextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE, Phone._ID, "raw_contact_id"});
			boolean lookup = uri.getPath().startsWith("/phone_lookup/");
			boolean byName = uri.getPath().equals("/data") && args != null;
			if (uri.getPath().startsWith("/data/phones") || lookup || byName) {
				for (Object[] row : rows) {
					if ((!lookup || row[0].equals(uri.getLastPathSegment())) && (!byName || row[1].equals(args[0]))) {
						cursor.addRow(new Object[] {row[0], row[1], row[2], rows.indexOf(row) + 1, rows.indexOf(row) + 1});
					}
				}
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(nextId++));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			deleted.add(uri);
			return 1;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
