/*
 * Stand-in for the Linphone SIP engine (see LinphoneCore): an engine call that could not be done.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {

	public LinphoneCoreException(String message) {
		super(message);
	}
}
