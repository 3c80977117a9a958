/*
 * Stand-in for the Linphone SIP and audio engine, which no registry serves and which would outgrow
 * all its callers. No network and no audio: a registration with a well-formed sip:user@host
 * identity, a password and a port succeeds, else fails; an outgoing call is answered at once by
 * the far end and goes through its states to StreamsRunning, then reports stats once a second
 * while it lasts; terminating ends it with CallEnd. A call from the far end arrives only when
 * receiveCall is asked for it, doing the network's part. Events are handed to the listener from
 * iterate(), as the engine's own thread of work.
 */
package org.linphone.core;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.regex.Pattern;

public class LinphoneCore {

	private static final Pattern SIP_IDENTITY = Pattern.compile("sip:[^@:\\s]+@[^@:\\s]+(:\\d+)?");
	private static final long STATS_INTERVAL = 1000;

	/** The engine that the network reaches: the last one made and not destroyed. */
	private static LinphoneCore current;

	public interface LinphoneCoreListener {
		void registrationState(LinphoneCore core, boolean registered, String message);

		void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message);

		void callStatsUpdated(LinphoneCore core, LinphoneCall call, LinphoneCallStats stats);
	}

	private final LinphoneCoreListener listener;
	private final LinkedList<Runnable> events = new LinkedList<Runnable>();
	private String identity;
	private LinphoneCall call;
	private long lastStats;
	private boolean destroyed;

	public LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
		current = this;
	}

	/** The far end calls the registered identity of the current engine. */
	public static void receiveCall(String from) {
		LinphoneCore core = current;
		if (core != null && core.identity != null && core.call == null) {
			core.call = new LinphoneCall(from, LinphoneCall.State.IncomingReceived);
			core.report(core.call, LinphoneCall.State.IncomingReceived, "Incoming call from " + from);
		}
	}

	public void register(String identity, String password, int port) throws LinphoneCoreException {
		if (destroyed) {
			throw new LinphoneCoreException("The engine is stopped");
		}
		final boolean registered = identity != null && SIP_IDENTITY.matcher(identity).matches()
				&& password != null && password.length() > 0 && port > 0 && port < 65536;
		this.identity = registered ? identity : null;
		events.add(new Runnable() {
			public void run() {
				listener.registrationState(LinphoneCore.this, registered,
						registered ? "Registration successful" : "Registration failed: bad identity or password");
			}
		});
	}

	public LinphoneCall invite(String address) throws LinphoneCoreException {
		if (identity == null) {
			throw new LinphoneCoreException("Not registered");
		}
		if (call != null) {
			throw new LinphoneCoreException("A call is already running");
		}
		call = new LinphoneCall(address, LinphoneCall.State.OutgoingInit);
		report(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		report(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
		report(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		answered(call);
		return call;
	}

	public void acceptCall(LinphoneCall incoming) throws LinphoneCoreException {
		if (incoming == null || incoming != call || incoming.getState() != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		answered(incoming);
	}

	public void terminateCall(LinphoneCall ended) {
		if (ended != null && ended == call) {
			call = null;
			report(ended, LinphoneCall.State.CallEnd, "Call terminated");
		}
	}

	public LinphoneCall getCurrentCall() {
		return call;
	}

	/** No audio in this engine: the microphone, speaker and tones have nothing to act on. */
	public void muteMic(boolean mute) {
	}

	public void enableSpeaker(boolean on) {
	}

	public void sendDtmf(char digit) {
	}

	public void iterate() {
		while (!events.isEmpty()) {
			events.removeFirst().run();
		}
		long now = SystemClock.uptimeMillis();
		if (call != null && call.getState() == LinphoneCall.State.StreamsRunning && now - lastStats >= STATS_INTERVAL) {
			lastStats = now;
			listener.callStatsUpdated(this, call, new LinphoneCallStats());
		}
	}

	public void destroy() {
		call = null;
		identity = null;
		events.clear();
		destroyed = true;
		if (current == this) {
			current = null;
		}
	}

	private void answered(LinphoneCall answered) {
		report(answered, LinphoneCall.State.Connected, "Connected");
		report(answered, LinphoneCall.State.StreamsRunning, "Connected (streams running)");
	}

	private void report(final LinphoneCall reported, final LinphoneCall.State state, final String message) {
		events.add(new Runnable() {
			public void run() {
				reported.setState(state);
				listener.callState(LinphoneCore.this, reported, state, message);
			}
		});
	}
}
