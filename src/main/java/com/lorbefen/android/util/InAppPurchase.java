/*
 * Wraps in-app billing for a WebClient as a single shared instance. Building it starts billing
 * setup, and a successful setup queries the inventory. purchase then either consumes an item
 * already owned or launches the purchase flow. When consumption finishes, the purchase's payload
 * is compared with the one read from CMF, and the outcome reaches the WebClient through
 * onPurchaseSuccess or onPurchaseFail. Until the inventory query stores its result, purchase skips
 * the owned-item check. After destroy, the listeners return early because mHelper is null.
 */
package com.lorbefen.android.util;

import android.util.Log;

import com.lorbefen.android.WebClient;
import com.lorbefen.android.billing.IabHelper;
import com.lorbefen.android.billing.IabResult;
import com.lorbefen.android.billing.Inventory;
import com.lorbefen.android.billing.Purchase;

import java.util.List;

public class InAppPurchase {

	private static final String TAG = "lorbefen-inapp";

	private static final boolean DEBUG = false;

	/**
	 * Request code passed to launchPurchaseFlow to tag this class's purchase result.
	 */
	private final static int RC_REQUEST = 12345;

	private static InAppPurchase instance = null;

	private WebClient context;

	public IabHelper mHelper;

	private Inventory mInventory;
	
	/**
	 * Attached to each launched purchase and compared again when it completes.
	 */
	private String payload;

	public interface InAppPurchaseListener {
		void onPurchaseFail(String message);

		void onPurchaseSuccess(Purchase info);
	}

	/**
	 * Only the first caller's context is kept. Later calls return the same instance whatever
	 * context they pass, until destroy clears it.
	 */
	public static synchronized InAppPurchase getInstance(WebClient context) {
		if (instance == null)
			instance = new InAppPurchase(context);
		return instance;
	}

	private InAppPurchase(WebClient context) {
		this.context = context;

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(context, base64EncodedPublicKey);

		mHelper.enableDebugLogging(DEBUG);
		
		// Read before setup starts, so it is already set when a purchase is launched or verified.
		payload = CMF.getInstance(context).getRemotePin();

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "InApp setup finished");

				if (!result.isSuccess()) {
					context.onPurchaseFail("Problem setting up in-app billing: " + result);
					return;
				}

				if (mHelper != null) {
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	public void purchase(String sku) {
		Log.d(TAG, "Buy sku=" + sku);

		// check if the item is already bought
		if (mInventory != null) {
			// An owned item with this sku is consumed instead of bought again, and the consume
			// listener reports the outcome.
			Purchase gas = mInventory.getPurchase(sku);
			if (gas != null) {
				Log.d(TAG, "previously bought but not consumed " + gas);
				mHelper.consumeAsync(gas, mConsumeFinishedListener);
				return;
			}
		}// End of the purchased check

		// flagEndAsync clears the helper's in-progress flag so a new flow can start even if an
		// earlier async operation never finished.
		if (mHelper != null)
			mHelper.flagEndAsync();
		mHelper.launchPurchaseFlow(context, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				context.onPurchaseFail("Failed to query inventory: " + result);
				return;
			}

			// Only the first owned purchase is consumed here. The others stay in the stored
			// inventory, where purchase finds them by sku.
			List<Purchase> allGas = inventory.getAllPurchases();
			if ((allGas != null) && (allGas.size() != 0)) {
				Purchase gas = allGas.get(0);
				Log.d(TAG, "previously bought but not consumed " + gas);
				mHelper.consumeAsync(gas, mConsumeFinishedListener);
			}

			Log.d(TAG, "Query inventory was successful.");

			mInventory = inventory;

		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				if (result.getResponse() != -1005) { // User Cancel dialog
					context.onPurchaseFail("Error purchasing: " + result);
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				context.onPurchaseFail("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful, consume it");

			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (mHelper == null)
				return;

			// Checked here as well because inventory and repeat-sku consumption reach this
			// listener without passing the purchase listener's check.
			if (!verifyDeveloperPayload(purchase)) {
				context.onPurchaseFail("Error purchasing. Authenticity verification failed.");
				return;
			}

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");

				context.onPurchaseSuccess(purchase);
			} else {
				Log.d(TAG, "Consumption failed");
				context.onPurchaseFail("Error while consuming: " + result);
			}
		}
	};

	public void destroy() {
		Log.d(TAG, "Destroying InApp helper");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		// Clearing the shared instance makes the next getInstance build a new helper and run setup
		// again.
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * A purchase whose payload differs or is null fails the check.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		return payload.equals(p.getDeveloperPayload());
	}
}
