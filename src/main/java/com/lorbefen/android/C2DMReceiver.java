/*
 * Handles Google C2DM broadcasts: registration results and pushed messages. A registration result
 * initializes the API client with the stored remote pin, device id, app version and package name,
 * then sends the registration id to the server, and the success callback stores it through CMF. A
 * pushed message is ignored during a SIP call. Otherwise it can dismiss the incoming-call screen
 * through a local broadcast, open the IncomingCall activity, or post a status-bar notification.
 * The static register and unregister methods start the C2DM service that later produces these
 * broadcasts.
 */
package com.lorbefen.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;
import com.lorbefen.android.util.SipManager;

import org.json.JSONObject;

public class C2DMReceiver extends BroadcastReceiver implements API.APICallbackHandler{
	
	public static final String KEY_NOTIFICATION_INCOMING_CALL = "incoming";
	public static final String KEY_NOTIFICATION_MISSED_CALL = "dismiss";
	public static final String KEY_NOTIFICATION_TITLE = "title";
	public static final String KEY_NOTIFICATION_MESSAGE = "message";
	public static final String KEY_NOTIFICATION_TICKER = "ticker";
	public static final String KEY_NOTIFICATION_ID = "id";
	public static final String KEY_NOTIFICATION_TAB = "tab";
	public static final String KEY_NOTIFICATION_INCOMING_USER = "user";
	
    private static final String TAG = "lorbefen-gcm";
    
    /**
     * Set only in handleRegistration; onRequestSuccess relies on it, so the success callback needs
     * registration to have run on this same receiver instance.
     */
    private CMF cmf;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		// Any other action is ignored.
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
    }

	
	private void handleRegistration(Context context, Intent intent) {
	    String error = intent.getStringExtra("error");
	    
	    // A registration result that carries an error extra is dropped without retry or logging.
	    if (error == null){
	    	String registration_id =  intent.getStringExtra("registration_id");
	    	cmf = CMF.getInstance(context);
			
			// Initialize Api class for API calls;
			String remotePin = cmf.getRemotePin();
			String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			String appVersion = cmf.getAppVersion();
			API.initialize(remotePin, deviceId, appVersion, context.getPackageName());		
			
	    	// The registration id is passed a second time as userData so that onRequestSuccess can
	    	// read it back and store it.
	    	API.getInstance().registerC2DM(this,registration_id,registration_id);   	
	    } 
	}


	@Override
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject result,
			Object userData) {
		Log.d(TAG, "registration success");
		// userData is the registration id handed to registerC2DM above.
		String registration_id =  String.valueOf(userData);
		cmf.setC2DMRegistrationId(registration_id);

	}


	@Override
	public void onRequestFail(API.Endpoint endpoint, int code, String message,
			Object userData) {
		Log.d(TAG, "registration failed");
		
	}


	/**
	 * The dismiss check and the incoming-call check are independent, so one message can both
	 * dismiss the current call screen and fall through to either branch below.
	 */
	private void handleMessage(Context context, Intent intent) {
		Log.d(TAG, "received gcm message");
		//If user is in a call, do nothing
		if(!SipManager.isInCall()){
			
			// check if it is a missed call
			String missed_call = intent.getStringExtra(KEY_NOTIFICATION_MISSED_CALL);
			if(missed_call != null){
				Log.d(TAG, "missed call");
				//dismiss incoming call notification
				Intent dismissIntent = new Intent(IncomingCall.DISMISS_CALL);
				LocalBroadcastManager.getInstance(context).sendBroadcast(dismissIntent);
			}
			
			String incoming_caller = intent.getStringExtra(KEY_NOTIFICATION_INCOMING_CALL);
			String sipUserName = intent.getStringExtra(KEY_NOTIFICATION_INCOMING_USER);
			// Both the caller and the SIP user name must be present. Any other message, including
			// a dismiss-only one, goes to the notification branch.
			if (incoming_caller != null && sipUserName != null){
				Log.d(TAG, "incoming call: "+incoming_caller);
				//open incoming call activity
				Intent i = new Intent(context, IncomingCall.class);
				i.putExtra(IncomingCall.INCOMING_NUMBER, incoming_caller);
				i.putExtra(IncomingCall.INCOMING_SIP_USER, sipUserName);
				// Needed because the activity is started from a receiver context, not from an
				// activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else{
				String title = intent.getStringExtra(KEY_NOTIFICATION_TITLE);
				String message = intent.getStringExtra(KEY_NOTIFICATION_MESSAGE);
				String ticker = intent.getStringExtra(KEY_NOTIFICATION_TICKER);
				String tab = intent.getStringExtra(KEY_NOTIFICATION_TAB);
				// The notification branch needs a numeric id extra; parseInt throws on a missing
				// or non-numeric value.
				int notificationId = Integer.parseInt(intent.getStringExtra(KEY_NOTIFICATION_ID));
				
				Intent notificationIntent = new Intent(context, LorbefenTab.class);
				notificationIntent.putExtra("start_tab", tab);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
		        // The notification id doubles as the request code, so each id gets its own
		        // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one so that the new
		        // start_tab extra is used.
		        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		        Notification notification = new Notification(R.drawable.icon, ticker, System.currentTimeMillis());
		        notification.setLatestEventInfo(context, title, message, pendingIntent);
		        notification.defaults = Notification.DEFAULT_SOUND;
		        // Assigned rather than OR-ed, so auto-cancel is the only flag: tapping removes the
		        // notification. Posting with an id already shown replaces that notification.
		        notification.flags = Notification.FLAG_AUTO_CANCEL;
		        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        nm.notify(notificationId, notification);
			}	
		}
	}
	
	
	
	public static void register(Context context) {
		Log.d(TAG, "registering");
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The "app" PendingIntent identifies this application to the C2DM service; the sender
		// comes from a string resource.
		registrationIntent.putExtra("app",
			    PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", context.getString(R.string.gcm_sender));
			context.startService(registrationIntent);
    }
    public static void unregister(Context context) {
    	Log.d(TAG, "unregistering");
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		registrationIntent.putExtra("app",
			    PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(registrationIntent);
	}
}
