package com.lorbefen.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: Keypad, Recents, Contacts and Account as tabs. The start_tab extra names the
 * tab to show first. The account's settings are fetched from the server and stored.
 */
public class LorbefenTab extends TabActivity implements API.APICallbackHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host);

		// Account must stay at index 3: the menu key opens tab 3 (BaseActivity.onCreateOptionsMenu)
		addTab("keypad", "Keypad", R.drawable.ic_tab_keypad, Keypad.class);
		addTab("recents", "Recents", R.drawable.ic_tab_recents, Recents.class);
		addTab("contacts", "Contacts", R.drawable.ic_tab_contacts, Contacts.class);
		addTab("account", "Account", R.drawable.ic_tab_account, Account.class);

		String startTab = getIntent().getStringExtra("start_tab");
		if (startTab != null) {
			getTabHost().setCurrentTabByTag(startTab);
		}

		// the first tab's activity has initialized the API
		API.getInstance().update(this);
	}

	private void addTab(String tag, String label, int icon, Class<?> activity) {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(label, getResources().getDrawable(icon))
				.setContent(new Intent(this, activity)));
	}

	/** Each field the reply holds is stored under the CMF key of the same name. */
	@Override
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject result, Object userData) {
		CMF cmf = CMF.getInstance(this);
		if (result.has("voip_username")) {
			cmf.setVoipLogin(result.optString("voip_username"), result.optString("voip_password"), result.optString("voip_server"));
		}
		if (result.has("voip_wifi")) {
			cmf.setVoipWifi(result.optBoolean("voip_wifi"));
		}
		if (result.has("voip_3G")) {
			cmf.setVoip3G(result.optBoolean("voip_3G"));
		}
		if (result.has("autopin_access")) {
			cmf.setAutoPin(result.optString("autopin_access"), result.optString("autopin_pin"), result.optBoolean("autopin_v2"));
		}
		JSONArray lorbefenContacts = result.optJSONArray("lorbefen_contacts");
		if (lorbefenContacts != null) {
			cmf.setLorbefenContacts(lorbefenContacts);
		}
		if (result.has("invite_text")) {
			cmf.setInviteText(result.optString("invite_text"));
		}
	}

	@Override
	public void onRequestFail(API.Endpoint endpoint, int code, String message, Object userData) {
	}
}
