/*
 * Shows the call choices for one number: a phone (PSTN) call, a VoIP call, a free call for known
 * contacts, or an invite. onCreate reads the number from the CALL_TO extra and fills in the name
 * and number. It shows any cached rate first, then asks the server for a fresh rate when
 * connected. API callbacks update the views and the cache. After a callback-style PSTN call, the
 * call buttons stay disabled and isCallBack is set; onRequestFail re-enables them while that flag
 * is set.
 */
package com.lorbefen.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorbefen.android.util.API;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class CallOptions extends BaseActivity{
	public static final String CALL_TO = "sip_call_to";
	
	private String callTo;
	private String callToName;
	private TextView nameTextView;
	private TextView numberTextView;
	private TextView pstnRateTextView;
	private TextView voipRateTextView;
	
	//set while the call buttons are disabled waiting for the call back request
	private boolean isCallBack = false;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.call_options;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callTo = getIntent().getStringExtra(CALL_TO);	
		
		// The name is reused as the display name for calls and as the value in the invite map.
		callToName = cmf.findContactNameByPhoneNumber(callTo);
		
		nameTextView = (TextView) findViewById(R.id.name);
		numberTextView = (TextView) findViewById(R.id.number);
		pstnRateTextView = (TextView) findViewById(R.id.pstn_rate);
		voipRateTextView = (TextView) findViewById(R.id.voip_rate);
		
		nameTextView.setText(callToName);
		numberTextView.setText(cmf.formatPhoneNumber(callTo));
		
		TextView connection = (TextView) findViewById(R.id.connection);
		connection.setText(cmf.getConnectionType());	

		findViewById(R.id.back).setOnClickListener(this);
		
		findViewById(R.id.pstn_info).setOnClickListener(this);
		findViewById(R.id.pstn_call).setOnClickListener(this);
		
		findViewById(R.id.voip_info).setOnClickListener(this);
		findViewById(R.id.voip_call).setOnClickListener(this);
		
		findViewById(R.id.free_info).setOnClickListener(this);
		findViewById(R.id.free_call).setOnClickListener(this);
		
		findViewById(R.id.invite).setOnClickListener(this);
		findViewById(R.id.invite_info).setOnClickListener(this);
		
		//show free call button for lorbefen contact, show invite button for normal contact
		if(cmf.getLorbefenContacts().contains(callTo)){
			findViewById(R.id.invite).setVisibility(View.GONE);
			findViewById(R.id.free_call).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.invite).setVisibility(View.VISIBLE);
			findViewById(R.id.free_call).setVisibility(View.GONE);
		}
		
		//show cached calling rate of this phone number, then refresh it
		JSONObject rate = cmf.getCallingRate(callTo);
		// The cached rate appears at once. The request below overwrites it when the GetRate result
		// arrives in onRequestSuccess.
		if(rate!=null){
			Log.d("lorbefen", "set rate from CACHE");
			setRates(rate);
		}
		if (cmf.isConnected()){
			API.getInstance().getRate(this, callTo);
		}
		else{
			// Offline, no rate request is made; the internet-only options are greyed out but their
			// buttons remain clickable and check connectivity on click.
			setNoInternet();
		}	
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.back:
			this.finish();
			break;
		case R.id.pstn_call:
			Log.d("lorbefen", "Place pstn call "+callTo);
			//show roaming alert
			if (cmf.isRoaming()){			
				// When roaming, the call is placed only after the user confirms; "no" just closes
				// the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Roaming Detected")
				       .setMessage("Roaming charges may apply. Do you want to continue?")
				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//place PSTN call
							placePhoneCall();	
						}
					})
			       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				cmf.centerAlertDialog(alertDialog);
			}
			else{
				//place PSTN call
				placePhoneCall();
			}		
			break;
		case R.id.pstn_info:
			showAlertDialog(getString(R.string.lorbefen_call_info));
			break;
		case R.id.voip_call:
			if(cmf.isConnected()){
				placeVoipCall(callToName, callTo);
			}
			else{
				showAlertDialog(getString(R.string.internet_required));
			}
			break;
		case R.id.voip_info:
			showAlertDialog(getString(R.string.internet_call_info));
			break;
		case R.id.free_call:
			if(cmf.isConnected()){
				placeFreeCall(callToName, callTo);
			}
			else{
				showAlertDialog(getString(R.string.internet_required));
			}
			break;
		case R.id.free_info:
			showAlertDialog(getString(R.string.free_call_info));
			break;
		case R.id.invite:
			if (cmf.isConnected()){
				// A single entry maps the number to its contact name, the shape the invite
				// endpoint takes for many contacts.
				HashMap<String,String> contactMap = new HashMap<String,String>();
				contactMap.put(callTo, callToName);
				// The progress dialog is dismissed in whichever callback returns.
				showProgressDialog(getString(R.string.loading_please_wait));
				API.getInstance().invite(this, contactMap, true);
			}else{
				showAlertDialog(getString(R.string.invite_no_internet));
			}
			break;
		case R.id.invite_info:
			showAlertDialog(getString(R.string.invite_info));
			break;
		default:
			// Ids not handled here are passed to BaseActivity.
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject result,
			Object userData) {	
		// Dismissed for every endpoint, including the background GetRate refresh.
		if (loadingDialog != null){
			loadingDialog.dismiss();
		}
		switch(endpoint){
			case Invite:
				//Launch sms messenger
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);  
				// Opens the SMS app addressed to this number, prefilled with the server's message;
				// optString gives an empty body when "message" is missing.
				smsIntent.setData(Uri.parse("sms:"+callTo));  
				smsIntent.putExtra("sms_body", result.optString("message"));  
				startActivity(smsIntent);	
				break;
			case GetRate:
				setRates(result);
				//store rate in CACHE
				cmf.setCallingRate(callTo, result);
				break;
			default:
				super.onRequestSuccess(endpoint, result, userData);
				break;
		}
	}
	
	@Override
	public void onRequestFail(API.Endpoint endpoint, int code, String message,
			Object userData) {
		if (loadingDialog != null){
			loadingDialog.dismiss();
		}
		switch(endpoint){
		case GetRate:
			// A failed rate refresh stays silent, leaving the cached or layout-default rate on
			// screen.
			break;
		default:
			//Show message to user
			showAlertDialog(message);
			break;
		}
		//re-enable the call buttons if they were disabled for a call back
		if(isCallBack){
			findViewById(R.id.pstn_call).setEnabled(true);
			findViewById(R.id.voip_call).setEnabled(true);
			findViewById(R.id.free_call).setEnabled(true);
		}
	}
	
	/**
	 * optDouble returns NaN for a missing key, and Math.abs(NaN) > 0.001 is false. A missing, zero
	 * or near-zero rate therefore leaves its view unchanged. For example, a voip value of 2.34
	 * shows as "2.3 c/min". Locale.US keeps the decimal point a dot.
	 */
	protected void setRates(JSONObject result){
		double pstnRate = result.optDouble("phone");
		double voipRate = result.optDouble("voip");
		boolean isMobileRate = result.optBoolean("mobile");		
		if (Math.abs(voipRate)>0.001){
			voipRateTextView.setText(String.format(Locale.US,"%.1f c/min", voipRate));
		}
		if (Math.abs(pstnRate)>0.001){
			pstnRateTextView.setText(String.format(Locale.US,"%.1f c/min", pstnRate));
		}
		// optBoolean defaults to false, so the number keeps its plain formatting unless the server
		// says mobile.
		if (isMobileRate){
			numberTextView.setText(String.format(Locale.US,"%s mobile", cmf.formatPhoneNumber(callTo)));
		}
	}
	
	/**
	 * Only greys the titles and rates of the internet-dependent options; it does not disable their
	 * buttons.
	 */
	protected void setNoInternet(){
		((TextView)findViewById(R.id.voip_title)).setTextColor(getResources().getColor(R.color.lightgray));
		((TextView)findViewById(R.id.voip_subtitle)).setTextColor(getResources().getColor(R.color.lightgray));
		((TextView)findViewById(R.id.voip_rate)).setTextColor(getResources().getColor(R.color.lightgray));
		((TextView)findViewById(R.id.free_title)).setTextColor(getResources().getColor(R.color.lightgray));
		((TextView)findViewById(R.id.invite_title)).setTextColor(getResources().getColor(R.color.lightgray));
	}
	
	//place the PSTN call and disable the buttons until the call back request returns
	protected void placePhoneCall(){
		// Delegates the actual call to BaseActivity's two-argument version.
		super.placePhoneCall(callToName,callTo);	
		
		//if neither direct dial nor auto pin is enabled
		if((!cmf.getDirectDialSetting()) && (!cmf.isAutoPinEnabled())){
			//disable button 
			findViewById(R.id.pstn_call).setEnabled(false);
			// Without direct dial or auto pin the call goes through a callback request, so the
			// other call buttons are locked to prevent a second call meanwhile.
			findViewById(R.id.voip_call).setEnabled(false);
			findViewById(R.id.free_call).setEnabled(false);		
			//set flag to true
			isCallBack = true;
		}
	}
	
}
