package de.taldevan.marinenavigator.dialog;

import android.app.Activity;

import com.android.billingclient.api.a_2;

import java.util.List;

public class PurchaseDialogHelper  {

	public PurchaseDialogHelper(Activity activity, PurchaseListener listener) {
	
	}
	
	public void show() {
		
	}	public interface PurchaseListener {
		
	}	public void showMessage(String msg) {
		
	}	public List<a_2> getPurchases() {
		return null;
	}	public boolean isBillingReady() {
		return false;
	}

}
