/*
 * Watches dialed numbers and reroutes international ones through the service. It acts only once a
 * remote pin exists. It parses the number against the user's country; if the number belongs to
 * another region, it cancels the normal call with setResultData(null) and places it through the
 * API. Direct dial either reuses an existing entry or first creates one with setDirectDial;
 * otherwise a web call makes the server ring the user back. The receiver context is kept in a
 * field for the asynchronous callbacks.
 */
package com.lorbefen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONObject;

public class CallReceiver  extends BroadcastReceiver implements API.APICallbackHandler{
	
	/**
	 * Shared with the API callbacks, which run after onReceive has returned.
	 */
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() != null) {
			// Users who have not registered get their call dialed normally.
			if (CMF.getInstance(context).getRemotePin() == null){
				return;
			}else{
				this.context = context;
				String callTo = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				
				PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
				
				//user's country code
				String locale = CMF.getInstance(context).getCountryIso();
				
				try{
					Phonenumber.PhoneNumber parsedNumber = pnu.parse(callTo,locale);
					// Null for numbers that match no region. Those numbers, and numbers from the
					// user's own region, fall through and dial normally.
					String numberLocale = pnu.getRegionCodeForNumber(parsedNumber);
					
					//route international calls through lorbefen
					if(numberLocale != null && !numberLocale.equals(locale) && pnu.isPossibleNumber(parsedNumber)){
						// Clearing the result data cancels the ordinary call. The number is then
						// sent in E.164, for example "+44…" for a GB number dialed by a US user.
						setResultData(null);				
						callTo = pnu.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
						placeCall("Android Keypad",callTo);
					}
				}catch(NumberParseException e){
					//phone number can not be parsed
				}
			}
		}
	}
	
	
	private void placeCall(final String callEntryName, final String callToNumber){
		Toast.makeText(context, context.getString(R.string.connecting_via_lorbefen), Toast.LENGTH_LONG).show();
		String remotePin = CMF.getInstance(context).getRemotePin();
		String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		String appVersion = CMF.getInstance(context).getAppVersion();
		// Re-initialized here because the receiver may run without the app's other screens having
		// set up the API client.
		API.initialize(remotePin, deviceId, appVersion, context.getPackageName());
		
		boolean direct_dial_enabled = CMF.getInstance(context).getDirectDialSetting();
		if (direct_dial_enabled){
			String numberDirectDial = CMF.getInstance(context).getDirectDial(callToNumber);
			if (numberDirectDial == null){
				int cursor = CMF.getInstance(context).getDirectDialCursor();
				// The number is passed again as userData so that the SetDirectDial success can
				// store and dial it.
				API.getInstance().setDirectDial(this,cursor,callToNumber,callEntryName,callToNumber);
			}
			else{
				//number already has a direct dial entry
				CMF.getInstance(context).placeDirectDialCall(callToNumber);
			}
		}else{
			API.getInstance().webCall(this,callToNumber,callToNumber);
		}		
	}


	@Override
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject result,
			Object userData) {
		switch (endpoint){
		case WebCall:
			Toast.makeText(context, context.getString(R.string.accept_incoming_call), Toast.LENGTH_LONG).show();
			// Watches call state for the incoming call-back and silences notification sounds while
			// waiting.
			CallBackListener cbListener = new CallBackListener(context,null);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(cbListener, PhoneStateListener.LISTEN_CALL_STATE);
			
			//mute notification sounds
			cbListener.silentSoundSettings();				
			break;
		case SetDirectDial:
			String callTo = (String) userData;
			// Records the new entry so the next call to this number skips the server request.
			CMF.getInstance(context).setDirectDial(callTo);	
			CMF.getInstance(context).placeDirectDialCall(callTo);
			break;
		default:
			break;
		}
	}


	@Override
	public void onRequestFail(API.Endpoint endpoint, int code, String message,
			Object userData) {
		//Show message to user
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
}
