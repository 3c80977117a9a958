/*
 * Shows a ringing screen for an incoming call, even over the lock screen, and shows the caller's
 * contact name when one is found. onCreate reads the caller from the launching intent and starts
 * vibration and the looping ringtone. It also sets up two ways for the screen to close itself: a
 * local DISMISS_CALL broadcast and a 60-second timeout. Accepting passes the caller details to
 * VoipCall and finishes, while declining only finishes. onDestroy undoes what onCreate started, so
 * leaving the screen stops ringing, unregisters the receiver and cancels the timeout.
 */
package com.lorbefen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class IncomingCall extends BaseActivity implements MediaPlayer.OnPreparedListener {

    /**
     * The first two are intent extra keys read in onCreate. DISMISS_CALL is the local broadcast
     * action that closes this screen.
     */
    public final static String INCOMING_SIP_USER = "incoming_sip_user";
    public final static String INCOMING_NUMBER = "incoming_number";
    public final static String DISMISS_CALL = "dismiss_incoming_call";

    private String incomingNumber;
    private String incomingName;
    private String incomingUser;

    private MediaPlayer player;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private BroadcastReceiver dismissReceiver;

    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.incoming;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("lorbefen", "oncreate incoming call view");

        // Lets the ringing screen appear over the keyguard, wake the display and keep it on while
        // the call waits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        incomingUser = getIntent().getStringExtra(INCOMING_SIP_USER);
        incomingNumber = getIntent().getStringExtra(INCOMING_NUMBER);
        Log.d("lorbefen", "incoming: "+incomingNumber);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String number = incomingNumber;
        try {
            // The country ISO from cmf is the default region, so a number without a leading + is
            // read as a national number. The international form is used for display and the E.164
            // form is the contact lookup key. If parsing throws, number keeps the raw extra and
            // incomingName stays null.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(incomingNumber, cmf.getCountryIso());
            number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            String phoneNumberE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            incomingName = cmf.findContactNameByPhoneNumber(phoneNumberE164);

        } catch (NumberParseException ne) {
        }

        // With no contact match, the shown text (international or raw) also becomes incomingName,
        // so VoipCall gets the same name that was displayed.
        if (incomingName == null) {
            ((TextView) findViewById(R.id.incoming_name)).setText(number);
            incomingName = number;
        } else {
            ((TextView) findViewById(R.id.incoming_name)).setText(incomingName);
        }
        findViewById(R.id.accept).setOnClickListener(this);
        findViewById(R.id.decline).setOnClickListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Any component can end the ringing screen by sending DISMISS_CALL through
        // LocalBroadcastManager. onDestroy unregisters this receiver.
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                dismissReceiver, new IntentFilter(DISMISS_CALL));

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        timeoutHandler = new Handler();
        // An unanswered call closes itself after 60000 ms (60 seconds). The callback is removed in
        // onDestroy, so it cannot fire after the activity is destroyed.
        timeoutHandler.postDelayed(timeoutRunnable, 60000);

        startRinging();
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.accept:
                // Ringing stops before VoipCall starts. onDestroy calls stopRinging again, and
                // that second call finds player already null.
                stopRinging();
                Log.d("lorbefen", "accept call");
                Intent callIntent = new Intent(this, VoipCall.class);
                callIntent.putExtra(VoipCall.CALL_TO, incomingNumber);
                callIntent.putExtra(VoipCall.CALL_TO_NAME, incomingName);
                callIntent.putExtra(VoipCall.P2P_INCOMING, true);
                callIntent.putExtra(VoipCall.P2P_INCOMING_USER, incomingUser);
                startActivity(callIntent);
                finish();
                break;
            case R.id.decline:
                Log.d("lorbefen", "dismiss call");
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    public void startRinging() {
        Log.d("lorbefen", "start ring");
        int ringerMode = audioManager.getRingerMode();

        Log.d("lorbefen", "ringer mode: " + ringerMode);
        // Vibration runs in normal and vibrate ringer modes, but not in silent mode. The pattern
        // {0,1000,2000} means no initial delay, vibrate 1000 ms, then pause 2000 ms. Repeat index
        // 0 loops from the start until stopRinging cancels it.
        if (vibrator != null && ringerMode != AudioManager.RINGER_MODE_SILENT) {
            long[] pattern = {0,1000,2000};
            vibrator.vibrate(pattern, 0);
        }
        // Plays the system default ringtone on the ring stream, so the ringer volume applies.
        // Preparation is asynchronous and playback begins in onPrepared. If setting the source
        // throws, the exception is swallowed and only vibration remains.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            player.setDataSource(this, Settings.System.DEFAULT_RINGTONE_URI);
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (Exception e) {
        }
    }

    public void stopRinging() {
        Log.d("lorbefen", "stop ring");
        // A player that is still preparing, or failed to load, is released as well.
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        if (vibrator != null)
            vibrator.cancel();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Preparation can finish after the user has already accepted or declined. The isFinishing
        // check keeps the ringtone from starting in that case.
        if (!isFinishing()) {
            mp.setLooping(true);
            mp.start();
        }
    }
}
