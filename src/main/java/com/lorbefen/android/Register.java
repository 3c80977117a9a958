/*
 * Runs the phone-number sign-up screen, where the user types a number, picks a country from a
 * spinner and taps Activate. The number is checked with libphonenumber, turned into E.164 form and
 * shown in international form in a confirm dialog. Continue sends it to the verify endpoint, and
 * onRequestSuccess moves through the two server replies. A Verify reply either starts account
 * setup at once or opens the Verify screen. A SetupAccount reply stores the access data in CMF and
 * opens the main tabs. The fields countryIso and deviceNumber carry the chosen country and the
 * normalised number across these asynchronous steps.
 */
package com.lorbefen.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends BaseActivity implements AdapterView.OnItemSelectedListener,
		DialogInterface.OnClickListener, View.OnKeyListener {
	static private final String TAG = "lorbefen";

	private EditText deviceNumberEditText;
	private String countryIso;
	/**
	 * Holds the trimmed raw input at first, then the E.164 form once validation passes; that form
	 * is what gets sent and stored.
	 */
	private String deviceNumber;
	private String deviceNumberFormatted;
	/**
	 * Runs in the same order as R.array.countries, so a spinner position indexes straight into it;
	 * both arrays must stay the same length and order.
	 */
	private String[] countryIsos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.activate).setOnClickListener(this);
		findViewById(R.id.contact_us).setOnClickListener(this);
		findViewById(R.id.legal).setOnClickListener(this);

		deviceNumberEditText = (EditText) findViewById(R.id.phone_number);
		deviceNumberEditText.setText(this.getDevicePhoneNumber());
		// Puts the cursor after the prefilled number so typing appends to it.
		deviceNumberEditText.setSelection(deviceNumberEditText.getText().length());
		deviceNumberEditText.setOnClickListener(this);
		deviceNumberEditText.setOnKeyListener(this);

		countryIsos = getResources().getStringArray(R.array.country_isos);
		countryIso = getCountryIso();

		// Finds the spinner row for the detected country; an unknown or unmatched code falls back
		// to row 0.
		int position = -1;
		for (int i = 0; i < countryIsos.length; i++) {
			if (countryIsos[i].equals(countryIso)) {
				position = i;
				break;
			}
		}

		if (position == -1) {
			position = 0;
		}

		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.countries,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
		spinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_number:
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			int density = metrics.densityDpi; 

			Log.d(TAG, "height:" + height + " density:" + density);
			// Hide the logo on small screens so the keyboard leaves room for the form
			if ((height <= 320 && density == 120) || (height <= 480 && density == 160)) {
				findViewById(R.id.logo).setVisibility(View.GONE);
			}
			break;
		case R.id.activate:
			deviceNumber = deviceNumberEditText.getText().toString().trim();
			
			// Only whitespace counts as empty because of the trim above.
			if (deviceNumber.length() == 0) {
				Toast.makeText(this, getString(R.string.enter_phone_number), Toast.LENGTH_SHORT).show();
				break;
			}
			
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumber = null;
			try {
				// The region is used for numbers typed without a leading plus; a number in another
				// region's format fails the region check. That failure is raised as the same
				// exception, so one toast covers both cases.
				phoneNumber = phoneUtil.parse(deviceNumber, countryIso);
				if (!phoneUtil.isValidNumberForRegion(phoneNumber, countryIso)) {
					throw new NumberParseException(NumberParseException.ErrorType.INVALID_COUNTRY_CODE, "");
				}
			} catch (NumberParseException e) {
				Toast.makeText(this, getString(R.string.enter_valid_number), Toast.LENGTH_SHORT).show();
				break;
			}
			
			// For region US and input "415 555 0100", E.164 gives "+14155550100" and INTERNATIONAL
			// gives "+1 415-555-0100".
			deviceNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
			deviceNumberFormatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Both buttons route to onClick(DialogInterface, int) below.
			builder.setTitle(getString(R.string.confirm_number))
				.setMessage(getString(R.string.confirm_number_message, deviceNumberFormatted))
				.setNegativeButton(getString(R.string.go_back_button), this)
				.setPositiveButton(getString(R.string.continue_button), this);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			cmf.centerAlertDialog(alertDialog);

			break;
		case R.id.legal:
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra(WebClient.URL, "/mobile/legal");
			startActivity(intent);
			break;
		case R.id.contact_us:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
				getString(R.string.support_email)
			});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject_signup));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(
			   getString(R.string.support_email_body,
					   getDevicePhoneNumber(),
					   getAppVersion(),
					   Build.VERSION.RELEASE,
					   getUniqueId())
			   ));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			break;
		}
	}

	@Override
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject json, Object userData) {
		// The check is needed because no progress dialog may have been shown before this reply.
		if (loadingDialog != null)
			loadingDialog.dismiss();

		switch (endpoint) {
		case SetupAccount:
			try {
				// A missing "rpin" or "access_numbers" key throws, so nothing reaches the main
				// tabs without both.
				String rpin = json.getString("rpin");
				JSONArray accessNumbers = json.getJSONArray("access_numbers");

				CMF cmf = CMF.getInstance(this);
				cmf.setupDirectDial(accessNumbers);
				cmf.setRemotePin(rpin);
				// Direct dial is switched on only when the chosen country is US.
				cmf.setDirectDialSetting(countryIso.equals("US"));
				cmf.setDevicePhoneNumber(deviceNumber); // set device number
				cmf.setCountryIso(countryIso); // set device country iso
				API.getInstance().setRPIN(rpin);

			} catch (JSONException e) {
				// Leaves the user on this screen with an error and skips the navigation below.
				this.showAlertDialog(getString(R.string.unknown_error));
				break;
			}
			Intent i = new Intent(this, LorbefenTab.class);
			i.putExtra("flag", false);
			startActivity(i);
			finish();
			break;
		case Verify:
			Log.d(TAG, json.toString());
			// optBoolean yields false when the key is absent, so such a reply goes to the Verify
			// screen.
			boolean skip = json.optBoolean("skip");
			
			if (skip) {
				showProgressDialog(getString(R.string.activating_phone));
				API.getInstance().setupAccount(this, deviceNumber, countryIso, "");
				break;
			}

			// Stores the number and country now, because this activity finishes before
			// verification ends.
			CMF cmf = CMF.getInstance(this);
			cmf.setDevicePhoneNumber(deviceNumber); // set device number
			cmf.setCountryIso(countryIso); // set device country iso

			Intent verifyActivityIntent = new Intent(Register.this, Verify.class);
			startActivity(verifyActivityIntent);
			finish();
			break;
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.register;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Keeps countryIso in step with the spinner; it is read again when Activate is tapped and
		// in the server callbacks.
		countryIso = countryIsos[pos];
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			dialog.dismiss();
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Closes the keyboard so it does not cover the progress dialog.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			showProgressDialog("Sending verification code...");
			API.getInstance().verify(this, deviceNumber);
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keycode, KeyEvent event) {		
		// Only the key-up of Enter triggers Activate and is consumed; every other key returns
		// false so the field still handles typing.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keycode) {
			case KeyEvent.KEYCODE_ENTER:
				findViewById(R.id.activate).performClick();
				return true;
			}
		}
		return false;
	}
}
