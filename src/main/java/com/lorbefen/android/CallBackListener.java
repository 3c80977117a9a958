package com.lorbefen.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Watches the call state while the server rings this phone back for a web callback. Notification
 * sounds stay silenced meanwhile; the progress dialog goes when the callback rings or is
 * answered, and when that call ends the sound is restored and the listener stops listening.
 */
public class CallBackListener extends PhoneStateListener {

	private Context context;
	private ProgressDialog progressDialog;
	private AudioManager audioManager;
	// the notification volume before the first silencing, null while nothing is kept; one for all
	// listeners, so that a second callback asked for before the first ends keeps it too
	private static Integer savedVolume = null;
	private boolean callBack = false;

	public CallBackListener(Context context, ProgressDialog progressDialog) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void silentSoundSettings() {
		if (savedVolume == null) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
	}

	public void restoreSoundSettings() {
		if (savedVolume != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, 0);
			savedVolume = null;
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
		case TelephonyManager.CALL_STATE_OFFHOOK:
			callBack = true;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// the first report, made as the listener is registered, comes before the callback
			if (callBack) {
				restoreSoundSettings();
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				tm.listen(this, PhoneStateListener.LISTEN_NONE);
			}
			break;
		}
	}
}
