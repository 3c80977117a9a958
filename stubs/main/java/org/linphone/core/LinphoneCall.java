/*
 * Stand-in for the Linphone SIP engine (see LinphoneCore): one call and its state.
 */
package org.linphone.core;

public class LinphoneCall {

	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, CallEnd
	}

	private final String remoteAddress;
	private State state;

	LinphoneCall(String remoteAddress, State state) {
		this.remoteAddress = remoteAddress;
		this.state = state;
	}

	void setState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	/** From 0 to 5; with no network in this engine, a call whose streams run is at 5. */
	public float getCurrentQuality() {
		return state == State.StreamsRunning ? 5.0f : 0.0f;
	}
}
