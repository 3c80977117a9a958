/*
 * Keeps the app's persistent state in one private SharedPreferences file and wraps the
 * ContactsContract, telephony and connectivity services behind a single shared instance.
 * getInstance must run before any other method, because it rebinds the context and preferences on
 * every call. Most methods read or write one preference key and commit at once. Direct dialing
 * works with three parts: a JSON list of dial-in numbers, a mapping array whose index i names the
 * entry served by number i, and a round-robin cursor. The direct-dial arrays, the rates map and
 * the contacts map are cached in fields and are rebuilt only after setupDirectDial, setRates or
 * clearAllContactsCache null them.
 */
package com.lorbefen.android.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.lorbefen.android.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General utility functions for controlling the activities
 */		
public class CMF {
	
    /** Log tag and keys of the shared preferences */
    private static final String TAG = "lorbefen-cmf";
    /**
     * Name of the private preferences file that holds every key below; resetAccount clears this
     * file and the default settings file.
     */
    private static final String KEY_PREFERENCES = "lorbefen";     
    private static final String KEY_RECENT_CALLS = "recent_calls";
    private static final String KEY_RATES = "rates";
    private static final String KEY_LAST_BALANCE = "last_balance";
    private static final String KEY_VERIFICATION = "verification";
    private static final String KEY_CALLING_RATE = "calling_rate";
    private static final String KEY_COUNTRY_ISO = "country_iso";
    private static final String KEY_PROMPT_RATE_DIALOG = "prompt_rate_dialog";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LORBEFEN_CONTACTS = "lorbefen_contacts";
    private static final String KEY_VOIP = "voip";
    private static final String KEY_VOIP_WIFI = "voip_wifi";
    private static final String KEY_VOIP_3G = "voip_3G";
    private static final String KEY_VOIP_SERVER = "voip_server";
    private static final String KEY_VOIP_PASSWORD = "voip_password";
    private static final String KEY_VOIP_USERNAME = "voip_username";
    private static final String KEY_P2P_SERVER = "p2p_server";
    private static final String KEY_STUN_SERVER = "stun_server";
    private static final String KEY_SIP_PORT = "sip_port";
    private static final String KEY_DEVICE_PHONE_NUMBER = "device_phone_number";
    private static final String KEY_C2DM_REGISTRATION_ID = "gcm_registration_id";
    private static final String KEY_DIRECT_DIAL_CURSOR = "direct_dial_cursor";
    private static final String KEY_DIRECT_DIAL_MAPPING = "direct_dial_mapping";
    /**
     * The string value is what is persisted, so changing it leaves data saved under the old value
     * unreadable by this code.
     */
    private static final String KEY_DIRECT_DIAL_NUMBERS = "durect_dial_numbers";
    private static final String KEY_DIRECT_DIAL_SETTING = "direct_dial_setting";
    private static final String KEY_LAST_CALL = "last_call";
    private static final String KEY_REMOTE_PIN = "rpin";
    private static final String KEY_LAST_KEYPAD_CALL = "last_keypad_call";
    /**
     * getLorbefenContactId finds the dedicated raw contact by an exact match of its
     * structured-name display name against this value; addLorbefenContact creates the contact with
     * it.
     */
    private static final String KEY_LORBEFEN_DISPLAY_NAME = "iVox Call";
    /**
     * Earlier display name of the dedicated contact; only upgradeToIVox searches for it, to delete
     * it.
     */
    private static final String KEY_LORBEFEN_DISPLAY_NAME_OLD = "Lorbefen Call";
    private static final String KEY_AUTOPIN_ACCESS = "autopin_access";
    private static final String KEY_AUTOPIN_PIN = "autopin_pin";
	private static final String KEY_AUTOPIN_FAST_MODE = "autopin_fast_mode";
	private static final String KEY_AUTOPIN_V2 = "autopin_v2";
    private static final String KEY_INVITE_TEXT = "invite_text";
    private static final String KEY_UPGRADE_IVOX = "upgrade_ivox";
    
	/**
	 * Multiplied by one day in milliseconds in getRateDialog; 7 days is 604,800,000 ms.
	 */
	private static final int DAYS_UNTIL_PROMPT = 7; // 7 days
	
	/**
	 * Single shared instance, created lazily by getInstance and never replaced.
	 */
	private static CMF instance = null;
	/**
	 * Replaced on every getInstance call, so the instance always uses and keeps a reference to the
	 * context passed last.
	 */
	private Context context = null;    
    private SharedPreferences prefs;
    /**
     * Lazy cache of country ISO to rate, filled from KEY_RATES by getRate and reset to null by
     * setRates.
     */
    private HashMap<String,Double> rates;
    /**
     * Lazy cache of E.164 number to contact name built by getAllContacts; it stays until
     * clearAllContactsCache runs.
     */
    private HashMap<String,String> allContacts;
    
    // JSON array
    private JSONArray directDialNumbers;
    /**
     * Parallel to directDialNumbers by index: the entry at i belongs to direct-dial number i; null
     * means it must be reloaded from preferences.
     */
    private JSONArray directDialMapping;
	
	// Return if activity is visible or not
	private boolean activityVisible = false;
	   
    /**
     * Private so that instances come only from getInstance.
     */
    private CMF() {
    }

    /** Return the current instance, create a new instance if necessary */
    public synchronized static CMF getInstance(Context context) {
        if (instance == null) {
            instance = new CMF();
        }
        // Context and preferences are reassigned even when the instance already exists, so a
        // caller always gets an instance bound to its own context.
        instance.context = context;
        instance.prefs = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        return instance;   
    }
    
    /**
     * One-time migration guarded by a boolean flag; the flag is committed before the contact
     * deletion, so a failure while deleting does not make it run again.
     */
    public void upgradeToIVox() {
    	if (!prefs.getBoolean(KEY_UPGRADE_IVOX, false)) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean(KEY_UPGRADE_IVOX, true);
    		editor.commit();
    		
    		// remove old lorbefen call
    		Log.d(TAG, "delete old lorbefen");
    		
    		// Only raw contact ids are needed; the query matches structured-name rows whose
    		// display name equals the old name, and each match's raw contact is deleted.
    		String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID};
    		String selection = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
    		String[] selectionArgs = new String[]{KEY_LORBEFEN_DISPLAY_NAME_OLD, StructuredName.CONTENT_ITEM_TYPE};

    		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, selectionArgs, null);
    		if (cursor != null) {
            	while (cursor.moveToNext()) {
                	String id = cursor.getString(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
                	Uri uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, id);
                	// Deleting through the RawContacts URI with the id removes the whole raw
                	// contact, not just the matching data row.
                	context.getContentResolver().delete(uri, "1=1", null);
                }
                cursor.close();
            }
    	}
    }
    
    /**
     * Runs only while no remote pin is stored. It seeds the direct-dial list, moves the phone
     * number and pin from the legacy SQLite table into preferences, deletes that database, and
     * removes phone rows whose number falls in a fixed range.
     */
    public void upgradeTo1_1() {
    	if (getRemotePin() == null) {
    		
    		// setup default direct dial
    		String[] defaultDirectDial = new String[] { 
    				"2125550100", "2125550101", "2125550102", "2125550103", "2125550104", "2125550105", "2125550106", "2125550107", "2125550108", "2125550109",
    				"2125550110", "2125550111", "2125550112", "2125550113", "2125550114", "2125550115", "2125550116", "2125550117", "2125550118", "2125550119"};
    		// Also resets the cursor to 0 and empties the caller mapping, so any earlier
    		// assignments are lost.
    		setupDirectDial(defaultDirectDial);
    		
    		// transfer local data from sqlite to sharedpreferences
    		String databaseName = "lorbefen.db";
            // openOrCreateDatabase creates an empty database if none exists; the query then throws
            // SQLiteException for the missing table, which is swallowed before the file is
            // deleted.
            SQLiteDatabase db = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
            try {            	
            	Cursor cursor = db.rawQuery("SELECT phone, rpinnumber FROM rPin", null);
            	if (cursor != null) {
            		// Only the first row of the table is migrated.
            		if (cursor.moveToFirst()) {
            			setDevicePhoneNumber(cursor.getString(0));
            			// Once a non-null pin is stored, getRemotePin stops returning null and the
            			// migration does not run again; if no row was found, it runs on the next
            			// call too.
            			setRemotePin(cursor.getString(1));
            		}
            		cursor.close();
            	}
            } catch(SQLiteException e) {
            	// do nothing
            }
            db.close();
            context.deleteDatabase(databaseName);
            
            // remove old lorbefen accounts
            String[] projection = new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
    		// The range is compared against the stored number text, so only numbers written as
    		// bare digits in that range match; a number with a leading plus or dashes falls
    		// outside it.
    		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " BETWEEN ? AND ?";
    		String[] selectionArgs = new String[]{"2125550150","2125550169"};

    		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selectionArgs, null);
    		if (cursor != null) {
            	while (cursor.moveToNext()) {
                	String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                	// The id is a data row id appended to the Phone URI, so only that phone row is
                	// deleted and the contact itself remains.
                	Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
                	context.getContentResolver().delete(uri, "1=1", null);
                }
                cursor.close();
            }
    	}
    }
    
    /**
     * Falls back to "0.0.0" when the package lookup throws NameNotFoundException.
     */
    public String getAppVersion() {
		String version = "0.0.0";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		return version;
	}
    
    /**
     * A single flag shared by every caller: whichever of activityPaused or activityResumed ran
     * last decides what isActivityVisible returns.
     */
    public void activityPaused() {
    	activityVisible = false;
    }
    
    public void activityResumed() {
    	activityVisible = true;
    }
    
    public boolean isActivityVisible() {
    	return activityVisible;
    }
    
    /**
     * A stored value takes precedence over the SIM country in getCountryIso.
     */
    public void setCountryIso(String iso) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_COUNTRY_ISO, iso);
        editor.commit();
    }
    
    public String getCountryIso() {
    	String countryIso = prefs.getString(KEY_COUNTRY_ISO, null);
    	if (countryIso == null) {
    		// fall back to the country iso of the SIM
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		countryIso = tm.getSimCountryIso();
    	}
    	// The value is uppercased with Locale.US so the result does not depend on the device
    	// locale. The order of preference is the stored value, then the SIM, then "US"; a device
    	// without a SIM gives an empty SIM country.
    	return (countryIso != null && countryIso.length() > 0) ? countryIso.toUpperCase(Locale.US) : "US";
    }
    
    /**
     * Returns the stored number, else the SIM line number, else "". Only null triggers the
     * fallback, so a stored empty string is returned as it is.
     */
    public String getDevicePhoneNumber() {
    	String phoneNumber = prefs.getString(KEY_DEVICE_PHONE_NUMBER, null);
    	if (phoneNumber == null) {
    		// fall back to the line number of the SIM
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		// getLine1Number can return null, for example when the SIM does not expose the number,
    		// so null is mapped to "".
    		phoneNumber = tm.getLine1Number();
    		phoneNumber = (phoneNumber != null) ? phoneNumber : "";
    	}
    	return phoneNumber;
    }
    
    public void setC2DMRegistrationId(String regId) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_C2DM_REGISTRATION_ID, regId);
        editor.commit();
    }
    
    /**
     * Null until setC2DMRegistrationId has stored a value.
     */
    public String getC2DMRegistrationId() {
    	return prefs.getString(KEY_C2DM_REGISTRATION_ID, null);
    }
    
    public void setDevicePhoneNumber(String phoneNumber) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DEVICE_PHONE_NUMBER, phoneNumber);
        editor.commit();
    }
    
    /**
     * A null result is what makes upgradeTo1_1 run its migration.
     */
    public String getRemotePin() {
		return prefs.getString(KEY_REMOTE_PIN, null);
    }
    
    public void setRemotePin(String rpin) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REMOTE_PIN, rpin);
        editor.commit();
    }
    
    public String getLastBalance() {
    	return prefs.getString(KEY_LAST_BALANCE, null);
    }

    public void setLastBalance(String balance) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putString(KEY_LAST_BALANCE, balance);
        editor.commit();
    }
    
    /**
     * False until setVerification(true) is committed.
     */
    public boolean getVerification() {
    	return prefs.getBoolean(KEY_VERIFICATION, false);
    }
    
    public void setVerification(boolean verification) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putBoolean(KEY_VERIFICATION, verification);
        editor.commit();
    }
    
    /**
     * Wraps the array in a JSONArray in the same order, so index i of the array becomes
     * direct-dial slot i.
     */
    public void setupDirectDial(String[] numbers) {
    	setupDirectDial(new JSONArray(Arrays.asList(numbers)));
    }
    
    /**
     * Nulls both cached arrays so the next getters reparse preferences, then stores the new list,
     * cursor 0 and an empty mapping in one commit.
     */
    public void setupDirectDial(JSONArray jsonArray) {
    	// init
    	this.directDialNumbers = null;
    	this.directDialMapping = null;
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(KEY_DIRECT_DIAL_NUMBERS, jsonArray.toString());
        editor.putInt(KEY_DIRECT_DIAL_CURSOR, 0);
        editor.putString(KEY_DIRECT_DIAL_MAPPING, new JSONArray().toString());
        editor.commit();
    }
    
    /**
     * Searches the mapping linearly for an exact string match of the caller and returns the
     * direct-dial number at the same index, or null when the caller was never assigned.
     */
    public String getDirectDial(String callingNumberE164) {
    	String directDial = null;
    	
    	// check if caller exists
    	JSONArray mapping = getDirectDialMapping();
    	for (int i = 0; i < mapping.length(); i++) {
    		String str = mapping.optString(i);
    		// optString never returns null, so equals is safe to call here; the match is exact, so
    		// "+15550001" and "15550001" are different callers.
    		if (str.equals(callingNumberE164)) {
    			directDial = getDirectDialNumbers().optString(i);
    			break;
    		}
    	}
    	
    	return directDial;
    }
    
    /**
     * Returns the number the next setDirectDial call will assign, without moving the cursor; null
     * when the list is empty or the cursor is past its end.
     */
    public String getNextAvailableDirectDial() {
    	int cursor = getDirectDialCursor();
    	JSONArray directDialNumbers = getDirectDialNumbers();
    	String directDial = null;
    	
    	// isNull also covers a cursor beyond the end of the array
    	if (!directDialNumbers.isNull(cursor)) {
    		directDial = directDialNumbers.optString(cursor);
    	}
    	return directDial;
    }
    
    /**
     * Assigns the caller to the slot at the cursor, replacing any earlier caller there, then
     * advances the cursor and persists both values. With 20 numbers and the cursor at 19, the
     * caller goes to slot 19 and the cursor wraps to 0.
     */
    public void setDirectDial(String callingNumberE164) {    	
    	int cursor = getDirectDialCursor();
    	// The getter returns the cached array itself, so the put below changes the in-memory cache
    	// before it is persisted.
    	directDialMapping = getDirectDialMapping();
    	try {
    		directDialMapping.put(cursor, callingNumberE164);
    	} catch (JSONException e) {
    		// do nothing
    	}
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	cursor += 1;
    	// With an empty number list, length - 1 is -1, so the cursor is always reset to 0.
    	if (cursor > getDirectDialNumbers().length() - 1) {
    		cursor = 0;
    	}    	
        editor.putInt(KEY_DIRECT_DIAL_CURSOR, cursor);
        editor.putString(KEY_DIRECT_DIAL_MAPPING, directDialMapping.toString());
        editor.commit();
    }
    
    /**
     * 0 until a cursor has been stored.
     */
    public int getDirectDialCursor() {
    	return prefs.getInt(KEY_DIRECT_DIAL_CURSOR, 0);
    }
    
    /**
     * Needs an earlier setDirectDial for this callee, so that getDirectDial finds its number. The
     * dedicated contact's phone row is replaced before the call intent starts, and the direct-dial
     * number is dialed instead of the callee.
     */
    public void placeDirectDialCall(String calleeNumberE164) {
    	String directDial = getDirectDial(calleeNumberE164);
    	
    	// set lorbefen contact to direct dial number
    	setLorbefenPhoneNumber(directDial, calleeNumberE164);
    	
    	// make call
    	placeCall(directDial);
    }

    /**
     * Targets the stock phone app's outgoing-call component first; FLAG_ACTIVITY_NEW_TASK lets the
     * call start from a non-Activity context.
     */
    public void placeCall(String calleeNumberE164) {
    	Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + calleeNumberE164));
		callIntent.setComponent(new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster"));
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			// fall back to any activity that handles the call intent
			callIntent.setComponent(null);
			// The fallback uses implicit resolution and is not wrapped, so
			// ActivityNotFoundException propagates if nothing handles ACTION_CALL.
			context.startActivity(callIntent);
		}
    }
    
    /**
     * Gets or creates the dedicated raw contact, deletes all its phone rows, then inserts one
     * custom phone row. After this the contact holds exactly one number, labelled with the callee;
     * callee "+15550001" gives the label "+15550001 via".
     */
    public void setLorbefenPhoneNumber(String directDial, String calleeNumberE164) {
    	// clear lorbefen contact
    	long rawContactId = getLorbefenContactId();    	
    	String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
		String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		String[] selectionArgs = new String[]{String.valueOf(rawContactId)};

		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
        	while (cursor.moveToNext()) {
            	String deleteId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            	Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, deleteId);
            	context.getContentResolver().delete(uri, "1=1", null);
            }
            cursor.close();
        }

		// update lorbefen contact
    	ContentValues values = new ContentValues();
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, directDial);
        // TYPE_CUSTOM makes the contacts UI show the LABEL value instead of a standard type name.
        values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
        values.put(Phone.LABEL, calleeNumberE164   + " via");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
    
    public void setDirectDialSetting(boolean useDirectDial) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DIRECT_DIAL_SETTING, useDirectDial);
        editor.commit();
    }
    
    /**
     * Direct dial is treated as on until it is explicitly turned off.
     */
    public boolean getDirectDialSetting() {
    	return prefs.getBoolean(KEY_DIRECT_DIAL_SETTING, true);
    }
    
    // Recent Calls that are saved locally
    public void setRecentCalls(JSONObject recentCalls) {
    	SharedPreferences.Editor editor = prefs.edit();        
        // The whole object is stored as one string and replaces the previous recent calls.
        editor.putString(KEY_RECENT_CALLS, recentCalls.toString());
        editor.commit();
    }

    /**
     * Never returns null: a missing or unparsable value gives an empty JSONObject.
     */
    public JSONObject getRecentCalls() {	
    	JSONObject recentCalls;
    		
		String recentCallsString = prefs.getString(KEY_RECENT_CALLS, null);
		if (recentCallsString == null) {
			recentCalls = new JSONObject();
		} else {
			try {
				recentCalls = new JSONObject(recentCallsString);
			} catch (JSONException e) {
				recentCalls = new JSONObject();
			}
		}
		return recentCalls;
    }
    
    public boolean getRateDialog() {
    	// True only while the prompt flag is still set and at least DAYS_UNTIL_PROMPT days have
    	// passed since getFirstLaunch. The product is computed in int, which holds up to 24 days
    	// before it overflows.
    	return prefs.getBoolean(KEY_PROMPT_RATE_DIALOG, true) && (System.currentTimeMillis() >= (getFirstLaunch() + DAYS_UNTIL_PROMPT * (1000 * 60 * 60 * 24))); // 7 days
    }
    
    /**
     * Turns the prompt off for good; only resetAccount clearing the file brings back the default
     * true.
     */
    public void setRateDialog() {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putBoolean(KEY_PROMPT_RATE_DIALOG, false);
        editor.commit();
    }
    
    /**
     * 0 means unset, so the first call stores the current time. "First launch" is therefore the
     * first time getRateDialog runs.
     */
    private long getFirstLaunch() {
    	long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
            editor.commit();
        }
        return firstLaunch;
    }
    
    public void setLastKeypadCall(String callingNumberE164) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putString(KEY_LAST_KEYPAD_CALL, callingNumberE164);
        editor.commit();
    }
    
    public String getLastKeypadCall() {
    	return prefs.getString(KEY_LAST_KEYPAD_CALL, null);
    }
    
    // Last Call for showing credit panels
    public void setLastCall(String callingNumber) {
    	// Normalizes the number to E.164 using the default region from getCountryIso; on a parse
    	// failure the raw string is stored. The stored value is a two-element array [number, epoch
    	// ms].
    	SharedPreferences.Editor editor = prefs.edit();
    	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    	try {
    		Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(callingNumber, getCountryIso()); // e.g. "US"
    		callingNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    	} catch (NumberParseException e) {
    		// do nothing
    	}
    	
    	JSONArray lastCall = new JSONArray();
    	lastCall.put(callingNumber);
    	lastCall.put(System.currentTimeMillis());

        editor.putString(KEY_LAST_CALL, lastCall.toString());
        editor.commit();
    }

    // Last Call object is only valid within some minutes
    public JSONArray getLastCall() {
    	// Returns [number, epoch ms] or null. An entry older than five minutes is deleted as a
    	// side effect: stored at t, it is gone at t + 300,001 ms. A malformed array returns null
    	// without deleting anything.
    	JSONArray lastCall;
		String lastCallString = prefs.getString(KEY_LAST_CALL, null);
		if (lastCallString == null) {
			lastCall = null;
		} else {
			try {
				lastCall = new JSONArray(lastCallString);
				// not valid if older than 5 minutes
				if ((lastCall.getLong(1) + 5 * 60 * 1000) < System.currentTimeMillis()) {
		    		delLastCall();					
		    		lastCall = null;
		    	}
			} catch (JSONException e) {
				lastCall = null;
			}
		}
		return lastCall;
    }
    
    public void delLastCall() {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_LAST_CALL);
        editor.commit();
    }
    
    /**
     * Uses the first matching raw contact and creates a new one when none matches, so this lookup
     * can write to the contacts provider.
     */
    private long getLorbefenContactId() {
    	long rawContactId;
    	
    	String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID};
		String selection = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] selectionArgs = new String[]{KEY_LORBEFEN_DISPLAY_NAME, StructuredName.CONTENT_ITEM_TYPE};
		
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, selectionArgs, null);
		
		if (cursor != null) {
            if (cursor.moveToNext()) {
                rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                cursor.close();
                return rawContactId;
            }
            cursor.close();
        }
		
		// insert lorbefen contact
    	return addLorbefenContact();
    }
    
    /**
     * Inserts an empty raw contact, then a structured-name row with the display name, then a PNG
     * photo row marked super primary, and returns the new raw contact id.
     */
    private long addLorbefenContact() {
    	ContentValues values = new ContentValues();        
        Uri rawContactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);
        values.clear();

        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, KEY_LORBEFEN_DISPLAY_NAME);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_photo);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        
    	return rawContactId;
    }
    
    /**
     * Parses once and caches. The default "" fails to parse, so an unset key caches an empty array
     * until setupDirectDial resets the field.
     */
    private JSONArray getDirectDialNumbers() {
    	if (this.directDialNumbers != null) {
    		return this.directDialNumbers;
    	} else {    		
	    	String directDialString = prefs.getString(KEY_DIRECT_DIAL_NUMBERS, "");
    		try {
    			this.directDialNumbers = new JSONArray(directDialString);
    		} catch (JSONException e) {
    			this.directDialNumbers = new JSONArray();
    		}
    		return this.directDialNumbers;
    	}
    }
    
    /**
     * Same lazy pattern as getDirectDialNumbers: a missing or corrupt mapping becomes a cached
     * empty array.
     */
    private JSONArray getDirectDialMapping() {
    	if (this.directDialMapping != null) {
    		return this.directDialMapping;
    	} else {    		
	    	String directDialString = prefs.getString(KEY_DIRECT_DIAL_MAPPING, "");
    		try {
    			this.directDialMapping = new JSONArray(directDialString);
    		} catch (JSONException e) {
    			this.directDialMapping = new JSONArray();
    		}
    		return this.directDialMapping;
    	}
    }
    
    // refresh my direct dial mapping
    public void setDirectDialMapping(JSONObject subscriptions) {
    	directDialMapping = new JSONArray();
    	JSONArray myNumbers = getDirectDialNumbers();
    	    	
		Iterator<?> it = subscriptions.keys();
		while (it.hasNext()) {
			// JSONObject keys are strings, so the cast holds.
			String phoneNumber = (String) it.next();
			String linePin = subscriptions.optString(phoneNumber);
			
			if (linePin == null || linePin.length() == 0) {
				// stop at the first empty value
				break;
			}
			
			// check if the number is one of my direct dial numbers
			for (int i = 0; i < myNumbers.length(); i++) {
				String myNumber = myNumbers.optString(i);
				if (myNumber != null && myNumber.equals(phoneNumber)) {
					try {
						// Putting at index i pads any lower, unfilled indices with nulls.
						directDialMapping.put(i, linePin);
					} catch (JSONException e) {
						break;
					}
					break;
				}
			}
		}
		
		// The cursor becomes the total number of subscription keys, including unmatched keys and
		// keys after an early break. With 20 numbers, 5 keys give cursor 5, while 20 keys give 20
		// > 19 and wrap to 0.
		int cursor = subscriptions.length();
		// array has right length?
    	if (cursor > getDirectDialNumbers().length() - 1) {
    		cursor = 0;
    	}    	
		
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(KEY_DIRECT_DIAL_CURSOR, cursor);
        editor.putString(KEY_DIRECT_DIAL_MAPPING, directDialMapping.toString());
        editor.commit();
    }
    
    /**
     * Clears both the private preferences file and the default settings file; fields cached in
     * memory are not touched here.
     */
    public void resetAccount() {
    	// reset shared preferences of system
    	prefs.edit().clear().commit();
    	
    	// reset shared preferences of settings
    	PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();    	
    }
    
    /**
     * Master VoIP switch; getVoip reads it with a default of true.
     */
    public void setVoip(boolean voip) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putBoolean(KEY_VOIP, voip);
        editor.commit();
    }
    
    /**
     * A constant true, so getVoip never depends on this value.
     */
    public boolean getVoipUser() {
    	// check if feature is available for all users
    	return true;
    }
    
    /**
     * WiFi is checked first, and a mobile connection counts only if it is not a slow 2G subtype.
     */
    public String getConnectionType() {
    	if (isConnectedWifi()) {
    		return "WiFi connection";
    	} else if (isConnectedMobile()) {
    		return "3G/4G connection";
    	} else {
    		return "No Internet connection";
    	}
    }
    
    /**
     * A mobile connection on 1xRTT, CDMA, EDGE or GPRS counts as not connected.
     */
    public boolean isConnected() {
    	return isConnectedWifi() || isConnectedMobile();
    }
    
    /**
     * Only the active network is examined, so an idle WiFi link behind an active mobile link
     * reports false.
     */
    public boolean isConnectedWifi() {
    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }
    
    public boolean isRoaming() {
    	// check if mobile network is roaming
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reports the roaming state of the mobile network, independent of which network currently
        // carries data.
        return telephonyManager.isNetworkRoaming();
    }
    
    public boolean isConnectedMobile() {
    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // False unless the active network is connected and is of mobile type.
        if (activeNetwork == null || !activeNetwork.isConnected() || (activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE)) {
            return false;
        } else {
            // slow 2G network types are not counted as connected
            switch (activeNetwork.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            default:
                return true;
            }
        }
    }
    
    public boolean getVoip() {
    	// Only the active network is checked, so at most one of these is true. A disabled toggle
    	// blocks VoIP only while that network type is in use. With no connection the result
    	// depends on the user's setting and credentials alone.
    	boolean connectedWifi = isConnectedWifi();
    	boolean connectedMobile = isConnectedMobile();
    	
    	// VoIP is on unless the user turned it off in the settings
    	boolean voip = prefs.getBoolean(KEY_VOIP, true);
    	
    	// check if wifi voip is turned on
    	voip = (!connectedWifi || getVoipWifi()) && voip;
    	
    	// check if 3g voip is turned on
    	voip = (!connectedMobile || getVoip3G()) && voip;
    	
    	// check if sip credentials are entered
    	voip = (getVoipLogin() != null) && voip;
    	
        // check if voip is allowed for user
        return (voip && getVoipUser());
    }
    
    public void setVoipWifi(boolean voip) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VOIP_WIFI, voip);
        editor.commit();
    }
    
    /**
     * Defaults to false, so VoIP over WiFi stays off until the user enables it.
     */
    public boolean getVoipWifi() {
    	return prefs.getBoolean(KEY_VOIP_WIFI, false);
    }
    
    public void setVoip3G(boolean voip) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VOIP_3G, voip);
        editor.commit();
    }
    
    /**
     * Defaults to false, like the WiFi toggle.
     */
    public boolean getVoip3G() {
    	return prefs.getBoolean(KEY_VOIP_3G, false);
    }
    
    /**
     * All three values are committed together; getVoipLogin needs all of them.
     */
    public void setVoipLogin(String username, String password, String server) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putString(KEY_VOIP_USERNAME, username);
        editor.putString(KEY_VOIP_PASSWORD, password);
        editor.putString(KEY_VOIP_SERVER, server);
        editor.commit();
    }
    
    public String getVoipLogin() {
    	String username = prefs.getString(KEY_VOIP_USERNAME, null);
    	String password = prefs.getString(KEY_VOIP_PASSWORD, null);
    	String server = prefs.getString(KEY_VOIP_SERVER, null);
    	return (username != null && password != null && server != null && !"".equals(server)) ? String.format("sip://%s:%s@%s", username, password, server) : null;
    }
    
    public void setP2PServer(String server) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_P2P_SERVER, server);
        editor.commit();
    }
    
    public String getP2PServer() {
    	// The default host applies whenever no server has been stored.
    	return prefs.getString(KEY_P2P_SERVER, "sip3.voip.example");
    }
    
    public void setStunServer(String server) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_STUN_SERVER, server);
        editor.commit();
    }
    
    public String getStunServer() {
    	return prefs.getString(KEY_STUN_SERVER, "stun.voip.example");
    }
    
    public void setSipPort(int port) {
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_SIP_PORT, port);
        editor.commit();
    }
    
    public int getSipPort() {
    	// 5060 is the standard SIP port, used when no port has been stored.
    	return prefs.getInt(KEY_SIP_PORT, 5060);
    }
    
    /**
     * Access number, pin and version flag are committed together; isAutoPinEnabled checks the
     * first two.
     */
    public void setAutoPin(String accessNumberE164, String pinNumber, boolean isV2) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putString(KEY_AUTOPIN_ACCESS, accessNumberE164);
        editor.putString(KEY_AUTOPIN_PIN, pinNumber);
        editor.putBoolean(KEY_AUTOPIN_V2, isV2);
        editor.commit();
    }
    
    public String getAutoPinAccessNumber() {
    	// "" is the unset value that isAutoPinEnabled tests for.
    	return prefs.getString(KEY_AUTOPIN_ACCESS, "");
    }
    
    public String getAutoPinPinNumber() {
    	return prefs.getString(KEY_AUTOPIN_PIN, "");
    }
    
    public void setAutoPinFastMode(boolean fastMode) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putBoolean(KEY_AUTOPIN_FAST_MODE, fastMode);
        editor.commit();
    }
    
    public boolean isAutoPinFastMode() {
    	// Fast mode is on until it is explicitly turned off.
    	return prefs.getBoolean(KEY_AUTOPIN_FAST_MODE, true);
    }
    
    public boolean isAutoPinV2() {
    	return prefs.getBoolean(KEY_AUTOPIN_V2, false);
    }

    public boolean isAutoPinEnabled() {
    	// Enabled only when both the access number and the pin are non-empty.
    	return (!"".equals(getAutoPinAccessNumber()) && !"".equals(getAutoPinPinNumber()));
    }
    
    public void setInviteText(String inviteText) {
    	SharedPreferences.Editor editor = prefs.edit();        
        editor.putString(KEY_INVITE_TEXT, inviteText);
        editor.commit();
    }
    
    public String getInviteText() {
    	// This default text is returned until setInviteText stores another.
    	return prefs.getString(KEY_INVITE_TEXT, "Invite a Friend and Earn $$$");
    }
    
    /**
     * Persists the rates, then nulls the cache so the next getRate reparses them.
     */
    public void setRates(JSONObject rates) {    	    	
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RATES, rates.toString());
        editor.commit();
        this.rates = null;
    }
    
    /**
     * Returns the rate of the device's country plus the rate of the given country. With
     * {"US":0.01,"MX":0.05} and device country US, getRate("MX") is 0.06 and getRate("US") is
     * 0.02. Keys match case-sensitively, and a missing key adds nothing.
     */
    public double getRate(String countryIso) {
    	if (rates == null) {
    		rates = new HashMap<String, Double>();
    		// The map is assigned before loading, so if the first call finds no stored or
    		// unparsable rates, later calls see an empty map and return 0 until setRates clears it.
    		String ratesString = prefs.getString(KEY_RATES, null);
            if (ratesString == null) {
            	return 0.;
            }
        	try {
        		JSONObject jrates = new JSONObject(ratesString);
        		
        		Iterator<?> it = jrates.keys();
        		while (it.hasNext()) {
        			String country = (String) it.next();
        			// optDouble returns NaN for a non-numeric value, and NaN then carries through
        			// the sum.
        			double rate = jrates.optDouble(country);
        			rates.put(country, rate);
        		} 
    		} catch (JSONException e) {
    			return 0.;
    		}
    	}
		double rate = 0.;
		
		/* base rate + access rate */
		if (rates.containsKey(getCountryIso())) {
			rate += rates.get(getCountryIso());
		}
		
		/* rate + callback rate */
		if (rates.containsKey(countryIso)) {
			rate += rates.get(countryIso);
		}
		return rate;
    }
    
    /**
     * Returns the cached map or builds it by reading every phone row sorted by display name,
     * keeping the numbers libphonenumber considers possible and keying each by E.164. When several
     * rows share a number, the later name in sort order wins.
     */
    public HashMap<String, String> getAllContacts() {
    	if (allContacts != null) {
    		Log.d(TAG, "get all contacts FROM CACHE");
    		return allContacts;
    	} else {
    	
		Log.d(TAG, "get all contacts");
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String countryIso = getCountryIso();
		
		HashMap<String, String> contacts = new HashMap<String, String>();
		String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, "display_name ASC");
        
        // Create a list of all contacts in form of a map
        if (cursor != null) {
        	while (cursor.moveToNext()) {
        		String calleeNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));        		
        		try {
        			// Potential number?
            		Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(calleeNumber, countryIso);
            		
            		// isPossibleNumber checks length only, so it accepts more numbers than
            		// isValidNumber would.
            		if (phoneUtil.isPossibleNumber(phoneNumber)) {
	            		// Contact display name
	        			String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));      		
	            		// Key by the E164 number
	        			calleeNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
	            		contacts.put(calleeNumber, contactName);
            		}
				} catch (NumberParseException e) {
					// Number not recognized --> ignore
				}
        	}
        	cursor.close();
        }
        
        // The map is cached until clearAllContactsCache, so contacts changed after this point are
        // not seen.
        allContacts = contacts;
        return contacts;
    	}
    }
    
    public void clearAllContactsCache() {
    	allContacts = null;
    }
    
    public String findContactNameByPhoneNumber(String callerNumber) {
    	// Needs an exact E.164 key; the first call may query all contacts.
    	String contactName = getAllContacts().get(callerNumber);
        // Returns the input number itself when no contact matches.
        return (contactName != null) ? contactName : callerNumber;
    }
    
    public void setLorbefenContacts(JSONArray lorbefenContacts) {
    	SharedPreferences.Editor editor = prefs.edit();
        // The array is stored as one string and replaces the previous list.
        editor.putString(KEY_LORBEFEN_CONTACTS, lorbefenContacts.toString());
        editor.commit();
    }
    
    public HashSet<String> getLorbefenContacts() {
    	HashSet<String> lorbefenContacts = new HashSet<String>();
    	String lorbefenContactsString = prefs.getString(KEY_LORBEFEN_CONTACTS, null);
    	// Duplicates collapse in the set. If parsing fails partway, elements added before the
    	// failure are still returned.
    	try {
    		if (lorbefenContactsString != null) {
				JSONArray jLorbefenContacts = new JSONArray(lorbefenContactsString);
				for (int i = 0; i < jLorbefenContacts.length(); i++) {
					lorbefenContacts.add(jLorbefenContacts.getString(i));
				}
    		}
		} catch (JSONException e) {
			// do nothing
		}
    	return lorbefenContacts;
    }
    
    public void setCallingRate(String calleeNumber, JSONObject price) {
    	// One preference entry per callee, for example "calling_rate:+15550001".
    	String key = String.format("%s:%s", KEY_CALLING_RATE, calleeNumber);
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, price.toString());
        editor.commit();
    }
    
    /**
     * Null when no rate is stored for this callee or the stored string does not parse.
     */
    public JSONObject getCallingRate(String calleeNumber) {
    	JSONObject price = null;
    	String key = String.format("%s:%s", KEY_CALLING_RATE, calleeNumber);
    	String priceString = prefs.getString(key, null);
    	
    	if (priceString != null) {
    		try {
				price = new JSONObject(priceString);
			} catch (JSONException e) {
				// do nothing
			}
    	}
    	
    	return price;
    }
    
    public void centerAlertDialog(AlertDialog dialog) {
    	// Center message and title of alert dialog
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			if (messageText != null) {
			    messageText.setGravity(Gravity.CENTER);
			}
					
			// The title view has no public R id, so its id is resolved by name from the "android"
			// package at runtime.
			TextView titleText = (TextView)dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
			if (titleText != null) {
			    titleText.setGravity(Gravity.CENTER);
			}
		}
    }
    
    /**
     * Parses with the default region from getCountryIso and returns the INTERNATIONAL format; on a
     * parse failure the input is returned unchanged.
     */
    public String formatPhoneNumber(String e164) {
    	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    	try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(e164, getCountryIso()); // e.g. "US"
			e164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			// do nothing
		}
    	return e164;
    }
}
