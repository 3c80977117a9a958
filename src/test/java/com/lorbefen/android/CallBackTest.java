/*
 * Drives a web callback from the Keypad and checks CallBackListener's sound handling. The first
 * web call silences the notification stream, a second one before the callback rings keeps it
 * silent, and the volume comes back only when the callback call goes idle.
 */
package com.lorbefen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.lorbefen.android.host.Host;
import com.lorbefen.android.host.Hosted;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CallBackTest extends Hosted {

	@Test
	public void webCallbacksSilenceSoundUntilTheCallbackEnds() throws Exception {
		Host.signUp("+442079460103", "GB");
		Keypad keypad = Robolectric.buildActivity(Keypad.class).setup().get();
		AudioManager audio = (AudioManager) keypad.getSystemService(Context.AUDIO_SERVICE);
		// A known non-zero volume of 5, so that the restore can be told apart from the silenced 0.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);

		Host.dial(keypad, "33142685300");
		keypad.findViewById(R.id.call).performClick();
		Host.settle();
		assertEquals("+33142685300", Host.server().last("web-call").get("to"));
		assertEquals(keypad.getString(R.string.accept_incoming_call), ShadowToast.getTextOfLatestToast());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// a second call before the first callback rings
		Host.call(keypad, "33142685301");
		assertEquals("+33142685301", Host.server().last("web-call").get("to"));

		TelephonyManager tm = (TelephonyManager) keypad.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and then offhook leave the volume at 0. Idle restores 5, because the static
		// savedVolume was filled as null → 5 on the first silencing. The second silencing saw it
		// non-null and did not overwrite it with 0.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}
}
