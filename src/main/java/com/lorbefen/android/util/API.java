/*
 * Wraps a fixed set of HTTP endpoints of one remote service behind a process-wide singleton that
 * must be set up with initialize before getInstance is used. Each public method packs its
 * arguments into a string map and passes it to sendRequest. sendRequest starts an APIAsyncTask
 * only when one of three semaphore permits is free, and returns whether it did. The task adds the
 * identity and device fields, sends a GET or a form-encoded POST, and reduces the reply to either
 * a JSON object whose result field is ok or an error code and message. On the main thread it then
 * calls one handler method and returns the permit.
 */
package com.lorbefen.android.util;

import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class API {

	/**
	 * Names of the query or form fields that every request carries besides its own arguments; the
	 * rpin field is added only when a non-blank pin is set.
	 */
	public static final String HTTP_PARAM_NAME_RPIN = "rpin";
	public static final String HTTP_PARAM_NAME_UNIQUE_ID = "unique_id";
	public static final String HTTP_PARAM_NAME_DEVICE = "device";
	public static final String HTTP_PARAM_NAME_VERSION = "version";
	public static final String HTTP_PARAM_NAME_PACKAGE = "package";
	/**
	 * Sent as the value of the platform field, while the device field carries the model reported
	 * by Build.MODEL.
	 */
	public static final String DEVICE = "Android";
	public static final String HTTP_PARAM_NAME_OS = "platform";
	public static final String HTTP_PARAM_NAME_OS_VERSION = "os_version";
	
	/**
	 * Endpoint suffixes are appended directly to this base, so it must end with a slash.
	 */
	private static final String ENDPOINT_URL_BASE = "https://www.service.example/api/smart-phone/";
	/**
	 * Created once by initialize and never replaced afterwards.
	 */
	private static API singleton;
	/**
	 * Upper bound on requests in flight at once; a call made while all permits are held is refused
	 * rather than queued.
	 */
	private static final int CONCURRENT_CONNECTION_NUMBER = 3;
	
	/**
	 * Used as both the connect timeout and the socket read timeout, and read each time a request
	 * is built, so a change affects only requests built later.
	 */
	private int requestTimeout = 25000; // in ms
	private Semaphore connectionPool;
	private String appVersion;
	private String uniqueID;
	private String packageName;
	/**
	 * Can be changed after initialization through setRPIN; a null or blank value leaves the rpin
	 * field out of requests.
	 */
	private String remotePin;
	
	/**
	 * Each constant maps to the path segment appended to the base URL, and is passed back to the
	 * callback so one handler can tell the replies apart.
	 */
	public enum Endpoint {
		GetBalance("pin-balance"),
		GetRecent("call-history"),
		SetDirectDial("direct-dial-set"),
		UnsetDirectDial("direct-dial-unset"),
		Refill("refill"),
		SetupAutoRefill("setup-auto-refill"),
		SetupAccount("setup-account"),
		UpdateMyAccount("update-my-account"),
		ReferralInfo("referral-info"),
		WebCall("web-call"),
		Invite("invite"),
		RegisterC2DM("register-notification"),
		Update("update"),
		Verify("verify"),
		GetRate("rate"),
		SaveContacts("save-contacts"),
		LorbefenContacts("lorbefen-contacts"),
		RequestCall("request-call"),
		AcceptCall("accept-call"),
		DismissCall("dismiss-call");
		
		private String urlSuffix;
		
		private Endpoint(String urlSuffix) {
			this.urlSuffix = urlSuffix;
		}
		
		public String getUrlSuffix() {
			return this.urlSuffix;
		}
	}
	
	private static final String JSON_FIELD_RESULT = "result";
	private static final String JSON_FIELD_RESULT_VALUE_OK = "ok";
	private static final String JSON_FIELD_MESSAGE = "message";
	
	/**
	 * The fairness flag has no effect on tryAcquire(), which takes a free permit at once
	 * regardless of waiting threads; this class never blocks on the semaphore.
	 */
	private API() {
		connectionPool = new Semaphore(CONCURRENT_CONNECTION_NUMBER, true);
	}
	
	/**
	 * Only the first call creates the instance and stores these values; later calls return without
	 * doing anything, so a new pin must be given through setRPIN instead.
	 */
	public static void initialize(String remotePin, String uniqueID, String appVersion, String packageName) {
		if(singleton == null) {
			synchronized(API.class) {
				if(singleton == null) {
					singleton = new API();
					singleton.remotePin = remotePin;
					singleton.uniqueID = uniqueID;
					singleton.appVersion = appVersion;
					singleton.packageName = packageName;
				}
			}
		}
	}
	
	/**
	 * Throws a RuntimeException instead of returning null when initialize has not run yet.
	 */
	public static API getInstance() {
		if(singleton == null) {
			throw new RuntimeException("Must call 'initialize' method first.");
		}
		return singleton;
	}
	
	/**
	 * Like every public request method, returns true when the request was started and a callback
	 * will follow. It returns false when all three permits were taken, and in that case no
	 * callback is made.
	 */
	public boolean getBalance(APICallbackHandler callbackHandler) {
		return getBalance(callbackHandler, null);
	}

	/**
	 * userData is not sent to the server; it is handed back unchanged to whichever callback method
	 * runs.
	 */
	public boolean getBalance(APICallbackHandler callbackHandler, Object userData) {
		return sendRequest(Endpoint.GetBalance, null, callbackHandler, userData);
	}
	
	public boolean getRate(APICallbackHandler callbackHandler, String destination) {
		return getRate(callbackHandler, destination, null);
	}
	
	public boolean getRate(APICallbackHandler callbackHandler, String destination, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("destination", destination);
		return sendRequest(Endpoint.GetRate, params, callbackHandler, userData);
	}

	public boolean getRecent(APICallbackHandler callbackHandler) {
		return getRecent(callbackHandler, null);
	}
	
	public boolean getRecent(APICallbackHandler callbackHandler, Object userData) {
		TimeZone timezone = TimeZone.getDefault();
		// Offset of the current local zone from UTC in hours, daylight saving included. For
		// example, an offset of 19800000 ms gives 19800000 / 3600000 = 5.5, sent as gmt=5.5, and a
		// zone eight hours behind gives -8.0.
		float gmt = (float)timezone.getOffset(new Date().getTime()) / (float)(60 * 60 * 1000);

		Map<String, String> params = new HashMap<String, String>();
		params.put("gmt", String.valueOf(gmt));
		return sendRequest(Endpoint.GetRecent, params, callbackHandler, userData);
	}
	
	public boolean setDirectDial(APICallbackHandler callbackHandler, int slot, String destination, String name) {
		return setDirectDial(callbackHandler, slot, destination, name, null);
	}
	
	public boolean setDirectDial(APICallbackHandler callbackHandler, int slot, String destination, String name, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("slot", String.valueOf(slot));
		params.put("destination", destination);
		// The name field is left out when null, while slot and destination are always sent.
		if(name != null) {
			params.put("name", name);
		}
		
		return sendRequest(Endpoint.SetDirectDial, params, callbackHandler, userData);
	}

	public boolean unsetDirectDial(APICallbackHandler callbackHandler, int slot) {
		return unsetDirectDial(callbackHandler, slot, null);
	}
	
	public boolean unsetDirectDial(APICallbackHandler callbackHandler, int slot, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("slot", String.valueOf(slot));
		
		return sendRequest(Endpoint.UnsetDirectDial, params, callbackHandler, userData);
	}
	
	public boolean refill(APICallbackHandler callbackHandler, String amount) {
		return refill(callbackHandler, amount, null);
	}
	
	public boolean refill(APICallbackHandler callbackHandler, String amount, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("amount", amount);
		
		return sendRequest(Endpoint.Refill, params, callbackHandler, userData);
	}

	public boolean setupAutoRefill(APICallbackHandler callbackHandler, String amount) {
		return setupAutoRefill(callbackHandler, amount, null);
	}
	
	public boolean setupAutoRefill(APICallbackHandler callbackHandler, String amount, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("amount", amount);
		
		return sendRequest(Endpoint.SetupAutoRefill, params, callbackHandler, userData);
	}
	
	public boolean setupAccount(APICallbackHandler callbackHandler, String phone, String countryIso, String code) {
		return setupAccount(callbackHandler, phone, countryIso, code, null);
	}	
	
	public boolean setupAccount(APICallbackHandler callbackHandler, String phone, String countryIso, String code, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("country_iso", countryIso);
		params.put("code", code);
		
		return sendRequest(Endpoint.SetupAccount, params, callbackHandler, userData);
	}
	
	public boolean updateMyAccount(APICallbackHandler callbackHandler) {
		return updateMyAccount(callbackHandler, null);
	}	
	
	public boolean updateMyAccount(APICallbackHandler callbackHandler, Object userData) {
		return sendRequest(Endpoint.UpdateMyAccount, null, callbackHandler, userData);
	}
	
	public boolean referralInfo(APICallbackHandler callbackHandler) {
		return referralInfo(callbackHandler, null);
	}

	public boolean referralInfo(APICallbackHandler callbackHandler, Object userData) {
		return sendRequest(Endpoint.ReferralInfo, null, callbackHandler, userData);
	}

	public boolean webCall(APICallbackHandler callbackHandler, String to) {
		return webCall(callbackHandler, to, null);
	}
	
	public boolean webCall(APICallbackHandler callbackHandler, String to, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("to", to);
		
		return sendRequest(Endpoint.WebCall, params, callbackHandler, userData);
	}
	
	public boolean invite(APICallbackHandler callbackHandler, Map<String, String> phoneNumbers, boolean isFreeCall) {
		return invite(callbackHandler, phoneNumbers, isFreeCall, null);
	}
	
	public boolean invite(APICallbackHandler callbackHandler, Map<String, String> phoneNumbers, boolean isFreeCall, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		// The flag is sent as 1 or 0, not as true or false.
		params.put("free_call", isFreeCall ? "1" : "0");
		if(phoneNumbers != null) {
			for(Map.Entry<String, String> entry : phoneNumbers.entrySet()) {
				// Each entry becomes a bracketed field, so a key 0 with value 5551234 is sent as
				// numbers[0]=5551234; a null map sends only the flag.
				params.put("numbers[" + entry.getKey() + "]", entry.getValue());
			}
		}
		
		// Sent as a form-encoded POST body instead of a query string.
		return sendRequest(Endpoint.Invite, params, callbackHandler, userData, HttpMethod.Post);
	}
	
	public boolean registerC2DM(APICallbackHandler callbackHandler, String registrationId) {
		return registerC2DM(callbackHandler, registrationId, null);
	}
	
	public boolean registerC2DM(APICallbackHandler callbackHandler, String registrationId, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("notification_id", registrationId);
		// The gcm field is always sent with the text true.
		params.put("gcm", "true");
		
		return sendRequest(Endpoint.RegisterC2DM, params, callbackHandler, userData, HttpMethod.Post);
	}
	
	public boolean update(APICallbackHandler callbackHandler) {
		return update(callbackHandler, null);
	}

	public boolean update(APICallbackHandler callbackHandler, Object userData) {
		return sendRequest(Endpoint.Update, null, callbackHandler, userData);
	}
	
	public boolean verify(APICallbackHandler callbackHandler, String phone) {
		return verify(callbackHandler, phone, null);
	}
	
	public boolean verify(APICallbackHandler callbackHandler, String phone, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		return sendRequest(Endpoint.Verify, params, callbackHandler, userData);
	}
	
	public boolean saveContacts(APICallbackHandler callbackHandler, Map<String, String> contacts) {
		return saveContacts(callbackHandler, contacts, null);
	}
	
	public boolean saveContacts(APICallbackHandler callbackHandler, Map<String, String> contacts, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		if(contacts != null) {
			for(Map.Entry<String, String> entry : contacts.entrySet()) {
				// Uses the same bracket scheme as invite, with the ab prefix; an empty or null map
				// still sends a request carrying only the common fields.
				params.put("ab[" + entry.getKey() + "]", entry.getValue());
			}
		}
		
		return sendRequest(Endpoint.SaveContacts, params, callbackHandler, userData, HttpMethod.Post);
	}
	
	public boolean getLorbefenContacts(APICallbackHandler callbackHandler) {
		return getLorbefenContacts(callbackHandler, null);
	}
	
	public boolean getLorbefenContacts(APICallbackHandler callbackHandler, Object userData) {
		return sendRequest(Endpoint.LorbefenContacts, null, callbackHandler, userData);
	}
	
	public boolean requestCall(APICallbackHandler callbackHandler, String destination) {
		return requestCall(callbackHandler, destination, null);
	}
	
	public boolean requestCall(APICallbackHandler callbackHandler, String destination, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("to", destination);
		return sendRequest(Endpoint.RequestCall, params, callbackHandler, userData);
	}
	
	public boolean acceptCall(APICallbackHandler callbackHandler, String origination) {
		return acceptCall(callbackHandler, origination, null);
	}
	
	public boolean acceptCall(APICallbackHandler callbackHandler, String origination, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", origination);
		return sendRequest(Endpoint.AcceptCall, params, callbackHandler, userData);
	}
	
	public boolean dismissCall(APICallbackHandler callbackHandler, String origination) {
		return dismissCall(callbackHandler, origination, null);
	}
	
	public boolean dismissCall(APICallbackHandler callbackHandler, String origination, Object userData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", origination);
		return sendRequest(Endpoint.DismissCall, params, callbackHandler, userData);
	}
	
	private boolean sendRequest(Endpoint endpoint, Map<String, String> parameters, APICallbackHandler apiCallbackHandler, Object userData) {
		// Requests without an explicit method go out as GET with the parameters in the query
		// string.
		return sendRequest(endpoint, parameters, apiCallbackHandler, userData, HttpMethod.Get);
	}
	
	private boolean sendRequest(Endpoint endpoint, Map<String, String> parameters, APICallbackHandler apiCallbackHandler, Object userData, HttpMethod method) {
		// Non-blocking: takes a permit if one of the three is free, otherwise returns false at
		// once. The permit is released only in APIAsyncTask.onPostExecute, so each started task
		// must reach that method.
		boolean connectionIsAvailable = connectionPool.tryAcquire();
		
		if(connectionIsAvailable) {
			APIAsyncTask asyncTask = new APIAsyncTask(endpoint, parameters, apiCallbackHandler, method, userData);
			// doInBackground runs off the main thread; onPostExecute, which calls the handler,
			// runs on the main thread.
			asyncTask.execute();
		}
		
		return connectionIsAvailable;
	}
	
	/**
	 * Exactly one of these methods is called for each started request, on the main thread. In
	 * onRequestFail, code is the HTTP status for a non-200 reply, 408 for a timeout and 420 for
	 * other failures.
	 */
	public interface APICallbackHandler {
		public void onRequestSuccess(Endpoint endpoint, JSONObject result, Object userData);
		public void onRequestFail(Endpoint endpoint, int code, String message, Object userData);
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	
	private String getRPIN() {
		return this.remotePin;
	}

	/**
	 * Takes effect for requests whose background step builds its parameters after this call.
	 */
	public void setRPIN(String pin) {
		this.remotePin = pin;
	}

	private String getVersion() {
		return this.appVersion;
	}
	
	private String getPackageName() {
		return this.packageName;
	}
	
	private String getDevice() {
		return DEVICE;
	}
	
	private String getUniqueID() {
		return this.uniqueID;
	}
	
	public static enum HttpMethod {
		Get, Post
	}
	
	/**
	 * Holds either a parsed reply or an error; the constructor chosen sets isError, and
	 * onPostExecute reads only the fields that match it.
	 */
	private class APIAsyncTaskResult {
		boolean isError = false;
		int errorCode;
		String message;
		JSONObject result;
		
		private APIAsyncTaskResult(int errorCode, String message) {
			this.isError = true;
			this.errorCode = errorCode;
			this.message = message;
		}
		
		private APIAsyncTaskResult(JSONObject result) {
			this.isError = false;
			this.result= result;
		}
	}
	
	/**
	 * Carries one request from the background thread to the callback. Its result is never null,
	 * because both sendRequest and doInBackground turn failures into an error result.
	 */
	private class APIAsyncTask extends AsyncTask<Void, Void, APIAsyncTaskResult> {
		
		private APICallbackHandler apiCallbackHandler;
		private Endpoint endpoint;
		private Map<String, String> parameters;
		private HttpMethod method;
		private Object userData;
		
		private APIAsyncTask(Endpoint endpoint, Map<String, String> parameters, APICallbackHandler apiCallbackHandler, HttpMethod method, Object userData) {
			this.endpoint = endpoint;
			this.parameters = parameters;
			this.apiCallbackHandler = apiCallbackHandler;
			this.userData = userData;
			this.method = method;
		}

		@Override
		protected APIAsyncTaskResult doInBackground(Void... params) {
			APIAsyncTaskResult result;
			try {
				// the system property lorbefen.api, when set, points the app at another server
				result = sendRequest(System.getProperty("lorbefen.api", ENDPOINT_URL_BASE) + endpoint.getUrlSuffix(), parameters, method);
			}
			catch(Throwable t) {
				// Any throwable escaping the request step becomes error 420 with the no-connection
				// message, so onPostExecute always gets a result.
				result = handleException(420, t);
			}
			return result;
		}

		@Override
		protected void onPostExecute(APIAsyncTaskResult result) {
			// Without the finally, an exception thrown by the handler would keep the permit held
			// for good, and after three such failures every request would be refused.
			try {
				if(result.isError) {
					apiCallbackHandler.onRequestFail(endpoint, result.errorCode, result.message, userData);
				}
				else {
					apiCallbackHandler.onRequestSuccess(endpoint, result.result, userData);
				}
			}
			finally {
				// release connection in all cases
				connectionPool.release();
			}
		}
		
		private APIAsyncTaskResult sendRequest(String request, Map<String, String> parameters, HttpMethod method) {
			// Caller arguments come first, then the common fields in this fixed order: rpin when
			// set, unique_id, version, package, platform, os_version and device.
			List<NameValuePair> httpParams = new LinkedList<NameValuePair>();
			if(parameters != null) {
				for(Map.Entry<String, String> parameter : parameters.entrySet()) {
					httpParams.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
				}
			}
			
			String rpin = API.this.getRPIN();
			// A pin made only of spaces counts as absent.
			if(rpin != null && rpin.trim().length() > 0) {
				httpParams.add(new BasicNameValuePair(HTTP_PARAM_NAME_RPIN, rpin));
			}
			httpParams.add(new BasicNameValuePair(HTTP_PARAM_NAME_UNIQUE_ID, API.this.getUniqueID()));
			httpParams.add(new BasicNameValuePair(HTTP_PARAM_NAME_VERSION, API.this.getVersion()));
			httpParams.add(new BasicNameValuePair(HTTP_PARAM_NAME_PACKAGE, API.this.getPackageName()));
			httpParams.add(new BasicNameValuePair(HTTP_PARAM_NAME_OS, API.this.getDevice()));
			httpParams.add(new BasicNameValuePair(HTTP_PARAM_NAME_OS_VERSION, Build.VERSION.RELEASE));
			httpParams.add(new BasicNameValuePair(HTTP_PARAM_NAME_DEVICE, Build.MODEL));
			
			HttpUriRequest httpRequest;
			
			switch(method) {
			case Get :
				// The parameters are percent-encoded as UTF-8 and appended after a question mark;
				// the common fields mean the list is never empty.
				httpRequest = new HttpGet(request + "?" + URLEncodedUtils.format(httpParams, "utf-8"));
				break;
				
			case Post :
				httpRequest = new HttpPost(request);
				try {
					((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(httpParams, "utf-8"));
				}
				catch(UnsupportedEncodingException ex) {
					return handleException(420, ex);
				}
				break;
				
			default :
				// Reached only if HttpMethod gains a constant that is not handled above.
				return createFailureResult(420, "HTTP Method " + method + " is not supported.");
			}
			
			HttpParams httpParameters = new BasicHttpParams();
			
			// Both timeouts take the same value, so a slow server can take up to that long to
			// connect and again up to that long between reads.
			HttpConnectionParams.setConnectionTimeout(httpParameters, API.this.getRequestTimeout());
			HttpConnectionParams.setSoTimeout(httpParameters, API.this.getRequestTimeout());
			
			httpRequest.setParams(httpParameters);
			
			APIAsyncTaskResult result;
			// A fresh client is made for each request; nothing is shared between calls apart from
			// the semaphore count.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse response = httpclient.execute(httpRequest);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Converts the body with the platform default charset.
					String responseString = out.toString();

					JSONObject jsonObject;
					try {
						// A body that is not JSON, or whose top value is an array or plain value,
						// fails the parse or the cast. It is reported as the temporary-unavailable
						// message with code 420.
						jsonObject = (JSONObject) new JSONTokener(responseString).nextValue();
					}
					catch(Exception e) {
						String message = "Service temporarily unavailable, please try again later.";
						return createFailureResult(420, message);
					}

					// A missing result or message field throws a JSON exception that the outer
					// catch turns into code 420 with the no-connection message.
					String resultCode = jsonObject.getString(JSON_FIELD_RESULT);
					// Compared ignoring case, so OK and Ok also count as success; any other value
					// is a failure whose text comes from the message field.
					if(JSON_FIELD_RESULT_VALUE_OK.equalsIgnoreCase(resultCode)) {
						result = new APIAsyncTaskResult(jsonObject);
					}
					else {
						String message = jsonObject.getString(JSON_FIELD_MESSAGE);
						result = createFailureResult(420, message);
					}
				}
				else {
					String message = "Service temporarily unavailable, please try again later.";
					// Here the HTTP status itself becomes the error code, for example 503, instead
					// of 420.
					result = new APIAsyncTaskResult(statusLine.getStatusCode(), message);
				}
			}
			catch(UnknownHostException e) {
				// A failed host lookup is reported as a missing connection with code 420.
				result = createFailureResult(420, "No Internet connection.");
			}
			catch(ConnectTimeoutException ex) {
				// Connection and read timeouts both map to 408 with the no-connection message.
				result = handleException(408, ex);
			}
			catch(SocketTimeoutException ex) {
				result = handleException(408, ex);
			}
			catch(Exception ex) {
				result = handleException(420, ex);
			}
			return result;
		}
		
		/**
		 * Ignores the throwable and returns the no-connection message with the given code, so
		 * callers see the same text for every exception.
		 */
		private APIAsyncTaskResult handleException(int errorCode, Throwable t) {
			return new APIAsyncTaskResult(errorCode, "No Internet connection.");
		}
		
		/**
		 * Unlike handleException, keeps the message supplied by the caller.
		 */
		private APIAsyncTaskResult createFailureResult(int errorCode, String message) {
			return new APIAsyncTaskResult(errorCode, message);
		}
	}
}
