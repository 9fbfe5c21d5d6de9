package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing client, which cannot be had here. It connects at once,
 * lists only purchases a test has put into recordedPurchases, and answers every purchase flow
 * with "not purchased" (USER_CANCELED): nothing here can buy anything.
 */
public class BillingClient {

	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int SERVICE_DISCONNECTED = -1;

	/** Purchases owned on this device; only a test's own call adds to it. */
	public static final List<a_2> recordedPurchases = new ArrayList<>();

	public interface BillingClientStateListener {
		void onBillingSetupFinished(int responseCode);
	}

	public interface PurchasesUpdatedListener {
		void onPurchasesUpdated(int responseCode, List<a_2> purchases);
	}

	private final PurchasesUpdatedListener listener;
	private boolean ready;

	public BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(OK);
	}

	public boolean isReady() {
		return ready;
	}

	public List<a_2> queryPurchases() {
		return new ArrayList<>(recordedPurchases);
	}

	/** The flow ends on the main thread with "not purchased". */
	public int launchBillingFlow(Activity activity, String productId) {
		if (!ready)
			return SERVICE_DISCONNECTED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPurchasesUpdated(USER_CANCELED, null);
			}
		});
		return OK;
	}

	public void endConnection() {
		ready = false;
	}
}
