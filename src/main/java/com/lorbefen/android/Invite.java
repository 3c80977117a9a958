/*
 * Lets the user pick up to MAX_INVITES phone contacts who are not in cmf's contact set and invites
 * them by SMS. onCreate sets up the list and starts LoadContactsTask, which reads phone numbers
 * off the UI thread, converts them to E.164 and drops numbers cmf already knows. Tapping a row
 * toggles its checked flag, and count keeps the tally. The invite button sends the checked
 * number-to-name map to the API. onRequestSuccess then opens a prefilled SMS to all of them with
 * the server's message and closes the screen.
 */
package com.lorbefen.android;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorbefen.android.util.API;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public class Invite extends BaseActivity
        implements AdapterView.OnItemClickListener {

    private static final int MAX_INVITES = 20;
    private static final String KEY_CONTACT_NAME = "name";
    private static final String KEY_CONTACT_NUMBER = "number";
    private static final String KEY_CONTACT_LABEL = "label";
    private static final String KEY_CONTACT_CHECKED = "checked";

    /**
     * The adapter holds this same list object, so every update is made in place. Each map carries
     * the four KEY_ values, which are bound to the row views in the order of the from/to arrays.
     */
    private ArrayList<HashMap<String, Object>> items;
    private ListView listView;
    private SimpleAdapter adapter;

    /**
     * Number of rows currently checked. It starts at 0 because every loaded row starts unchecked.
     */
    private int count;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.invite;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.invite_title);
        title.setText(Html.fromHtml(getString(R.string.invite_details, cmf.getInviteText())));
        title.setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.invite).setOnClickListener(this);

        items = new ArrayList<HashMap<String, Object>>();

        adapter = new SimpleAdapter(this,
            items, R.layout.invite_row,
            new String[] {KEY_CONTACT_NAME, KEY_CONTACT_NUMBER, KEY_CONTACT_LABEL, KEY_CONTACT_CHECKED},
            new int[] {R.id.invite_name, R.id.invite_number, R.id.invite_label, R.id.invite_checkbox});

        listView = (ListView) findViewById(R.id.invite_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // While contacts load, the empty list shows the loading view. onPostExecute switches the
        // empty view to invite_empty.
        listView.setEmptyView(findViewById(R.id.invite_loading));

        new LoadContactsTask().execute();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.back:
                finish();
                break;
            case R.id.invite_title:
            case R.id.help:
                Intent helpIntent = new Intent(this, WebClient.class);
                helpIntent.putExtra(WebClient.URL, "/mobile/referral_terms");
                startActivity(helpIntent);
                break;
            case R.id.invite:
                // Checked rows are keyed by E.164 number, so two rows with the same number become
                // one invite under the later name. onRequestSuccess casts its tag back to this map
                // to get the SMS recipients.
                final HashMap<String, String> invites = new HashMap<String, String>();
                for (HashMap<String, Object> item : items) {
                    if ((Boolean) item.get(KEY_CONTACT_CHECKED)) {
                        invites.put((String) item.get(KEY_CONTACT_NUMBER),
                                    (String) item.get(KEY_CONTACT_NAME));
                    }
                }
                if (!invites.isEmpty()) {
                    showProgressDialog(getString(R.string.loading_please_wait));
                    API.getInstance().invite(this, invites, false, invites);
                } else {
                    showAlertDialog(getString(R.string.select_invites));
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final HashMap<String, Object> item = items.get(position);
        // checked is the new state. Unchecking always succeeds. Checking is refused with an alert
        // once count reaches MAX_INVITES; for example, with 20 rows checked, tapping a 21st row
        // leaves it unchecked.
        boolean checked = !(Boolean) item.get(KEY_CONTACT_CHECKED);

        if (!checked) {
            item.put(KEY_CONTACT_CHECKED, checked);
            adapter.notifyDataSetChanged();
            count--;
        } else {
            if (count >= MAX_INVITES) {
                showAlertDialog(getString(R.string.invite_max_number_reached, MAX_INVITES));
            } else {
                item.put(KEY_CONTACT_CHECKED, checked);
                adapter.notifyDataSetChanged();
                count++;
            }
        }
    }

    @Override
    public void onRequestSuccess(API.Endpoint endpoint, JSONObject response, Object tag) {
        if (loadingDialog != null)
            loadingDialog.dismiss();

        switch (endpoint) {
            case Invite:
                HashMap<String, String> invites = (HashMap<String, String>) tag;
                // Recipients are joined into one sms: URI with a trailing separator; for example,
                // numbers A and B give "sms:A;B;". Devices whose manufacturer name contains
                // "samsung" use "," instead of ";". The body is the response's message field, or
                // empty when that field is missing.
                String delimiter = ";";
                if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("samsung"))
                    delimiter = ",";
                StringBuilder sb = new StringBuilder();
                for (String i : invites.keySet()) {
                    sb.append(i);
                    sb.append(delimiter);
                }
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + sb.toString()));
                smsIntent.putExtra("sms_body", response.optString("message"));
                startActivity(smsIntent);
                // Only the Invite endpoint is handled. Once the SMS app has been opened, this
                // screen closes.
                finish();
                break;
        }
    }

    /**
     * Builds the contact rows on a background thread and hands them to the UI thread in
     * onPostExecute.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String countryIso = getCountryIso();
            Resources r = getResources();

            ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();

            HashSet<String> lorbefenNumbers = cmf.getLorbefenContacts();

            String[] projection = new String[] {
                    Phone.NUMBER,
                    Phone.DISPLAY_NAME,
                    Phone.TYPE,
            };
            // The cursor has one row per phone number, sorted by display name, so a contact with
            // several numbers can appear several times. A null cursor yields an empty list.
            Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, projection, null, null,
                    Phone.DISPLAY_NAME + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(
                            cursor.getColumnIndex(Phone.NUMBER));
                    try {
                        // Numbers that fail to parse, or are not possible numbers for the country
                        // ISO, are skipped. The rest are compared in E.164 form against cmf's
                        // contact set, and matches are left out.
                        Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(phoneNumber, countryIso);
                        if (phoneUtil.isPossibleNumber(phonenumber)) {
                            String formattedPhonenumber = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                            if (lorbefenNumbers.contains(formattedPhonenumber))
                                continue;
                            HashMap<String, Object> contact = new HashMap<String, Object>();
                            contact.put(KEY_CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
                            contact.put(KEY_CONTACT_NUMBER, formattedPhonenumber);
                            int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                            // The label is the localised phone type in lower case. A custom type
                            // gets the empty string passed as its label.
                            String label = Phone.getTypeLabel(r, type, "").toString().toLowerCase(Locale.getDefault());
                            contact.put(KEY_CONTACT_LABEL, label);
                            contact.put(KEY_CONTACT_CHECKED, false);
                            contacts.add(contact);
                        }
                    } catch (NumberParseException ne) {
                    }
                }
                cursor.close();
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> contacts) {
            // Runs on the UI thread. Swapping the empty view afterwards means an empty result now
            // shows invite_empty instead of the loading view.
            items.clear();
            items.addAll(contacts);
            findViewById(R.id.invite_loading).setVisibility(View.GONE);
            listView.setEmptyView(findViewById(R.id.invite_empty));
            adapter.notifyDataSetChanged();
        }
    }
}
