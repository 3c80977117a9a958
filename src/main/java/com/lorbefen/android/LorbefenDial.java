/*
 * Launcher entry point that runs CMF's upgradeToIVox, then sends the user to Verify, Register or
 * the tabbed main screen depending on registration state, and finishes itself.
 */
package com.lorbefen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorbefen.android.util.CMF;

public class LorbefenDial extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i;
		CMF cmf = CMF.getInstance(this);
		
		cmf.upgradeToIVox();

		if(cmf.getRemotePin() == null){
			if(cmf.getVerification()){
				i = new Intent(this, Verify.class);
			}else{
				i =  new Intent(this, Register.class);
			}
		}else{
			// A data URI's host names the tab to open.
			i = new Intent(this, LorbefenTab.class);
			
			//start on the tab named by the host of the data URI
			if (getIntent().getData() != null){
				i.putExtra("start_tab",getIntent().getData().getHost());
			}
			
		}	
		
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		// Transitions are suppressed after both startActivity and finish, so this screen never
		// visibly appears.
		overridePendingTransition(0,0);
		finish();
		overridePendingTransition(0,0);
	}
}
