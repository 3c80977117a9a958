/*
 * Stand-in for the app store's billing client (see IabHelper): one purchase of a product.
 */
package com.lorbefen.android.billing;

public class Purchase {

	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final String developerPayload;
	private final String token;

	/**
	 * Fields are passed in directly here, whereas the billing helper's Purchase parses the store's
	 * JSON order and signature.
	 */
	public Purchase(String orderId, String sku, long purchaseTime, String developerPayload, String token) {
		this.orderId = orderId;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase " + orderId + " of " + sku;
	}
}
