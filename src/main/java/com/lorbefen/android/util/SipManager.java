package com.lorbefen.android.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * Drives the SIP engine for a VoIP call: registration, one call at a time, mute, speaker and
 * tones. The engine is iterated from a Handler on the main looper, so every report reaches the
 * listener on the main thread.
 */
public class SipManager implements LinphoneCore.LinphoneCoreListener {

	private static final String TAG = "lorbefen-sip";
	private static final long ITERATE_INTERVAL = 20; // in ms

	private static SipManager instance = null;

	private SipManagerListener listener;
	private LinphoneCore core;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// host and port of the registered SIP server, where calls are placed
	private String domain;
	private boolean inCall = false;

	private final Runnable iterator = new Runnable() {
		public void run() {
			if (core != null) {
				core.iterate();
				handler.postDelayed(this, ITERATE_INTERVAL);
			}
		}
	};

	public interface SipManagerListener {
		void onSipRegister();

		void onSipCallStateUpdate(LinphoneCall.State state, String message);

		void onSipError(String message);

		void onSipCallStatsUpdate(LinphoneCallStats stats);
	}

	/** Returns the current instance, made with a new engine if necessary, reporting to listener. */
	public static synchronized SipManager getInstance(SipManagerListener listener) {
		if (instance == null) {
			instance = new SipManager();
		}
		instance.listener = listener;
		return instance;
	}

	/** True from the moment a call is up until it ends. */
	public static boolean isInCall() {
		SipManager manager = instance;
		return manager != null && manager.inCall;
	}

	private SipManager() {
		core = new LinphoneCore(this);
		handler.post(iterator);
	}

	/** sipAddress is of the form sip:user@host:port; the answer comes as onSipRegister or onSipError. */
	public void register(String sipAddress, String password, int port) throws LinphoneCoreException {
		if (core == null) {
			throw new LinphoneCoreException("SIP engine stopped");
		}
		domain = sipAddress.substring(sipAddress.indexOf('@') + 1);
		core.register(sipAddress, password, port);
	}

	/** Calls a number or a SIP user at the registered server. */
	public void startCall(String to) {
		try {
			if (core == null) {
				throw new LinphoneCoreException("SIP engine stopped");
			}
			core.invite(String.format("sip:%s@%s", to, domain));
		} catch (LinphoneCoreException e) {
			listener.onSipError(e.getMessage());
		}
	}

	public void acceptCall() {
		try {
			if (core == null) {
				throw new LinphoneCoreException("SIP engine stopped");
			}
			core.acceptCall(core.getCurrentCall());
		} catch (LinphoneCoreException e) {
			listener.onSipError(e.getMessage());
		}
	}

	public void terminateCall() {
		inCall = false;
		if (core != null) {
			core.terminateCall(core.getCurrentCall());
		}
	}

	public void muteMic(boolean mute) {
		if (core != null) {
			core.muteMic(mute);
		}
	}

	public void enableSpeaker(boolean on) {
		if (core != null) {
			core.enableSpeaker(on);
		}
	}

	public void sendDtmf(char digit) {
		if (core != null) {
			core.sendDtmf(digit);
		}
	}

	/** The current call's quality, from 0 to 5; 0 without a call. */
	public float getCallQuality() {
		LinphoneCall call = (core != null) ? core.getCurrentCall() : null;
		return (call != null) ? call.getCurrentQuality() : 0;
	}

	/** Ends the call; the engine keeps running and registered, to take a call that comes in later. */
	public void stop() {
		terminateCall();
	}

	/** Ends the call, stops and frees the engine; the next getInstance makes a new one. */
	public void destroy() {
		stop();
		handler.removeCallbacks(iterator);
		if (core != null) {
			core.destroy();
			core = null;
		}
		synchronized (SipManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	public void registrationState(LinphoneCore lc, boolean registered, String message) {
		Log.d(TAG, message);
		if (registered) {
			listener.onSipRegister();
		} else {
			listener.onSipError(message);
		}
	}

	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		Log.d(TAG, state + ": " + message);
		if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning) {
			inCall = true;
		} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			inCall = false;
		}
		listener.onSipCallStateUpdate(state, message);
	}

	public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
		listener.onSipCallStatsUpdate(stats);
	}
}
