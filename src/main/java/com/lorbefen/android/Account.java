/*
 * Shows the account screen: the formatted phone number, the last cached balance, the invite text,
 * and buttons that all go through one click handler. onCreate fills the screen from cached values
 * in cmf. onResume asks API for a fresh balance and may show a rate-the-app prompt. The balance
 * reply arrives in onRequestSuccess, which formats it, displays it and caches it, so the next
 * onCreate can show it before the network answers. Clicks open other activities, WebClient pages
 * chosen by path, or dialogs for contacting support and resetting the account.
 */
package com.lorbefen.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;

import java.util.Locale;

import org.json.JSONObject;

public class Account extends BaseActivity {

	/**
	 * Filled from the cache in onCreate and overwritten by the GetBalance reply; onRequestSuccess
	 * writes to it, so it must be assigned before any balance request can return.
	 */
	private TextView accountBalance;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.account;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // cmf is inherited and only set in BaseActivity.onCreate, so this and the later lookups
        // work only after the super call above.
        String number = cmf.formatPhoneNumber(getDevicePhoneNumber());
        ((TextView) findViewById(R.id.my_phone)).setText(number);
        
        accountBalance = (TextView) findViewById(R.id.my_balance);
        String balance = cmf.getLastBalance();
        // When no balance has been cached yet, the layout's default text stays until the server
        // reply arrives.
        if (balance != null) {
        	accountBalance.setText(balance);
        }
        // All eight buttons share this activity as their listener; onClick below dispatches on the
        // view id.
        findViewById(R.id.earn_free_credit).setOnClickListener(this);
        findViewById(R.id.add_credit).setOnClickListener(this);
        findViewById(R.id.auto_refill).setOnClickListener(this);
        findViewById(R.id.purchase_history).setOnClickListener(this);
        findViewById(R.id.calling_rates).setOnClickListener(this);
        findViewById(R.id.app_settings).setOnClickListener(this);
        findViewById(R.id.customer_service).setOnClickListener(this);
        findViewById(R.id.reset_account).setOnClickListener(this);
        
        ((TextView) findViewById(R.id.invite_text)).setText(cmf.getInviteText());
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Requested on every resume rather than only at creation, so the balance refreshes after
		// returning from the add-credit or auto-refill pages; the answer comes back through
		// onRequestSuccess because this activity is passed as the callback handler.
		API.getInstance().getBalance(this);
		// show the dialog asking the user to rate the app when it is due
		final CMF cmf = CMF.getInstance(this);
		if (cmf.getRateDialog()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.rate_title, getString(R.string.app_name)));
			builder.setMessage(getString(R.string.rate_message, getString(R.string.app_name)));
			builder.setPositiveButton(getString(R.string.rate_now), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {		
					// Both buttons call setRateDialog before dismissing, so accepting and
					// declining are recorded the same way.
					cmf.setRateDialog();
					// Opens the store listing for this app's own package id through a market URI.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getApplicationContext().getPackageName()));
					startActivity(intent);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					cmf.setRateDialog();
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// Centering is applied after show(), once the dialog's window exists.
			cmf.centerAlertDialog(alert);
		}
	}
	
	
	public void onClick(View v) {
		// The base handler is an empty method, so dispatch here decides everything.
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.earn_free_credit:
			// intent is declared in this first case and reused by the later cases, because all
			// cases of a switch share one scope.
			Intent intent = new Intent(this, Invite.class);
			startActivity(intent);
			break;
		case R.id.add_credit:
			intent = new Intent(this, WebClient.class);
			// Only a path is passed under WebClient.URL; the three web-page cases differ only in
			// this path.
			intent.putExtra(WebClient.URL, "/mobile/add_credit");
			startActivity(intent);
			break;
		case R.id.auto_refill:
			intent = new Intent(this, WebClient.class);
			intent.putExtra(WebClient.URL, "/mobile/manage_autorefill");
			startActivity(intent);
			break;
		case R.id.purchase_history:
			intent = new Intent(this, WebClient.class);
			intent.putExtra(WebClient.URL, "/mobile/purchase_history");
			startActivity(intent);
			break;
		case R.id.customer_service:
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder
                   .setTitle(getString(R.string.customer_service))
                   .setPositiveButton(getString(R.string.contact_support_email), new DialogInterface.OnClickListener() {
                   
                       public void onClick(DialogInterface dialog, int id) {
                   		// Builds a prefilled support email: the recipient, a subject containing
                   		// the remote PIN, and an HTML body with phone number, app version, OS
                   		// release and device id; the chooser lets the user pick the sending app.
                   		Intent intent = new Intent(Intent.ACTION_SEND);
                   		intent.setType("plain/text");
                   		intent.putExtra(Intent.EXTRA_EMAIL,
                   				new String[]{getString(R.string.support_email)});
                   		intent.putExtra(Intent.EXTRA_SUBJECT,
                   				getString(R.string.support_email_subject, getRemotePin()));
                   		intent.putExtra(Intent.EXTRA_TEXT,
                   				Html.fromHtml(getString(R.string.support_email_body,
                   						getDevicePhoneNumber(),
                   						getAppVersion(),
                   						Build.VERSION.RELEASE,
                   						getUniqueId())));
                   		startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                   		dialog.dismiss();
                       }
                   })
                   .setNegativeButton(getString(R.string.contact_support_phone), new DialogInterface.OnClickListener() {
               
                       public void onClick(DialogInterface dialog, int id) {
                    	   	// Users in the US dial the support number directly over the phone
                    	   	// network; everyone else gets a VoIP call to the international number
                    	   	// when online, or an alert when offline.
                    	   	if ("US".equals(cmf.getCountryIso())) {
                    		   	Intent intent = new Intent(Intent.ACTION_CALL,
                						Uri.parse("tel:" + getString(R.string.support_phone)));
                    		  	startActivity(intent);
                    	   	} else if (cmf.isConnected()) {
                    		   placeVoipCall(getString(R.string.customer_service),
                    				   getString(R.string.support_phone_international));
                    	   	} else {
                    		   showAlertDialog("You need internet connection to contact customer service.");
                    	   	}
                    	   
                       	dialog.dismiss();
                       }
                   });

	        AlertDialog alertDialog = builder.create();
	        alertDialog.show();
	        cmf.centerAlertDialog(alertDialog);
	        break;
		case R.id.calling_rates:
			intent = new Intent(this, WebClient.class);
			// A boolean concatenated into a string becomes its text, so the path ends in voip=true
			// or voip=false depending on the current setting.
			intent.putExtra(WebClient.URL, "/mobile/rates?voip=" + CMF.getInstance(this).getVoip());
			startActivity(intent);
			break;
		case R.id.app_settings:
			intent = new Intent(this, Settings.class);
			startActivity(intent);
			break;
		case R.id.reset_account:
			AlertDialog.Builder resetBuilder = new AlertDialog.Builder(this);
	        resetBuilder
                   .setTitle("Reset Account")
                   .setMessage(getString(R.string.reset_message))
                   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   
                       public void onClick(DialogInterface dialog, int id) {
               			// Account state is cleared through CMF first, then Register is opened and
               			// this activity finished, so back navigation does not return to this
               			// screen.
               			CMF.getInstance(Account.this).resetAccount();
               			
               			Intent loginIntent = new Intent(Account.this, Register.class);
               			startActivity(loginIntent);
               			dialog.dismiss();
               			finish();
                       }
                   })
                   .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
               
                       public void onClick(DialogInterface dialog, int id) {
               			dialog.dismiss();
                       }
                   });

	        AlertDialog resetDialog = resetBuilder.create();
	        resetDialog.show();
	        cmf.centerAlertDialog(resetDialog);
			break;
		}
	}
	
	/**
	 * Replaces the base handler without calling super, so on this screen only GetBalance replies
	 * are acted on.
	 */
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject result, Object userData) {
		// Any progress dialog is closed first, whatever the endpoint.
		if (loadingDialog != null) loadingDialog.dismiss();
	    switch (endpoint) {
	        case GetBalance:
	        	try {
	        		// For example, a balance of "3.5" parses to 3.5 and formats as "$3.50";
	        		// Locale.US keeps the period as decimal separator. A missing key or
	        		// non-numeric value throws, and the catch leaves both the display and the
	        		// cache unchanged.
	        		String balance = result.getString("balance");
	        		balance = String.format(Locale.US, "$%.2f", Float.parseFloat(balance));
	                accountBalance.setText(balance);
	                cmf.setLastBalance(balance);
	        	} catch (Exception e) {}
	            break;
	    }
	}
}
