/*
 * Runs one VoIP call screen from setup to teardown. onCreate reads the call target and the P2P
 * flags from the launching intent, sets the audio mode, builds a SIP address from the stored VoIP
 * login and registers. onSipRegister then places the call through SIP, or, for an outgoing P2P
 * call, plays a ringback and asks the server to set up the call. SIP callbacks drive the rest:
 * streams running starts the chronometer, call end finishes the activity, and errors raise a
 * single redial/OK alert guarded by isShowingAlert. routeAudio is shared by the speaker toggle,
 * the audio dialog and the Bluetooth broadcasts, and onDestroy undoes every registration, the
 * notification and the audio mode.
 */
package com.lorbefen.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorbefen.android.util.API;
import com.lorbefen.android.util.CMF;
import com.lorbefen.android.util.SipManager;

import java.util.Locale;
import java.util.Set;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCoreException;

public class VoipCall extends BaseActivity 
    implements SipManager.SipManagerListener, SensorEventListener, TextWatcher, View.OnKeyListener {

  /**
   * Intent extra keys read in onCreate; the CALL_TO value is formatted as a phone number for
   * display and passed to startCall, requestCall and dismissCall.
   */
  public static final String CALL_TO = "sip_call_to";
  public static final String CALL_TO_NAME = "sip_call_to_name";

  /**
   * When either P2P flag is set, the login host is replaced by the P2P server, the keypad is
   * hidden and a no-answer timeout is armed.
   */
  public static final String P2P_INCOMING = "p2p_incoming";
  public static final String P2P_INCOMING_USER = "p2p_incoming_user";
  public static final String P2P_OUTGOING = "p2p_outgoing";

  /**
   * showAlert shows these two messages as they are; it replaces any other message with a generic
   * one.
   */
  public static final String ERROR_NO_ANSWER = "No answer";
  public static final String ERROR_CALLER_END_CALL = "Caller hung up";

  /**
   * Used when the login URI has no port, where Uri.getPort returns -1.
   */
  public static final int DEFAULT_PORT = 5060;
  /**
   * The route codes double as item indexes of the audio choice dialog, so their order must match
   * its "Handset / Earpiece", "Speaker", "Bluetooth" array.
   */
  public static final int AUDIO_ROUTE_EARPIECE = 0;
  public static final int AUDIO_ROUTE_SPEAKER = 1;
  public static final int AUDIO_ROUTE_BLUETOOTH = 2;

  public enum Connection { Excellent, Average, Poor }

  private ToggleButton muteButton;
  private ToggleButton speakerButton;
  private ToggleButton keypadButton;
  private ImageButton endCallButton;
  private Button bluetoothButton;
  private TextView callToTextView;
  private TextView callToNameTextView;
  private TextView connectingTextView;
  private TextView networkTextView;
  private EditText dtmfEditText;
  private ProgressBar progressBar;
  private Chronometer chronometer;
  private MediaPlayer player;

  private SipManager sipManager;
  private Sensor proximity;
  private SensorManager sensorManager;
  private AudioManager audioManager;

  /**
   * Created only for P2P calls and null otherwise, so each use of them is behind a P2P check.
   */
  private Handler timeoutHandler;
  private Runnable timeoutRunnable;

  private BroadcastReceiver receiver;
  private BroadcastReceiver btReceiver;

  private boolean isShowingAlert = false;
  private boolean isWifi;
  /**
   * Holds one of the AUDIO_ROUTE_* codes and preselects the matching item when the audio dialog
   * opens.
   */
  private int routeAudio;
  private String callTo;
  private String callToName;
  private boolean p2pIncoming;
  private boolean p2pOutgoing;
  private String p2pIncomingUser;
  /**
   * The last quality label shown. It starts null, so the first stats update always writes the
   * label.
   */
  private String callQuality;

  @Override
  protected int getLayoutResourceId() {
    return R.layout.voip_call;
  }

  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d("lorbefen", "starting voip call");
    p2pIncoming = getIntent().getBooleanExtra(P2P_INCOMING, false);
    p2pIncomingUser = getIntent().getStringExtra(P2P_INCOMING_USER);
    p2pOutgoing = getIntent().getBooleanExtra(P2P_OUTGOING, false);
    Log.d("lorbefen", "p2pOutgoing:" + p2pOutgoing);

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // isHTC is true only at Honeycomb or later, so an HTC device always gets MODE_IN_CALL here,
    // while other devices at Honeycomb or later get MODE_IN_COMMUNICATION.
    if (isHTC()) {
      audioManager.setMode(AudioManager.MODE_IN_CALL);
    } 
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }
    else {
      audioManager.setMode(AudioManager.MODE_IN_CALL);
    }
    // Keeps the screen on during the call and lets the call screen show over the lock screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    callTo = getIntent().getStringExtra(CALL_TO);
    callToName = getIntent().getStringExtra(CALL_TO_NAME);

    muteButton = (ToggleButton) findViewById(R.id.mute);
    muteButton.setOnClickListener(this);
    speakerButton = (ToggleButton) findViewById(R.id.speaker);
    speakerButton.setOnClickListener(this);
    endCallButton = (ImageButton) findViewById(R.id.end_call);
    endCallButton.setOnClickListener(this);
    bluetoothButton = (Button) findViewById(R.id.audio1);
    bluetoothButton.setOnClickListener(this);
    dtmfEditText = (EditText) findViewById(R.id.dtmf);
    dtmfEditText.addTextChangedListener(this);
    dtmfEditText.setOnKeyListener(this);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    keypadButton = (ToggleButton) findViewById(R.id.keyboard);
    keypadButton.setOnClickListener(this);

    if (p2pIncoming || p2pOutgoing)
    	hideDTMFButton();

    isWifi = callByWifi();
    networkTextView = (TextView) findViewById(R.id.network_quality);
    networkTextView.setText(String.format("%s connection", (isWifi) ? "WiFi" : "3G/4G"));

    // If the name is null or equals the formatted number, only the formatted number is shown and
    // the second line is hidden, so the number never appears twice.
    String callToFormatted = cmf.formatPhoneNumber(callTo);
    callToNameTextView = (TextView) findViewById(R.id.call_to_name);
    callToTextView = (TextView) findViewById(R.id.call_to);
    if (!p2pIncoming && !p2pOutgoing) {
      if (callToName != null && !callToName.equals(callToFormatted)) {
        callToNameTextView.setText(callToName);
        callToTextView.setText(callToFormatted);
      }
      else {
        callToNameTextView.setText(callToFormatted);
        callToTextView.setVisibility(View.GONE);
      }
    }
    else {
      callToNameTextView.setText(callToName);
      callToTextView.setText("Free Call");
    }

    chronometer = (Chronometer) findViewById(R.id.chronometer);
    chronometer.stop();
    connectingTextView = (TextView) findViewById(R.id.connecting);
    if (p2pIncoming) {
      progressBar.setVisibility(View.GONE);
      connectingTextView.setVisibility(View.GONE);
    }

    try {
      sipManager = SipManager.getInstance(this);
      sipManager.muteMic(false);
      sipManager.enableSpeaker(false);
      String login = CMF.getInstance(this).getVoipLogin();
      Uri uri = Uri.parse(login);
      String[] user = uri.getUserInfo().split(":");
      String host = uri.getHost();
      if (p2pIncoming || p2pOutgoing)
        host = cmf.getP2PServer();
      int port = uri.getPort();
      if (port == -1) {
        port = DEFAULT_PORT;
      }
      String sipAddress = String.format(Locale.US, "sip:%s@%s:%d", user[0], host, port);
      String sipPassword = user[1];
      sipManager.register(sipAddress, sipPassword, port);
      Log.d("lorbefen", String.format("Sip login:%s", sipAddress));
    }
    catch (LinphoneCoreException e) {
      // A registration error and a missing login part both end in the same alert, which offers
      // Redial.
      showAlert("Unable to initiate call.");
    } 
    catch (NullPointerException e) {
      showAlert("Unable to initiate call.");
    }
    
    // Registered here and removed in onDestroy.
    receiver = new IncomingReceiver();
    registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

    if (p2pIncoming || p2pOutgoing) {
    	// An outgoing P2P call waits 45 s for the other side and an incoming one waits 10 s. If no
    	// call is up by then, the server is told to dismiss the call and an alert is shown.
    	int timeout = (p2pOutgoing) ? 45 : 10;
	    timeoutRunnable = new Runnable() {
	      public void run() {
	        if (sipManager != null && !SipManager.isInCall()) {
	          API.getInstance().dismissCall(VoipCall.this, callTo);
	          String error = (p2pOutgoing) ? ERROR_NO_ANSWER : "Unable to start incoming call";
            showAlert(error);
	        }
	      }
	    };
	    timeoutHandler = new Handler();
	    timeoutHandler.postDelayed(timeoutRunnable, timeout * 1000);
    }
    
    cmf.setLastCall(callTo);
    showNotification();

    // ACL connect and disconnect events only swap the Bluetooth and speaker buttons, and a
    // disconnect also resets the route to earpiece. SCO state changes are what move routeAudio to
    // or from Bluetooth.
    btReceiver = new BroadcastReceiver() {
      private static final String TAG = "lorbefen-bt";

      @SuppressLint("NewApi")
      @Override
      public void onReceive(Context context, Intent intent) {
        // sipManager stays null if getInstance threw in onCreate; the broadcast is then ignored.
        if (sipManager == null)
          return;

        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
          Log.d(TAG, "bluetooth connected");
          showBluetooth(true);
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
          Log.d(TAG, "bluetooth disconnected");
          showBluetooth(false);
          routeAudio = AUDIO_ROUTE_EARPIECE;
          speakerButton.setChecked(false);
        }
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
          int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
          // Any other state is ignored. A missing extra counts as disconnected.
          if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            Log.d(TAG, "bluetooth sco connected");
            routeAudio = AUDIO_ROUTE_BLUETOOTH;
            showBluetooth(true);
          }
          else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            Log.d(TAG, "bluetooth sco disconnected");
            routeAudio = AUDIO_ROUTE_EARPIECE;
            showBluetooth(false);
          }
        }
      }
    };

    // One receiver is registered under three single-action filters; the single unregisterReceiver
    // in onDestroy removes all three registrations.
    registerReceiver(btReceiver, 
      new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
    registerReceiver(btReceiver, 
      new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    registerReceiver(btReceiver, 
      new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));

    // default audio route to earpiece.
    routeAudio = AUDIO_ROUTE_EARPIECE;
    // isBluetoothConnected only checks for an enabled adapter with at least one bonded device, so
    // a paired headset that is out of range still starts SCO here.
    if (isBluetoothConnected()) {
      startBluetooth();
    }

  }

  @SuppressLint("NewApi")
  @Override
  protected void onDestroy() {
    Log.d("lorbefen", "closing voip call");
    // Teardown mirrors onCreate: SCO and the Bluetooth receiver, then the notification, then the
    // SIP manager (unmuted and speaker off before destroy), then the phone receiver, the pending
    // timeout and the ringback. The audio mode returns to normal last.
    stopBluetooth();

    unregisterReceiver(btReceiver);

    hideNotification();
    sipManager.muteMic(false);
    sipManager.enableSpeaker(false);
    sipManager.destroy();
    unregisterReceiver(receiver);

    // timeoutHandler exists only for P2P calls, so this check keeps a null handler from being
    // touched.
    if (p2pIncoming || p2pOutgoing)
      timeoutHandler.removeCallbacks(timeoutRunnable);

    stopRingBack();
    audioManager.setMode(AudioManager.MODE_NORMAL);

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The listener is paired with the unregister in onPause.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_UI);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      sensorManager.unregisterListener(this);
    }
  }

  @Override
  public void onBackPressed() {
    // Back does nothing. The call screen is left only through end call, the alert's OK, a CallEnd
    // callback or a GSM call going off-hook.
    Log.d("lorbefen", "disable back button");
  }

  @SuppressLint("NewApi")
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.end_call:
        // An outgoing P2P call ended before it connects is also withdrawn on the server through
        // dismissCall.
        if (p2pOutgoing && !SipManager.isInCall())
          API.getInstance().dismissCall(this, callTo);

        sipManager.terminateCall();
        // This path and the CallEnd callback can both finish the activity, and each does so only
        // if it is not already finishing.
        if (!isFinishing())
          finish();
        break;
      case R.id.speaker:
        boolean on = ((ToggleButton) v).isChecked();
        if (on) {
          sipManager.enableSpeaker(true);
          routeAudio = AUDIO_ROUTE_SPEAKER;
        }
        else {
          sipManager.enableSpeaker(false);
          routeAudio = AUDIO_ROUTE_EARPIECE;
        }
        break;
      case R.id.audio1: {
        CharSequence[] source = { "Handset / Earpiece", "Speaker", "Bluetooth" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select audio");
        // The chosen index maps straight to an AUDIO_ROUTE_* code. Earpiece and speaker stop SCO;
        // Bluetooth turns the speaker off before starting SCO so audio is not split between the
        // two.
        builder.setSingleChoiceItems(source, routeAudio, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case AUDIO_ROUTE_EARPIECE:
                sipManager.enableSpeaker(false);
                stopBluetooth();
                routeAudio = AUDIO_ROUTE_EARPIECE;
                dialog.dismiss();
                break;
              case AUDIO_ROUTE_SPEAKER:
                sipManager.enableSpeaker(true);
                stopBluetooth();
                routeAudio = AUDIO_ROUTE_SPEAKER;
                dialog.dismiss();
                break;
              case AUDIO_ROUTE_BLUETOOTH:
                sipManager.enableSpeaker(false);
                startBluetooth();
                routeAudio = AUDIO_ROUTE_BLUETOOTH;
                dialog.dismiss();
                break;
            }
          }
        });
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
        break;
      }
      case R.id.mute:
        boolean muted = ((ToggleButton) v).isChecked();
        // The mic mute follows the toggle's new checked state.
        sipManager.muteMic(muted);
        break;
      case R.id.keyboard:
        Log.d("lorbefen", "show keyboard!");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean show = ((ToggleButton) v).isChecked();
        if (show) {
          // The soft keyboard is shown for the DTMF field, whose text changes send the tones in
          // onTextChanged.
          imm.showSoftInput(dtmfEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
          imm.hideSoftInputFromWindow(dtmfEditText.getWindowToken(), 0);
        }
        break;
      default:
        // Ids not handled here go to the superclass handler.
        super.onClick(v);
    }
  }

  @SuppressWarnings("deprecation")
  public void showNotification() {
    String contentTitle = "Lorbefen";
    String contentText = "Call in progress";
    String tickerText = "Call in progress";
    int id = 999;

    Intent notificationIntent = new Intent(this, VoipCall.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
        PendingIntent.FLAG_CANCEL_CURRENT);

    Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
    notification.flags = Notification.FLAG_NO_CLEAR;

    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(id, notification);
  }

  public void hideNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The id must match the 999 used in showNotification.
    manager.cancel(999);
  }

  /**
   * The isInCall guard keeps a repeated registration from starting a second call. An outgoing P2P
   * call waits for the server to ring back in, and that incoming call is auto-accepted in
   * onSipCallStateUpdate.
   */
  public void onSipRegister() {
    Log.d("lorbefen", "registered!");
    if (!SipManager.isInCall()) {
      if (p2pOutgoing) {
        startRingBack();
        API.getInstance().requestCall(this, callTo);
      }
      else if (p2pIncoming) {
      	sipManager.startCall(p2pIncomingUser);
      }
      else {
        sipManager.startCall(callTo);
      }
    }
  }

  @SuppressLint("InlinedApi")
  public void onSipCallStateUpdate(final LinphoneCall.State state, final String message) {
    // The result is only logged. Callbacks may arrive off the UI thread, which is why view changes
    // below go through runOnUiThread.
    boolean uiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
    Log.d("lorbefen", "UITHREAD: " + uiThread);
    if (state == LinphoneCall.State.CallEnd) {
      Log.d("lorbefen", "ending call!");
      runOnUiThread(new Runnable() {
        public void run() {
          if (!isFinishing()) {
            finish();
          }
        }
      });
    }
    else if (state == LinphoneCall.State.IncomingReceived) {
      Log.d("lorbefen", "received call, auto accept");
      stopRingBack();
      sipManager.acceptCall();
    }
    else if (state == LinphoneCall.State.Error) {
      onSipError("An error occured during the call.");
    }
    else if (state == LinphoneCall.State.StreamsRunning) {
      Log.d("lorbefen", "call connected!");
      // Non-incoming calls start the timer only on this exact message, while incoming P2P calls
      // start it on any StreamsRunning. The base is reset each time, so a repeated StreamsRunning
      // restarts the timer from zero.
      if (p2pIncoming || "Connected (streams running)".equals(message)) {
        runOnUiThread(new Runnable() {
          public void run() {
            connectingTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.setVisibility(View.VISIBLE);
            chronometer.start();
          }
        });
      }
    }
  }

  public void onSipError(String message) {
    // For an incoming P2P call that never connected, any error is shown as the caller hanging up,
    // a message that showAlert keeps as it is.
    final String m = (p2pIncoming && !SipManager.isInCall()) ? ERROR_CALLER_END_CALL : message;
    runOnUiThread(new Runnable() {
      public void run() {
        showAlert(m);
      }
    });
  }

  public void onSipCallStatsUpdate(LinphoneCallStats stats) {
    final String network = (isWifi) ? "WiFi" : "3G/4G";

    float quality = sipManager.getCallQuality();
    Log.d("lorbefen", "call quality: " + quality);

    // The thresholds are strict: 4.9 gives Excellent, 4.8 gives Good, 4.5 gives Good, 3.0 gives
    // Poor. The local variable shadows the field, so the field is reached through this.
    String callQuality;
    if (quality > 4.8) {
      callQuality = "Excellent";
    }
    else if (quality > 4.2) {
      callQuality = "Good";
    }
    else if (quality > 3.0) {
      callQuality = "Average";
    }
    else {
      callQuality = "Poor";
    }
    
    // The label is only rewritten when the bucket changes, so steady quality causes no UI posts.
    if (!callQuality.equals(this.callQuality)) {
      this.callQuality = callQuality;
      final String c = callQuality;
      runOnUiThread(new Runnable() {
        public void run() {
          networkTextView.setText(String.format("%s connection: %s", network, c));
        }
      });
    }

  }

  public void showAlert(String message) {
    // This flag is set here and cleared only by Redial, so while an alert is up every later error
    // or timeout is ignored.
    if (!isShowingAlert) {
      isShowingAlert = true;

      // SIP and the ringback are stopped before the alert appears, so no audio runs while the user
      // chooses between Redial and OK.
      sipManager.stop();
      stopRingBack();

      // No connection overrides every message. The two known errors are kept as they are, and
      // everything else, such as the incoming timeout text, becomes the generic retry text.
      if (!cmf.isConnected()) {
        message = "No internet connection";
      }
      else if (ERROR_NO_ANSWER.equals(message) || ERROR_CALLER_END_CALL.equals(message)) {
      }
      else {
        message = "Unable to place call, please try again";
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message)
          .setPositiveButton(getString(R.string.redial), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Redial tries again as the first attempt did: a P2P call restarts the ringback,
              // asks the server for the call again and waits 45 s once more; any other call is
              // placed again through SIP.
              isShowingAlert = false;
              if (p2pIncoming || p2pOutgoing) {
                startRingBack();
                API.getInstance().requestCall(VoipCall.this, callTo);
                timeoutHandler.postDelayed(timeoutRunnable, 45 * 1000);
              }
              else {
                sipManager.startCall(callTo);
              }
              dialog.dismiss();
            }
          })
          .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // finish leads to onDestroy, which does the full teardown.
              dialog.cancel();
              finish();
            }
          });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
      // Centered only after show, once the dialog has its window.
      cmf.centerAlertDialog(alertDialog);
    }
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void onSensorChanged(SensorEvent event) {
    float distance = event.values[0];
    // The maximum range is capped at 4.001, and anything under the cap counts as near. For
    // example, a sensor with range 5 that reports 0 when covered and 5 when clear gives close for
    // 0 (0 < 4.001) and far for 5. A binary sensor that reports its full range when clear is
    // therefore never near at that reading.
    float MAX_DISTANCE = 4.001f;
    float maximumRange = event.sensor.getMaximumRange();
    maximumRange = (maximumRange <= MAX_DISTANCE) ? maximumRange : MAX_DISTANCE;
    boolean close = distance < maximumRange;
    boolean toggleUI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    Window window = getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    ViewGroup vg = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
    View v = vg.getChildAt(0);

    if (close) {
      // Near the face the screen dims, the content view is hidden and, from Ice Cream Sandwich on,
      // the navigation bar is hidden so a cheek cannot tap buttons.
      params.screenBrightness = 0.1f;
      v.setVisibility(View.INVISIBLE);
      if (toggleUI) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      }
    }
    else {
      // -1 hands brightness back to the system setting.
      params.screenBrightness = -1;
      v.setVisibility(View.VISIBLE);
      if (toggleUI) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
    // The brightness change takes effect only once the attributes are written back to the window.
    window.setAttributes(params);
  }

  public void afterTextChanged(Editable s) {
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Only a change that adds characters sends a tone; a deletion sends none.
    if (count > 0) {
      // The tone is taken from the last character of the whole text, so this assumes characters
      // are appended at the end. Letters and other symbols send nothing.
      char c = s.charAt(s.length() - 1);
      Log.d("lorbefen", "char: " + c);
      if (Character.isDigit(c) || c == '#' || c == '*') {
        sipManager.sendDtmf(c);
      }
    }
  }

  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Releasing Enter unchecks the keypad toggle. setChecked does not fire onClick, so the
    // keyboard is not hidden by this code. Returning false lets the field handle the key as well.
    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
      Log.d("lorbefen", "done!");
      keypadButton.setChecked(false);
    }
    return false;
  }

  private boolean isHTC() {
    // True only when the lower-cased manufacturer contains "htc" and the API level is Honeycomb or
    // later.
    if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("htc")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        return true;
      }
    }
    return false;
  }

  private boolean isBluetoothConnected() {
    boolean connected = false;
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With no adapter or a disabled one the result is false; otherwise any bonded device counts as
    // connected.
    if (adapter != null && adapter.isEnabled()) {
      Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
      connected = pairedDevices.size() > 0;
    }
    return connected;
  }

  private void startRingBack() {
    // A ringback that is still playing, as when registration repeats, is released first.
    stopRingBack();
    player = MediaPlayer.create(this, R.raw.ringback);
    player.setLooping(true);
    player.start();
  }

  private void stopRingBack() {
    // Releases and clears the player only while it is playing; afterwards player is null, so later
    // calls do nothing.
    if (player != null && player.isPlaying()) {
      player.stop();
      player.release();
      player = null;
    }
  }

  private void showBluetooth(boolean show) {
    // The Bluetooth button and the speaker toggle share a slot, and exactly one of them is
    // visible.
    if (show) {
      bluetoothButton.setVisibility(View.VISIBLE);
      speakerButton.setVisibility(View.GONE);
    }
    else {
      bluetoothButton.setVisibility(View.GONE);
      speakerButton.setVisibility(View.VISIBLE);
    }
  }

  @SuppressLint("NewApi")
  private void startBluetooth() {
    Log.d("lorbefen", "start bluetooth");
    // Acts only when SCO is off, so repeated calls do not restart it. The SCO_AUDIO_STATE
    // broadcast it triggers is what sets routeAudio to Bluetooth in btReceiver.
    if (!audioManager.isBluetoothScoOn()) {
      Log.d("lorbefen", "routing to bluetooth sco");
      audioManager.setBluetoothScoOn(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        audioManager.startBluetoothSco();
      }
    }
  }

  @SuppressLint("NewApi")
  private void stopBluetooth() {
    Log.d("lorbefen", "stop bluetooth");
    // Acts only when SCO is on; the disconnected SCO broadcast then resets routeAudio to earpiece.
    if (audioManager.isBluetoothScoOn()) {
      Log.d("lorbefen", "stop routing to bluetooth sco");
      audioManager.setBluetoothScoOn(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        audioManager.stopBluetoothSco();
      }
    }
  }

  private void hideDTMFButton() {
    // With the keypad toggle gone, the mute, speaker and Bluetooth buttons get 40 dp margins,
    // converted to pixels for the screen's density.
    keypadButton.setVisibility(View.GONE);
    int buttonMargin = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    ((RelativeLayout.LayoutParams) muteButton.getLayoutParams()).rightMargin = buttonMargin;
    ((RelativeLayout.LayoutParams) speakerButton.getLayoutParams()).leftMargin = buttonMargin;
    ((RelativeLayout.LayoutParams) bluetoothButton.getLayoutParams()).leftMargin = buttonMargin;

  }

  // receiver for phone state changes; a GSM call going off-hook ends the VoIP call.
  public class IncomingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
      Log.d("lorbefen", "phone state: " + state);
      // Only the off-hook state acts, and only while a SIP call is up; ringing and idle states are
      // just logged.
      if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
        if (SipManager.isInCall()) {
          sipManager.terminateCall();
          if (!isFinishing())
          	finish();
        }
      }
    }
  }
}
