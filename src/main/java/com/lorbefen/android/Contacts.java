/*
 * Loads the device's contacts on an AsyncTask and shows them in a ListView through a SimpleAdapter
 * that binds each row's name and formatted number. onCreate builds the adapter over the items list
 * and then starts the task. The task's result is copied into that same list on the main thread,
 * and then the adapter is told to refresh. onItemClick looks rows up by position in items, so
 * items must keep the order the adapter shows.
 */
package com.lorbefen.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's contacts, sorted by name; a tap places the call.
 */
public class Contacts extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Keys of each row map: name and number are bound to the row's views, while e164 is never
	 * displayed and is kept only to place the call.
	 */
	private static final String KEY_CONTACT_NAME = "name";
	private static final String KEY_CONTACT_NUMBER = "number";
	private static final String KEY_CONTACT_E164 = "e164";

	/**
	 * The adapter wraps this exact list, so it is cleared and refilled in place, never reassigned.
	 */
	private ArrayList<HashMap<String, String>> items;
	private ListView listView;
	private SimpleAdapter adapter;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contacts;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		items = new ArrayList<HashMap<String, String>>();
		adapter = new SimpleAdapter(this, items, R.layout.contacts_row,
				new String[] {KEY_CONTACT_NAME, KEY_CONTACT_NUMBER},
				new int[] {R.id.contact_name, R.id.contact_phone_number});

		listView = (ListView) findViewById(R.id.contacts_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Until loading finishes, an empty list shows the loading view rather than an empty
		// message.
		listView.setEmptyView(findViewById(R.id.contacts_loading));

		new LoadContactsTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Position indexes items directly, which holds because the adapter was built on this same
		// list.
		HashMap<String, String> item = items.get(position);
		placeCall(item.get(KEY_CONTACT_NAME), item.get(KEY_CONTACT_E164));
	}

	private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
			// read afresh, for contacts added on the device since they were last read
			cmf.clearAllContactsCache();
			// keyed by E.164 number, valued by name
			for (Map.Entry<String, String> entry : cmf.getAllContacts().entrySet()) {
				HashMap<String, String> contact = new HashMap<String, String>();
				contact.put(KEY_CONTACT_NAME, entry.getValue());
				contact.put(KEY_CONTACT_NUMBER, cmf.formatPhoneNumber(entry.getKey()));
				contact.put(KEY_CONTACT_E164, entry.getKey());
				contacts.add(contact);
			}
			// Names are compared lower-cased under Locale.US, so case does not affect the order:
			// "bob" sorts before "Carol".
			Collections.sort(contacts, new Comparator<HashMap<String, String>>() {
				public int compare(HashMap<String, String> a, HashMap<String, String> b) {
					return a.get(KEY_CONTACT_NAME).toLowerCase(Locale.US).compareTo(b.get(KEY_CONTACT_NAME).toLowerCase(Locale.US));
				}
			});
			return contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> contacts) {
			items.clear();
			items.addAll(contacts);
			// Once loaded, the loading view is hidden and contacts_empty becomes the empty view,
			// so zero contacts show that message instead.
			findViewById(R.id.contacts_loading).setVisibility(View.GONE);
			listView.setEmptyView(findViewById(R.id.contacts_empty));
			adapter.notifyDataSetChanged();
		}
	}
}
