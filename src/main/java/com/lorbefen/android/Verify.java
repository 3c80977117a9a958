/*
 * Screen where the user enters the verification code sent to their phone. On creation it reads the
 * device number and country ISO from cmf, formats the number with libphonenumber for display, and
 * wires the buttons and the code field. Activate sends the code through API.setupAccount and
 * resend calls API.verify. Replies arrive in onRequestSuccess, which either hides the resend
 * controls or stores the returned PIN and access numbers before opening LorbefenTab. A
 * verification flag in CMF is set on every resume and cleared only by the back button.
 */
package com.lorbefen.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnKeyListener so Enter in the code field can submit; clicks reach onClick through the
 * listener registrations in onCreate.
 */
public class Verify extends BaseActivity implements View.OnKeyListener {

	/**
	 * countryIso is used three ways: as the parsing region, in the setupAccount request, and to
	 * choose the direct-dial setting.
	 */
	private String deviceNumber, deviceNumberFormatted, countryIso;

	private EditText codeEditText;

	private TextView resendTextView, phoneNumberTextView;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get values
		// deviceNumber stays raw because it is what gets sent to the API. deviceNumberFormatted
		// starts equal to it, so it is only replaced when parsing succeeds.
		deviceNumberFormatted = deviceNumber = cmf.getDevicePhoneNumber();
		countryIso = cmf.getCountryIso();

		// Format number for display
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// countryIso is the default region for numbers without a leading plus, so with "US" a
			// number like 2025550123 formats as +1 202-555-0123.
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(deviceNumber, countryIso);
			deviceNumberFormatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			// Keep the unformatted number
		}

		// Setup code edit text
		codeEditText = (EditText) findViewById(R.id.code);
		codeEditText.setOnKeyListener(this);

		// Buttons
		findViewById(R.id.activate).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);

		// Resend text view
		resendTextView = (TextView) findViewById(R.id.resend);
		resendTextView.setOnClickListener(this);

		// Phone number text view
		phoneNumberTextView = (TextView) findViewById(R.id.phone_number);
		phoneNumberTextView.setText(deviceNumberFormatted);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the verification step stays marked as pending
		// until the back button clears it.
		CMF.getInstance(this).setVerification(true);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.verify;
	}

	@Override
	public void onClick(View v) {
		// Calls the base handler first so views handled by BaseActivity still react before the ids
		// below are checked.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			CMF.getInstance(this).setVerification(false);
			startActivity(new Intent(this, Register.class));
			finish();
			break;

		case R.id.help:
		case R.id.contact_us:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
			intent.putExtra(Intent.EXTRA_SUBJECT, "App Verification Code");
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.support_email_body,
					getDevicePhoneNumber(), getAppVersion(), Build.VERSION.RELEASE, getUniqueId())));
			startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
			break;

		case R.id.activate:

			String code = codeEditText.getText().toString().trim();

			// The code is trimmed first, so input made only of spaces counts as empty and no
			// request or progress dialog is started.
			if (code.length() == 0) {
				Toast.makeText(this, "Enter verification code", Toast.LENGTH_SHORT).show();
				return;
			}

			// This dialog is dismissed at the top of onRequestSuccess.
			showProgressDialog(getString(R.string.activating_phone));
			API.getInstance().setupAccount(this, deviceNumber, countryIso, code);
			break;

		case R.id.resend:
			showProgressDialog("Resending verification code");
			API.getInstance().verify(this, deviceNumber);
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject json, Object userData) {

		// Dismissing before the switch closes the dialog for both endpoints; the null check covers
		// a dialog that was never created.
		if (loadingDialog != null) loadingDialog.dismiss();

		switch (endpoint) {
		case Verify:
			// After one successful resend the link and its label are hidden, so the user can
			// resend only once per instance of this screen.
			resendTextView.setVisibility(View.GONE);
			findViewById(R.id.resend_text).setVisibility(View.GONE);
			Toast.makeText(this, "Resent verification code", Toast.LENGTH_SHORT).show();
			break;

		case SetupAccount:

			// If rpin or access_numbers is missing, JSONException leads to the alert, and the user
			// stays here and can tap activate again.
			try {
				// Get fields
				String rpin = json.getString("rpin");
				
				JSONArray accessNumbers = json.getJSONArray("access_numbers");
				
				CMF cmf = CMF.getInstance(this);
				cmf.setupDirectDial(accessNumbers);
				cmf.setRemotePin(rpin);
				cmf.setDirectDialSetting(countryIso.equals("US"));
				
			    // Save the RPIN
                API.getInstance().setRPIN(rpin);

			} catch (JSONException e) {
				showAlertDialog(getString(R.string.unknown_error));
				return;
			}

			Intent intent = new Intent(this, LorbefenTab.class);
			intent.putExtra("flag", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			// Together with FLAG_ACTIVITY_NO_ANIMATION this suppresses both the opening and the
			// closing transition.
			overridePendingTransition(0, 0);
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Check if key was released
		if (event.getAction() == KeyEvent.ACTION_UP) {

			// Acting only on key release means one press triggers one activation.
			switch (keyCode) {

			// ENTER KEY
			case KeyEvent.KEYCODE_ENTER:

				// Activate user
				findViewById(R.id.activate).performClick();
				// Returning true consumes the Enter release so the EditText does not also act on
				// it.
				return true;

			}
		}
		// Key-down events and all other keys fall through so normal typing works.
		return false;
	}
}
