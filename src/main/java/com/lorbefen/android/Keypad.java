/*
 * A dial pad that builds a number string as keys are pressed and then dials it through placeCall.
 * updatePhoneNumber keeps the entry in international form: it adds a leading +, turns 00 or 011
 * into +, and caps the length at MAX_LENGTH. Pressing call parses the entry against the country
 * ISO and looks it up in the device contacts. If no contact matches, it sets prompt, and the next
 * onResume offers to save the number. Pressing call with an empty entry recalls the last number
 * dialled from this screen.
 */
package com.lorbefen.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class Keypad extends BaseActivity
        implements View.OnLongClickListener, DialogInterface.OnClickListener {

    /**
     * The longest entry accepted, counting the leading +. It also sets the length at which the
     * text switches to the smaller size.
     */
    private static final int MAX_LENGTH = 18;

    private String phoneNumber;
    private TextView phoneNumberTextView;
    /**
     * Set when a number that is not in contacts is dialled. onResume reads and clears it, so the
     * add-contact question is asked only once.
     */
    private boolean prompt = false;

    @Override

    protected int getLayoutResourceId() {
        return R.layout.keypad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneNumber = "";
        phoneNumberTextView = (TextView) findViewById(R.id.phone_number);

        findViewById(R.id.keypad_1).setOnClickListener(this);
        findViewById(R.id.keypad_2).setOnClickListener(this);
        findViewById(R.id.keypad_3).setOnClickListener(this);
        findViewById(R.id.keypad_4).setOnClickListener(this);
        findViewById(R.id.keypad_5).setOnClickListener(this);
        findViewById(R.id.keypad_6).setOnClickListener(this);
        findViewById(R.id.keypad_7).setOnClickListener(this);
        findViewById(R.id.keypad_8).setOnClickListener(this);
        findViewById(R.id.keypad_9).setOnClickListener(this);
        findViewById(R.id.keypad_add_contact).setOnClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);

        ImageButton zero = (ImageButton) findViewById(R.id.keypad_0);
        zero.setOnClickListener(this);
        zero.setOnLongClickListener(this);

        ImageButton delete = (ImageButton) findViewById(R.id.keypad_delete);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prompt) {
            prompt = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.add_contact))
                    .setMessage(getString(R.string.add_contact_message))
                    .setNegativeButton(getString(R.string.no), this)
                    .setPositiveButton(getString(R.string.yes), this);
            builder.create().show();
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click, and then the keypad cases below.
        super.onClick(v);

        int viewId = v.getId();
        switch (viewId) {
            case R.id.keypad_add_contact:
                // Opens the system new-contact screen, prefilled with the current entry when there
                // is one.
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                if (phoneNumber.length() > 0)
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                startActivity(addContactIntent);
                break;
            case R.id.keypad_1:
            case R.id.keypad_2:
            case R.id.keypad_3:
            case R.id.keypad_4:
            case R.id.keypad_5:
            case R.id.keypad_6:
            case R.id.keypad_7:
            case R.id.keypad_8:
            case R.id.keypad_9:
            case R.id.keypad_0:
                // Each digit button's tag holds the character to append.
                updatePhoneNumber((String) v.getTag());
                break;
            case R.id.keypad_delete:
                if (phoneNumber.length() > 0) {
                    phoneNumber = phoneNumber.substring(0, phoneNumber.length()-1);
                    updatePhoneNumberTextView();
                }
                break;
            case R.id.call:
                // With nothing entered, the first press only restores and shows the last dialled
                // number from cmf, and a second press dials it. If no number is stored, the press
                // does nothing.
                if (phoneNumber.length() == 0) {
                    String lastCall = cmf.getLastKeypadCall();
                    if (lastCall != null) {
                        phoneNumber = lastCall;
                        updatePhoneNumberTextView();
                    }
                    return;
                }
                String countryIso = getCountryIso();
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // The E.164 form is what gets dialled. The international form is the display
                    // text unless a matching contact's name replaces it.
                    Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(phoneNumber, countryIso);
                    String formattedPhonenumberE164 = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    String formattedPhonenumber = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                    // The number is assumed to be new, and the lookup below clears the flag when a
                    // contact already has it.
                    prompt = true;

                    String[] projection = new String[] {
                        Phone.DISPLAY_NAME
                    };
                    // The lookup filters on the raw entry, not the formatted one.
                    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            formattedPhonenumber = cursor.getString(
                                    cursor.getColumnIndex(Phone.DISPLAY_NAME));
                            Log.d("lorbefen", "contact already exists: " + formattedPhonenumber);
                            prompt = false;
                        }
                        cursor.close();
                    }

                    // The raw entry is stored so that a call press on an empty entry can restore
                    // it.
                    cmf.setLastKeypadCall(phoneNumber);
                    placeCall(formattedPhonenumber, formattedPhonenumberE164);
                } catch (NumberParseException ne) {
                    showAlertDialog(getString(R.string.enter_valid_number));
                    break;
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no ordinary click follows it.
        boolean processed = true;

        int viewId = v.getId();
        switch (viewId) {
            case R.id.keypad_0:
                // Long-pressing 0 on an empty entry starts it with + instead of 0. On a non-empty
                // entry the long press is consumed and adds nothing.
                if (phoneNumber.length() == 0) {
                    updatePhoneNumber("+");
                }
                break;
            case R.id.keypad_delete:
                phoneNumber = "";
                updatePhoneNumberTextView();
                break;
            default:
                processed = false;
        }
        return processed;
    }

    private void updatePhoneNumber(String digit) {
        // Input stops at MAX_LENGTH. A first digit other than 0 gets a + in front, so pressing 4
        // gives "+4". A leading 0 is kept so international prefixes can be recognised: 0,0 gives
        // "00" and 0,1,1 gives "011", and each becomes "+".
        if (phoneNumber.length() != MAX_LENGTH) {
            if (phoneNumber.length() == 0 && !digit.equals("0") && !digit.equals("+")) {
                phoneNumber = "+";
            }
            phoneNumber += digit;
            if (phoneNumber.equals("00") || phoneNumber.equals("011")) {
                phoneNumber = "+";
            }
            updatePhoneNumberTextView();
        }
    }

    private void updatePhoneNumberTextView() {
        // MAX_LENGTH/2+4 is 18/2+4 = 13, so entries of up to 13 characters show at size 40 and
        // longer ones at 30.
        if (phoneNumber.length() <= MAX_LENGTH/2+4) {
            phoneNumberTextView.setTextSize(40.0f);
        } else {
            phoneNumberTextView.setTextSize(30.0f);
        }
        phoneNumberTextView.setText(phoneNumber);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Only Yes acts, opening the new-contact screen with the entry. No just closes the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                if (phoneNumber.length() > 0)
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                startActivity(addContactIntent);
                break;
        }
    }
}
