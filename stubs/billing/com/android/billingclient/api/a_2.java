package com.android.billingclient.api;

/**
 * Stand-in for the billing library's purchase (its obfuscated name kept as the code imports it).
 */
public class a_2 {

	private final String productId;
	private final String orderId;
	private final long purchaseTime;

	public a_2(String productId, String orderId, long purchaseTime) {
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
	}

	/** the product id */
	public String c() {
		return productId;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
