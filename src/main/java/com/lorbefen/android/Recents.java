/*
 * Shows the user's recent calls as a tappable list. On creation it fills the list from cached
 * history, and on each resume it asks the API for fresh history and clears the missed-call
 * notification. A successful GetRecent reply is written back to the cache and passed to
 * updateArrayAdapter. That method turns the numbered JSON rows into RecentModel items, may put a
 * locally recorded last call on top, and reloads the adapter only when the first item changed.
 * isLoading stops overlapping requests and is cleared on both success and failure.
 */
package com.lorbefen.android;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbefen.android.util.API;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recents extends BaseActivity implements AdapterView.OnItemClickListener {
	// State
    private String countryIso;
    /**
     * Maps E.164 numbers to contact names for getContactName; it is loaded once in onCreate.
     */
    private HashMap<String, String> allContacts;
    /**
     * True while a GetRecent request is outstanding; both request callbacks reset it.
     */
    private boolean isLoading = false;
    
	// UI
    private ListView listView;
    private RecentsArrayAdapter adapter;
    
    // Constants
    private static final int MISSED_CALL_ID = 3;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.recents;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // These are read before any rows are built, because getContactName and getFormattedNumber
        // use them when the cached rows render at the end of onCreate.
        allContacts = cmf.getAllContacts();
        countryIso = cmf.getCountryIso();
        
        List<RecentModel> recents = new ArrayList<RecentModel>();
        adapter = new RecentsArrayAdapter(this, R.layout.recents_row, recents);
        
        listView = (ListView) findViewById(R.id.recents_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.recents_empty));
        
        // Fill the list immediately with cached results
        updateArrayAdapter(cmf.getRecentCalls());
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Without this check, resuming again before the reply arrives would send duplicate
    	// requests.
    	if (!isLoading) {
	    	isLoading = true;
	        API.getInstance().getRecent(this);
    	}
    	
    	// Clear the missed call notification since this view shows recent calls
        NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(MISSED_CALL_ID);
    }
    
    @Override
	public void onRequestSuccess(API.Endpoint endpoint, JSONObject result, Object userData) {
    	switch (endpoint) {
    		case GetRecent: {
    			Log.d("lorbefen", "update listview from api call");
    			isLoading = false;
    			
    			// Caching before rendering lets the next onCreate show this reply at once, before
    			// the network answers.
    			cmf.setRecentCalls(result);
    			updateArrayAdapter(result);
    			break;
    		}
    		default: {
    			super.onRequestSuccess(endpoint, result, userData);
    			break;
    		}
    	}
    }
    
    @Override
	public void onRequestFail(API.Endpoint endpoint, int errorCode, String msg, Object userData) {
    	// Clearing the flag on failure lets the next onResume try again; otherwise one failed
    	// request would block every later refresh.
    	isLoading = false;
    	super.onRequestFail(endpoint, errorCode, msg, userData);
    }
    
	/**
	 * Expects rows keyed "0", "1" and so on, each a JSONArray holding datetime at 0, number at 2,
	 * duration at 4, cost at 5 and a type code at 6.
	 */
	public void updateArrayAdapter(final JSONObject result) {
		Log.d("lorbefen", "updating recents list");
		// Load the JSONObject into RecentModels
		List<RecentModel> recents = new ArrayList<RecentModel>();
		// Reads keys "0" through length()-2, so an object with 4 entries yields reads of "0", "1"
		// and "2".
		for (int i = 0; i < result.length()-1; i++) {
			// A row with a missing key or a wrongly typed field throws JSONException and is
			// dropped silently, so only fully parsed rows reach the list.
			try {
				JSONArray row = result.getJSONArray(String.valueOf(i));
				
				String number = row.getString(2);
				String datetime = row.getString(0);
				String cost = row.getString(5);
				String duration = row.getString(4);
				RecentType type;
				// Type code 3 becomes MISSED, 2 becomes FREE and any other value becomes PSTN.
				switch(row.getInt(6)) {
					case 3:
						type = RecentType.MISSED;
						break;
					case 2:
						type = RecentType.FREE;
						break;
					default:
						type = RecentType.PSTN;
						break;
				}
				RecentModel model = new RecentModel(type, datetime, number, duration, cost);
				recents.add(model);
			}
			catch (JSONException e) { }
		}
		
		// Prepend item for last call not in server's list
		JSONArray lastCall = cmf.getLastCall();
		// lastCall holds the number at 0 and epoch milliseconds at 1. The time is formatted in the
		// server's datetime pattern so getFormattedDate can parse both kinds of row.
		if (lastCall != null) {
			Log.d("lorbefen", "last call found");
			try {
				String number = lastCall.getString(0);
				Date date = new Date(lastCall.getLong(1));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				
				RecentModel last = new RecentModel(RecentType.CACHE, sdf.format(date), number, "", "");
				// With an empty server list the cached call becomes the only row; the check below
				// then compares it with itself and does not add it again.
				if (recents.isEmpty()) {
					recents.add(last);
				}
				
				RecentModel newest = recents.get(0);
				// The cached call goes on top when its E.164 number differs from the newest row,
				// or when the newest row is a missed call. For example, a newest MISSED row from
				// the same number still gets the cached entry above it.
				if (!newest.getFormattedNumber().equals(last.getFormattedNumber()) ||
						newest.type == RecentType.MISSED) {
					
					recents.add(0, last);
				}
			}
			catch (JSONException e) { }
		}
		
		// Replace current model if it has changed
		if (adapter.isEmpty() || recents.isEmpty() ||
				!recents.get(0).equals(adapter.getItem(0))) {
			
			// Preserve list scroll position
			int index = listView.getFirstVisiblePosition();
			// Only the first items are compared, so a new list with an equal head keeps the old
			// rows even if later rows differ.
			View v = listView.getChildAt(0);
			// Saving the first visible child's pixel offset along with its index restores the
			// exact scroll position, not just the row.
			int top = (v == null) ? 0 : v.getTop();
			
			adapter.notifyDataSetInvalidated();
			// getView reads from the list given to the constructor, which ArrayAdapter's clear and
			// add change in place, so the rows drawn follow these calls.
			adapter.clear();
			for (RecentModel recent : recents) {
				adapter.add(recent);
			}
			adapter.notifyDataSetChanged();
			
			// Scroll back to original position
			listView.setSelectionFromTop(index, top);
		}
		else {
			Log.d("lorbefen", "same recents, skip reload");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tap dials the E.164 form of the number when it parses, and the raw number otherwise.
		RecentModel item = adapter.getItem(position);
		placeCall(item.getContactName(), item.getFormattedNumber());
	}
	
	
    /**
     * CACHE marks the locally recorded last call, which is shown without duration or cost.
     */
    private enum RecentType {
    	PSTN,
    	FREE,
    	MISSED,
    	CACHE,
    }
	
	/**
	 * Non-static because getContactName, getFormattedNumber and getFormattedDate use the
	 * activity's countryIso, allContacts and getString.
	 */
	private class RecentModel {
        public final RecentType type;
		public final String datetime;
        public final String number;
        public final String duration;
        public final String cost;

        public RecentModel(RecentType type, String datetime, String number, String duration, String cost) {
        	this.type = type;
        	this.datetime = datetime;
            this.number = number;
            // The stored duration carries the suffix, for example "3" becomes "3 min", and equals
            // compares the suffixed value.
            this.duration = duration + " min";
            try {
            	// A numeric cost becomes dollars with two decimals, for example "0.5" becomes
            	// "$0.50". Non-numeric text, such as the empty cost of a CACHE row, is kept as
            	// given.
            	cost = String.format(Locale.US, "$%.2f", Float.parseFloat(cost));
            }
            catch (final NumberFormatException e) { }
            this.cost = cost;
        }
        
        /**
         * Missed and cached calls show a blank duration instead of the stored value.
         */
        public String getDuration() {
        	if (type != RecentType.MISSED && type != RecentType.CACHE) {
        		return duration;
        	}
        	else {
        		return "";
        	}
        }
        
        /**
         * MISSED and FREE show a label in place of the price, and CACHE shows nothing.
         */
        public String getCost() {
        	return (type == RecentType.MISSED ? "MISSED" :
        		(type == RecentType.FREE ? "FREE" :
        			(type == RecentType.CACHE ? "" : cost)));
        }
        
        /**
         * Looks up the contact by the E.164 form of the number. With no match it falls back to
         * international format, and if parsing fails it returns the raw number.
         */
        public String getContactName() {
        	String contactName = number;
            try {
                Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil.getInstance().parse(number, countryIso);
                String e164 = PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                if (allContacts.containsKey(e164)) {
                	contactName = allContacts.get(e164);
                }
                else {
                	contactName = PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            }
            // Fall back to the raw number
            catch (final NumberParseException e) { }
            
            return contactName;
        }
        
        /**
         * updateArrayAdapter compares rows by this E.164 value, so differently written forms of
         * one number match when countryIso resolves them alike.
         */
        public String getFormattedNumber() {
        	String formatted = number;
            try {
                Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil.getInstance().parse(number, countryIso);
                formatted = PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
            // Fall back to the raw number
            catch (final NumberParseException e) { }
            return formatted;
        }
        
        /**
         * Buckets the timestamp as just now, today, yesterday, a date in this year, or a date with
         * year. An unparseable datetime is returned as stored.
         */
        public String getFormattedDate() {
        	String formattedDate = datetime;
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        	try {
	        	Date date = sdf.parse(datetime);
	        	Calendar dateCal = Calendar.getInstance();
	        	dateCal.setTime(date);
	        	Calendar now = Calendar.getInstance();
	        	
	        	// Date is in the past 2 minutes
	        	if (now.getTimeInMillis() < dateCal.getTimeInMillis() + (1000 * 60 * 2)) {
	        		// The condition also holds for timestamps in the future, which likewise show
	        		// as just now.
	        		formattedDate = getString(R.string.just_now);
	        	}
	        	else if (now.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)) {
	        		sdf = new SimpleDateFormat("h:mm a", Locale.US);
		        	String time = sdf.format(date);
		        	
	        		int today = now.get(Calendar.DAY_OF_YEAR);
	        		int day = dateCal.get(Calendar.DAY_OF_YEAR);
	        		// Days are compared by day of year within one year, so a call on the last day
	        		// of the previous year shows with its full date rather than as yesterday.
	        		if (today == day) {
	        			formattedDate = getString(R.string.today) + " " + time;
	        		}
	        		else if (today-1 == day) {
	        			formattedDate = getString(R.string.yesterday) + " " + time;
	        		}
	        		else {
	        			// Date is in the current year
	        			sdf = new SimpleDateFormat("MMM d h:mm a", Locale.US);
	        			formattedDate = sdf.format(date);
	        		}
	        	}
	        	else {
        			// Date is in another year
        			sdf = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
        			formattedDate = sdf.format(date);
	        	}
        	}
        	catch(ParseException e) { }
        	return formattedDate;
        }
        
        @Override
        public int hashCode() {
        	// Combines the same five fields that equals compares, so equal models hash equally.
        	return type.hashCode() ^ 
        			datetime.hashCode() ^
        			number.hashCode() ^ 
        			duration.hashCode() ^ 
        			cost.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RecentModel other = (RecentModel) obj;
    		if (type != other.type)
    			return false;
    		if (!datetime.equals(other.datetime))
    			return false;
    		if (!number.equals(other.number))
    			return false;
    		if (!duration.equals(other.duration))
    			return false;
    		if (!cost.equals(other.cost))
    			return false;
    		return true;
        }
    }
	
    /**
     * Static so it holds no activity reference beyond the passed context; rows are recycled
     * through ViewHolder tags.
     */
    private static class RecentsArrayAdapter extends ArrayAdapter<RecentModel> {
        private final Context context;
        private final int resource;
        private List<RecentModel> recents;

        public RecentsArrayAdapter(final Context context, final int resource, final List<RecentModel> recents) {
            super(context, resource, recents);
            this.context = context;
            this.resource = resource;
            this.recents = recents;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // A new row caches its four TextViews in a ViewHolder tag, so recycled rows skip
                // the findViewById lookups.
                convertView = LayoutInflater.from(context).inflate(resource, null);
                ViewHolder holder = new ViewHolder();
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                holder.datetime = (TextView) convertView.findViewById(R.id.datetime);
                holder.cost = (TextView) convertView.findViewById(R.id.cost);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            RecentModel recent = recents.get(position);
            holder.number.setText(recent.getContactName());
            holder.duration.setText(recent.getDuration());
            holder.datetime.setText(recent.getFormattedDate());
            holder.cost.setText(recent.getCost());
            
            // Both branches set a color because a recycled view would otherwise keep the red text
            // of an earlier missed-call row.
            if (recent.type == RecentType.MISSED) {
            	holder.cost.setTextColor(Color.parseColor("#ee0000"));
            }
            else {
            	holder.cost.setTextColor(Color.parseColor("#999999"));
            }
            
            return convertView;
        }

        private static class ViewHolder {
            public TextView number;
            public TextView duration;
            public TextView datetime;
            public TextView cost;
        }
    }
}
