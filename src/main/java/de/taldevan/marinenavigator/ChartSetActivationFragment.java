/*
 * Dialog that asks for an unlock code for one chart set and, on submit, starts an ActivationTask
 * with the activation URL, the chart set file and the code. newInstance stores the URL and file
 * path as strings in the fragment arguments, and onCreate reads them back for the views built in
 * onCreateView; arguments survive fragment recreation, unlike constructor parameters.
 */
package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.taldevan.marinenavigator2oem.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ChartSetActivationFragment extends DialogFragment {

	private static final String TAG = ChartSetActivationFragment.class.getName();
	
	private String activationUrl;
	
	private String chartSetFilePath;	
		
	/**
	 * Empty constructor so the framework can recreate the fragment; newInstance supplies the
	 * arguments.
	 */
	public ChartSetActivationFragment() {}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	        activationUrl = getArguments().getString("activation_url");
	        chartSetFilePath = getArguments().getString("chart_set_file_path");
	    }
	}

	
    public static ChartSetActivationFragment newInstance(URL url, File chartSetFilePath) {
    	ChartSetActivationFragment fragment = new ChartSetActivationFragment();
        Bundle args = new Bundle();
        args.putString("activation_url", url.toString());
        args.putString("chart_set_file_path", chartSetFilePath.getPath());
        fragment.setArguments(args);
        return fragment;
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		requireActivity().setTitle("Chart Set Activation");
		View view = inflater.inflate(R.layout.fragment_activate_chart_set_web, container, false);
		TextView chartSetName = (TextView) view.findViewById(R.id.chartSetName);
		File chartSetFile = new File(chartSetFilePath);
		String chartSetNameText = chartSetFile.getName();
		// Shows the file name up to its first dot, e.g. north.sea.mnx is shown as north.
		chartSetName.setText(chartSetNameText.substring(0, chartSetNameText.indexOf('.')));
		Button submit = (Button) view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivationTask.ActivationParams params = new ActivationTask.ActivationParams();
				try {
					// The URL is parsed again from the stored string; a malformed one shows a
					// toast naming it and closes the dialog.
					params.url = new URL(activationUrl);
					params.chartSetFile = new File(chartSetFilePath);
					String unlockCode = ((EditText)getView().findViewById(R.id.unlockCode)).getText().toString();
					// Codes shorter than 8 characters are rejected with a toast and the dialog
					// stays open for another try; otherwise the task starts and the dialog closes.
					if (unlockCode.length() >= 8) {
						params.unlockCode = unlockCode;
						new ActivationTask(getActivity()).execute(params);
						dismiss();
					} else
						Toast.makeText(getContext(), "unlock code too short", Toast.LENGTH_LONG).show();
					
				} catch (MalformedURLException e) {
					Log.e(TAG, "wrong activation url");
					Toast.makeText(getContext(), "wrong activation url "+activationUrl+" - please contact provider of chart set", Toast.LENGTH_LONG).show();
					dismiss();
				}
			}	
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}	
		});
			
		return view;
	}
}
