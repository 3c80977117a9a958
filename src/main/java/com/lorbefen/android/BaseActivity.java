/*
 * Base for the app's screens, providing lifecycle setup, shared dialog helpers, device identity
 * lookups and call placement. onCreate inflates the subclass layout, obtains cmf, initializes API
 * with PIN, device id, version and package, and on newer OS versions registers for push and sends
 * a tracking event, so subclasses must call super.onCreate before using cmf. Calls go from
 * placeCall to placePhoneCall or the CallOptions screen; placePhoneCall picks direct dial,
 * auto-PIN dialing or a web callback. Asynchronous API replies come back to onRequestSuccess and
 * onRequestFail, which close the single shared loadingDialog.
 */
package com.lorbefen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONObject;

/**
 * Serves as click listener and API callback handler for every subclass; the default callbacks here
 * handle the call-related endpoints.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener, API.APICallbackHandler {
	protected static final String KEY_CALLTO = "callto";
	
	protected static final String KEY_CALLTO_NAME = "callto_name";
	
	protected static final String TAG = "lorbefen";
	/**
	 * Null until onCreate runs.
	 */
	protected CMF cmf;
	
	/**
	 * Created only when a WebCall request succeeds; onDestroy uses it to restore the sound
	 * settings silenced for the callback.
	 */
	protected CallBackListener callBackListener;
	
	/**
	 * Created lazily by showProgressDialog and reused afterwards rather than replaced.
	 */
	protected ProgressDialog loadingDialog;

	/**
	 * Child sub-class has to implement to provide the inflating layout id.
	 * 
	 * @return The layout id that will be inflated onCreate.
	 */
	protected abstract int getLayoutResourceId();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResourceId());
		cmf = CMF.getInstance(this);
		// Runs on every activity creation, so API always holds the current PIN, device id, version
		// and package.
		API.initialize(getRemotePin(), getUniqueId(), getAppVersion(), getPackageName());
		
		// Push registration happens only on API 8 and above, only while no registration id is
		// cached, and only once a remote PIN exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && cmf.getC2DMRegistrationId()== null) {
			if (getRemotePin()!=null)
				C2DMReceiver.register(this);
		}
		
		// AppsFlyer is only used on Android 2.3+
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_key));
			// Each screen reports its own class name as an event, for example Account sends
			// "Account".
			sendAppsflyerEvent(getClass().getSimpleName() );
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();

		cmf.activityResumed();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes silentSoundSettings from the WebCall branch of onRequestSuccess.
		if (callBackListener != null) {
			// reset
			callBackListener.restoreSoundSettings();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		cmf.activityPaused();
		// The shared progress dialog is closed whenever the screen leaves the foreground.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	public void onClick(View v) {
	}
	
	/**
	 * When hosted in a TabActivity, the menu key switches the parent to its fourth tab (index 3);
	 * returning false means no options menu is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		if (getParent() != null) {
			TabActivity parent = (TabActivity) getParent();
			TabHost tabs = parent.getTabHost();
			tabs.setCurrentTab(3);	
		}
		return false;
	}
	
	@Override
    public void onRequestSuccess(API.Endpoint endpoint, JSONObject result, Object userData) {
        if (loadingDialog != null) loadingDialog.dismiss();
        switch (endpoint) {
        case SetDirectDial:
        	// userData is the number passed as the last argument of setDirectDial in
        	// placePhoneCall; it is saved as a direct-dial entry and then dialed.
        	String callTo = (String) userData;
        	cmf.setDirectDial(callTo);
	        cmf.placeDirectDialCall(callTo);
	        break;
        case WebCall:
        	// The user is told to accept the incoming call, a CallBackListener holding the
        	// progress dialog is registered for call-state changes, and sound is silenced until
        	// onDestroy restores it.
        	Toast.makeText(this, getString(R.string.accept_incoming_call), Toast.LENGTH_LONG).show();
    		callBackListener = new CallBackListener(this, loadingDialog);
    		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    		tm.listen(callBackListener, PhoneStateListener.LISTEN_CALL_STATE);
    		callBackListener.silentSoundSettings();
        	break;
        }
    }
	
	@Override
    public void onRequestFail(API.Endpoint endpoint, int errorCode, String message, Object userData) {
        if (loadingDialog != null) loadingDialog.dismiss();
        
        // Every failure shows the server message in an alert, which also closes the progress
        // dialog.
        showAlertDialog(message);
    }
	
	protected void showProgressDialog(String message) {
		showProgressDialog(message, false);
	}
	
	protected void showProgressDialog(String message, boolean cancelable) {
		showProgressDialog("", message, cancelable);
	}
	
	/**
	 * Nothing is shown once the activity is finishing; an existing dialog is dismissed and reshown
	 * with the new title, message and cancelable flag, so at most one progress dialog exists per
	 * activity.
	 */
	protected void showProgressDialog(String title, String message, boolean cancelable) {
		if (!isFinishing()) {
	    	if (loadingDialog == null) {
	    		loadingDialog = ProgressDialog.show(this, title, message, true, cancelable);
	    	} else {
	    		if (loadingDialog.isShowing()) {
	    			loadingDialog.dismiss();
	    		}
	    		loadingDialog.setTitle(title);
	    		loadingDialog.setMessage(message);
	    		loadingDialog.setCancelable(cancelable);
	    		loadingDialog.show();
	    	}
		}
	}
	
	protected void showAlertDialog(String message) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// A finishing activity gets a Toast instead of a dialog.
		if (isFinishing()) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
	        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

	        alertDialog.setMessage(message);
	        alertDialog.setButton(getString(R.string.ok),  new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
	        alertDialog.setCancelable(true);
	        alertDialog.show();
	        cmf.centerAlertDialog(alertDialog);
        }
	}
	
	protected String getAppVersion() {
		return cmf.getAppVersion();
	}

	/**
	 * Returns the telephony device id, falls back to the Bluetooth adapter address, and returns
	 * null when neither is available.
	 */
	protected String getUniqueId() {
		//first we try for IMEI
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId == null) {
			//fall back to the Bluetooth MAC address
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (ba != null) {
				deviceId = ba.getAddress();
			}
		}
		return deviceId;
	}
	
	protected String getDevicePhoneNumber() {
		return cmf.getDevicePhoneNumber();
	}
	
	protected String getRemotePin() {
		return cmf.getRemotePin();
	}
	
	protected String getCountryIso() {
		return cmf.getCountryIso();
	}
	
	protected void placeCall(String name, String number) {
		// With VoIP off the call goes straight to placePhoneCall; with it on, CallOptions is
		// opened with the number only, and the name is not passed on.
		if (!cmf.getVoip()) {
			placePhoneCall(name, number);
		} else {
			Intent intent = new Intent(this, CallOptions.class);
			intent.putExtra(CallOptions.CALL_TO, number);
			startActivity(intent);
		}
	}
	
		protected void placePhoneCall(String name, String number) {
            // Saved as the last call before a route is chosen.
            cmf.setLastCall(number);
            if (cmf.getDirectDialSetting()) {
                Log.d(TAG, "placing direct dial");
                sendGAEvent("Call", "DirectDial");
                sendAppsflyerEvent("DirectDial");

                showProgressDialog(getString(R.string.connecting));
                // A cached direct-dial entry is dialed at once. Otherwise, when offline with
                // auto-PIN enabled, auto-PIN is used; else the server is asked to assign the slot
                // from getDirectDialCursor, and the reply is handled in the SetDirectDial branch
                // of onRequestSuccess.
                String directDial = cmf.getDirectDial(number);
                if (directDial == null) {
                    if (!cmf.isConnected() && cmf.isAutoPinEnabled()) {
                    	Log.d(TAG, "no internet, placing auto pin");
                        placeAutoPinCall(number);
                    } else {
						Log.d(TAG, "new destination, set direct dial");
                    	int slot = cmf.getDirectDialCursor();
                    	API.getInstance().setDirectDial(this, slot, number, name, number);
                    }
                } else {
                    cmf.placeDirectDialCall(number);
                }
            } else {
                if (cmf.isAutoPinEnabled()) {
                    Log.d(TAG, "placing auto pin");
                    sendGAEvent("Call", "AutoPin");
                    sendAppsflyerEvent("AutoPin");
                    placeAutoPinCall(number);
                } else {
                    Log.d(TAG, "placing web callback");
                    sendGAEvent("Call", "WebCallBack");
                    sendAppsflyerEvent("WebCallBack");
                    // The reply is handled in the WebCall branch of onRequestSuccess.
                    showProgressDialog(getString(R.string.connecting));
                    API.getInstance().webCall(this, number, number);
                }
            }
		}
		
		protected void placeAutoPinCall(String callTo) {
            String accessNumber = cmf.getAutoPinAccessNumber();
            String pinNumber = cmf.getAutoPinPinNumber();
            boolean isAutoPinV2 = cmf.isAutoPinV2();
            // Assumes callTo starts with "+"; substring(1) always drops the first character.
            String phoneNumber = callTo.substring(1); // remove the leading + sign
            String number;
            // With access A, PIN P and callTo "+441234": fast V2 gives "A,0441234#", plain V2
            // gives "A,P0441234", and V1 gives "A,P,011441234"; V1 with "+15551234" gives
            // "A,P,5551234".
            if(isAutoPinV2){
            	if(cmf.isAutoPinFastMode())
            		number = String.format("%s,0%s#", accessNumber, phoneNumber);
            	else
	            	number = String.format("%s,%s0%s", accessNumber, pinNumber, phoneNumber);
            }else{
	            if (phoneNumber.startsWith("1")) {
	                // remove leading 1
	                phoneNumber = phoneNumber.substring(1);
	            } else {
	                phoneNumber = "011" + phoneNumber;
	            }
	            number = String.format("%s,%s,%s", accessNumber, pinNumber, phoneNumber);
            }
            Log.d(TAG, "calling autopin: " + number);
            // The access number is stored together with the real destination before cmf dials the
            // composed string.
            cmf.setLorbefenPhoneNumber(accessNumber, callTo);
            cmf.placeCall(number);
		}
		
		protected void placeVoipCall(String callToName, String callTo) {
			Log.d(TAG, "Place voip call");
			sendGAEvent("Call", "VoipCall");
			sendAppsflyerEvent("VoipCall");
			Intent intent = new Intent(this, VoipCall.class);
			intent.putExtra(VoipCall.CALL_TO, callTo);
			intent.putExtra(VoipCall.CALL_TO_NAME, callToName);
			startActivity(intent);
		}
		
		/**
		 * Same as placeVoipCall, except that P2P_OUTGOING is set to true.
		 */
		protected void placeFreeCall(String callToName, String callTo) {
			Log.d(TAG, "Place free call");
			sendGAEvent("Call", "FreeCall");
			sendAppsflyerEvent("FreeCall");
			Intent intent = new Intent(this, VoipCall.class);
			intent.putExtra(VoipCall.CALL_TO, callTo);
			intent.putExtra(VoipCall.CALL_TO_NAME, callToName);
			intent.putExtra(VoipCall.P2P_OUTGOING, true);
			startActivity(intent);
		}
		
		/**
		 * True only if the user is a VoIP user, is on Wi-Fi and has the Wi-Fi VoIP setting on;
		 * callBy3G checks the same for mobile data.
		 */
		public boolean callByWifi(){
    		return cmf.getVoipUser() && 
    				cmf.isConnectedWifi() && 
    				cmf.getVoipWifi();
						
		}
		
		public boolean callBy3G(){
    		return cmf.getVoipUser() && 
    				cmf.isConnectedMobile() && 
    				cmf.getVoip3G();
						
		}
		
		public void sendAppsflyerEvent(String eventName)
		{
			sendAppsflyerEvent(eventName, "");
		}
		
		public void sendGAEvent(String category, String action) {
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			// Label and value are left null, so each event carries only category and action.
			if (easyTracker != null) {
				easyTracker.send(MapBuilder
					.createEvent(category,  // Event category (required)
							action,  // Event action (required)
							null,    // Event label
							null)      // Event value
					.build()
					);
			}
		}
		
		public void sendAppsflyerEvent(String eventName, String eventValueToSend)
		{
			// Events are sent only on API 9 and above, the same guard onCreate uses; the
			// one-argument overload sends an empty value.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), eventName, eventValueToSend);
			}
		}
		
}
