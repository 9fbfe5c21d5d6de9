package de.taldevan.marinenavigator.dialog;

import android.app.DialogFragment;

import com.android.billingclient.api.a_2;

public class ActivationDialog extends DialogFragment {

	public static ActivationDialog newInstance(String title, a_2 purchase) {
		return null;
	}

}
