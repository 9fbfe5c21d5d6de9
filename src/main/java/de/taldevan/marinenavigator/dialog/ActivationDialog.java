/*
 * Shows the details of one purchase in an alert dialog. newInstance stores the title and, when a
 * purchase is given, its product, order id and purchase time in the fragment's arguments.
 * onCreateDialog reads those arguments back, so a recreated fragment shows the same content.
 */
package de.taldevan.marinenavigator.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.android.billingclient.api.a_2;

import java.text.DateFormat;
import java.util.Date;

public class ActivationDialog extends DialogFragment {

	public static ActivationDialog newInstance(String title, a_2 purchase) {
		ActivationDialog dialog = new ActivationDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		if (purchase != null) {
			args.putString("product", purchase.c());
			args.putString("order", purchase.getOrderId());
			args.putLong("time", purchase.getPurchaseTime());
		}
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String message = "No purchase found";
		// The product key is written only when a purchase was passed, so its absence selects the
		// fallback text. The stored long is read as epoch milliseconds by Date.
		if (args.containsKey("product")) {
			message = "Product: " + args.getString("product") + "\nOrder: " + args.getString("order")
					+ "\nPurchased: " + DateFormat.getDateTimeInstance().format(new Date(args.getLong("time")));
		}
		return new AlertDialog.Builder(getActivity()).setTitle(args.getString("title"))
				.setMessage(message).setPositiveButton("OK", null).create();
	}

}
