/*
 * Stand-in for the Linphone SIP engine (see LinphoneCore): the statistics of a call's media
 * streams, reported while the call lasts. This engine has no media, so they hold no figures.
 */
package org.linphone.core;

public class LinphoneCallStats {

	LinphoneCallStats() {
	}
}
