/*
 * Hosts a full-screen web view for one server page, named by the intent extra under URL, with the
 * remote pin appended to every request. The page drives native features through custom link
 * schemes intercepted by the inner view client: purchases, invites, calls, email and analytics
 * hits. Purchases go through the InAppPurchase helper; the purchase result comes back through the
 * listener callbacks and onActivityResult, and a success reloads the view with a server path
 * describing the order. The progress bar is shared state that the two inner clients show and hide
 * as pages load.
 */
package com.lorbefen.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.appsflyer.AppsFlyerLib;
import com.lorbefen.android.billing.Purchase;
import com.lorbefen.android.util.CMF;
import com.lorbefen.android.util.InAppPurchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WebClient extends Activity implements View.OnClickListener, InAppPurchase.InAppPurchaseListener {

	public static final String URL = "webclient-url";
	
	private static final String URL_BASE = "https://www.app-host.example";
		
	private WebView webView;
	private ProgressBar progressBar;
	private CMF cmf;

	protected static final String TAG = "mobileapp";

	private InAppPurchase inAppPurchase;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_client);
		
		Log.d(TAG, "starting webclient");
		
		cmf = CMF.getInstance(this);
		findViewById(R.id.back).setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		webView = (WebView) findViewById(R.id.webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		// The user agent is the package name plus the app version, e.g.
		// "com.lorbefen.android/2.1", so the server sees which build is calling.
		webView.getSettings().setUserAgentString(getPackageName() + "/" + cmf.getAppVersion());
		webView.setWebViewClient(new LorbefenWebViewClient());
		webView.setWebChromeClient(new LorbefenWebChromeClient());
		webView.loadUrl(getUrl());
		// The purchase helper exists only for pages whose URL contains "add_credit", so buy links
		// and onActivityResult depend on this page having been opened.
		if (getUrl().contains("add_credit"))
			inAppPurchase = InAppPurchase.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		// The helper may never have been created, hence the null check before releasing it.
		if (inAppPurchase != null)
			inAppPurchase.destroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	    EasyTracker.getInstance(this).activityStart(this);
			
		 // Get tracker.
		  Tracker easyTracker = EasyTracker.getInstance(this);
		  
		// Set screen name.
		  if(easyTracker != null) {
			  // The screen name joins the full class name and the raw URL extra, so each web page
			  // is reported as its own screen.
			  String s = this.getClass().getName() + ": " + getIntent().getStringExtra(WebClient.URL);
		    easyTracker.set("&cd", s);
		   
		    // Send a screenview.
		    easyTracker.send(MapBuilder
		        .createAppView()
		        .build()
		    );
		  } 
		  
		// AppsFlyer tracking is sent only on Gingerbread and later; older devices get Google
		// Analytics alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_key));
			AppsFlyerLib.setCurrencyCode("USD");
			String s = this.getClass().getSimpleName() + ": " + getIntent().getStringExtra(WebClient.URL);
			AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), s, "");
		}		
		 
	}
	
	@Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	private String getUrl() {
		return getUrl(getIntent().getStringExtra(URL));
	}

	private String getUrl(String path) {
		// Chooses the separator by whether the path already has a query: "/mobile/home" becomes
		// URL_BASE + "/mobile/home?rpin=" + pin, while "/mobile/add_credit?x=1" gets "&rpin=" +
		// pin instead.
		return path.indexOf('?') == -1 ? URL_BASE + path + "?rpin=" + cmf.getRemotePin() : URL_BASE + path + "&rpin=" + cmf.getRemotePin();
	}

	/**
	 * Intercepts navigation so custom schemes trigger native actions and return true, while any
	 * other URL is left to the default handling.
	 */
	private class LorbefenWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final String SCHEME_BUY = "buy:";
			final String SCHEME_INVITE = "invite:";
			final String SCHEME_TEL = "tel:";
			final String SCHEME_EMAIL = "mailto:";
			final String SCHEME_ANALYTICS = "analytics:";

			if (url.startsWith(SCHEME_BUY)) {
				// the product id follows the "buy://" prefix
				String productId = url.substring("buy://".length());
				inAppPurchase.purchase(productId);
				return true;
			}
			if (url.startsWith(SCHEME_INVITE)) {
				Intent intent = new Intent(WebClient.this, Invite.class);
				startActivity(intent);
				return true;
			}
			if (url.startsWith(SCHEME_TEL)) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				startActivity(intent);
				return true;
			}
			if (url.startsWith(SCHEME_EMAIL)) {
				// MailTo splits the link into recipient, subject, body and cc, which are copied
				// into a send intent shown through a chooser.
				MailTo m = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { m.getTo() });
				i.putExtra(android.content.Intent.EXTRA_TEXT, m.getBody());
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, m.getSubject());
				// Cc is added only when the link carries one.
				if (m.getCc() != null)
					i.putExtra(android.content.Intent.EXTRA_CC, new String[] { m.getCc() });
				startActivity(Intent.createChooser(i, getString(R.string.send_email)));
				return true;
			}
			if (url.startsWith(SCHEME_ANALYTICS)) {
				Tracker tracker = EasyTracker.getInstance(WebClient.this);
				
					  if(tracker != null) {
					Uri u = Uri.parse(url);
				
					// Page views send the whole query string as the screen name, e.g.
					// "analytics:?/page/x" is reported as "/page/x".
					if (url.contains("_trackPageview")) {
						String s = u.getQuery();
						tracker.set("&cd", s);
						   
						    // Send a screenview.
						    tracker.send(MapBuilder
						        .createAppView()
						        .build()
						    );
						    
						    Log.d(TAG, "tracking page: " + s);
					} else if (url.contains("_trackTrans")) {
						Log.d(TAG, "tracking transactions: " + u.getQuery());
						String txn_id = u.getQueryParameter("txn_id");
						String product = u.getQueryParameter("product");
						Log.d(TAG, product);
						String sku = u.getQueryParameter("sku");
						Log.d(TAG, sku);
						// The price parameter is parsed as a double and used both as the
						// transaction total and as the price of a single item with quantity 1, all
						// in USD.
						double amount = Double.parseDouble(u.getQueryParameter("price"));
						tracker.send(MapBuilder.createTransaction(txn_id, "Android App", amount, 0d, 0d, "USD").build());
						tracker.send(MapBuilder.createItem(txn_id, product, sku, "Refill", amount, 1l, "USD").build());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
							AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "Refill", String.valueOf(amount));
					}
					// The link counts as handled only when a tracker exists; otherwise control
					// falls through to the default handling below.
					return true;
				}
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Finish, error and a JavaScript alert all hide the bar, so it does not stay up over
			// an alert or a failed load.
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, icon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	/**
	 * Only alerts are overridden, to clear the loading indicator before the default alert handling
	 * runs.
	 */
	private class LorbefenWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			progressBar.setVisibility(View.GONE);
			return super.onJsAlert(view, url, message, result);
		}

	}

	@Override
	public void onPurchaseSuccess(Purchase info) {
		Log.d(TAG, "inapp purchase successful, redirecting");
		String nonce = "";
		try {
			String key = "NONCE_SECRET_PLACEHOLDER";
			String message = key + info.getOrderId();
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(message.getBytes());

			byte[] data = m.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i < data.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1) keeps two with a leading
				// zero: byte 0x0a becomes 0x10a, "10a", then "0a".
				hexString.append( Integer.toString( ( data[i] & 0xff ) + 0x100, 16).substring( 1 ) );
			}
			// If MD5 is unavailable the exception is ignored and the path is built with the
			// initial nonce value.
			nonce = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}

		// google_inapp?order=12345&time=123414355&sku=r7&payload=fj39-fje-f3&token=234-dfd-3334&nonce=adf-fje-dgw
		String path = String.format("/mobile/google_inapp?order=%s&time=%s&sku=%s&payload=%s&token=%s&nonce=%s", info.getOrderId(), info.getPurchaseTime(), info.getSku(), info.getDeveloperPayload(), info.getToken(), nonce);
		webView.loadUrl(getUrl(path));
	}

	@Override
	public void onPurchaseFail(String error) {
		// Shows the error text in a cancelable dialog whose single button just dismisses it,
		// centred through CMF after it is shown.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(error);
		alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.setCancelable(true);
		alertDialog.show();
		cmf.centerAlertDialog(alertDialog);
	}
	
	 // Pass on the activity result to the helper for handling
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult("+requestCode + ","+resultCode + "," + data);
    	// With no helper the method returns without calling super, so such results are dropped
    	// here.
    	if(inAppPurchase==null || inAppPurchase.mHelper == null) return;
    	
        if (!inAppPurchase.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

}
