/*
 * Wraps a billing client for one activity and reports purchase state through toasts. The
 * constructor creates the client with an update listener and starts the connection. The setup
 * callback sets billingReady only on an OK response. getProducts, getPurchaseState and purchase
 * all depend on that flag, so before setup finishes they give an empty list, 0, or a "Billing not
 * available" message. destroy ends the connection and clears the flag.
 */
package de.taldevan.marinenavigator.dialog;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.a_2;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDialogHelper  {

	private Activity activity;
	private BillingClient billingClient;
	private boolean billingReady;

	public PurchaseDialogHelper(Activity activity, PurchaseListener listener) {
		this.activity = activity;
		billingClient = new BillingClient(new BillingClient.PurchasesUpdatedListener() {
			public void onPurchasesUpdated(int responseCode, List<a_2> purchases) {
				boolean purchased = false;
				if (responseCode == BillingClient.OK && purchases != null) {
					for (a_2 p : purchases) {
						// OR-accumulation means a single "ais" item anywhere in the list marks the
						// upgrade as purchased. A non-OK code or a null list leaves it false.
						purchased |= "ais".equals(p.c());
					}
				}
				showMessage(purchased ? "AIS upgrade purchased" : "AIS upgrade not purchased");
			}
		});
		billingClient.startConnection(new BillingClient.BillingClientStateListener() {
			public void onBillingSetupFinished(int responseCode) {
				billingReady = responseCode == BillingClient.OK;
			}
		});
	}
	
	public void show() {
		
	}	public interface PurchaseListener {
		
	}	public void showMessage(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}	public List<a_2> getProducts() {
		return billingReady ? billingClient.queryPurchases() : new ArrayList<a_2>();
	}	public boolean isBillingReady() {
		return billingReady;
	}

	/** 1 when the "ais" product is owned, else 0 */
	public int getPurchaseState() {
		for (a_2 p : getProducts()) {
			if ("ais".equals(p.c()))
				return 1;
		}
		return 0;
	}

	public void purchase(String productId) {
		// Short-circuiting means launchBillingFlow is only called once setup succeeded. A non-OK
		// launch result shows the same message as an unready client.
		if (!billingReady || billingClient.launchBillingFlow(activity, productId) != BillingClient.OK)
			showMessage("Billing not available");
	}

	public void destroy() {
		billingClient.endConnection();
		billingReady = false;
	}

}
