/*
 * Runs a waypoint editor screen. It fills the name, description, comment, label, symbol and
 * coordinate fields from the launching intent's extras, and returns them through the activity
 * result when the user confirms. Coordinates are entered as unsigned degrees, with minutes and
 * seconds fields shown or hidden for decimal degrees, degrees with decimal minutes, or
 * degrees-minutes-seconds. The chosen format and the last toggled hemispheres are kept in default
 * shared preferences. One CoordinateWatcher per numeric field clamps values that are too large and
 * moves focus on once a field holds enough characters.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.taldevan.marinenavigator2oem.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class EditWayPoint extends Activity implements View.OnFocusChangeListener,
		RadioGroup.OnCheckedChangeListener {
	private EditText nameField;
	private EditText descriptionField;
	private EditText commentField;
	private EditText labelField;

	private EditText lonDegrees;
	private EditText lonMinutes;
	private EditText lonSeconds;
	private View lonMinLabel;
	private View lonSecLabel;

	private EditText latDegrees;
	private EditText latMinutes;
	private EditText latSeconds;
	private View latMinLabel;
	private View latSecLabel;

	private TextView latHemi;
	private TextView lonHemi;
	private Spinner symbolSpinner;

	/**
	 * The limits sit just above 90 and 180 so that exactly 90 or 180 passes the watcher's strict
	 * greater-than test, while anything larger is clamped.
	 */
	private CoordinateWatcher latDegWatcher = new CoordinateWatcher(
			90.0000001);
	private CoordinateWatcher lonDegWatcher = new CoordinateWatcher(
			180.0000001);
	/**
	 * Minute and second fields are clamped above 60; the watcher replaces such input with 59.
	 */
	private CoordinateWatcher latMinWatcher = new CoordinateWatcher(60);
	private CoordinateWatcher lonMinWatcher = new CoordinateWatcher(60);
	private CoordinateWatcher latSecWatcher = new CoordinateWatcher(60);
	private CoordinateWatcher lonSecWatcher = new CoordinateWatcher(60);

	/**
	 * Bound as a click handler; it ends the screen with a cancelled result and no extras.
	 */
	public void handleCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Builds the result from the texts and the coordinate fields. Hidden minute and second fields
	 * hold "0", so the same degrees + minutes/60 + seconds/3600 sum serves every format. Example:
	 * 53, 30, 36 gives 53 + 0.5 + 0.01 = 53.51.
	 */
	public void handleOk(View view) {
		Bundle bundle = new Bundle();

		bundle.putString("Name", nameField.getText().toString());
		bundle.putString("Description", descriptionField.getText().toString());
		bundle.putString("Comment", commentField.getText().toString());
		bundle.putString("Label", labelField.getText().toString());
		// A field whose text does not start with a number, such as an empty one, makes parse throw
		// ParseException, and the screen then ends cancelled rather than returning partial data.
		try {
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			double lon = nf.parse(lonDegrees.getText().toString()).doubleValue()
					+ nf.parse(lonMinutes.getText().toString()).doubleValue()
					/ 60 + nf.parse(lonSeconds.getText().toString())
					.doubleValue() / 3600;
			double lat = nf.parse(latDegrees.getText().toString()).doubleValue()
					+ nf.parse(latMinutes.getText().toString()).doubleValue()
					/ 60 + nf.parse(latSeconds.getText().toString())
					.doubleValue() / 3600;
			// Only the upper bound is checked because the fields hold magnitudes; the sign is
			// applied from the hemisphere labels only after this test.
			if (lat <= 90.0 && lon <= 180.0
					) {
				if (latHemi.getText().toString().contains("S"))
					lat *= -1.0;
				if (lonHemi.getText().toString().contains("W"))
					lon *= -1.0;
				bundle.putDouble("Longitude", lon);
				bundle.putDouble("Latitude", lat);
				// Symbol is omitted from the bundle when nothing is selected in the spinner.
				int selected = symbolSpinner.getSelectedItemPosition();
				if(selected != android.widget.AdapterView.INVALID_POSITION)
					bundle.putString("Symbol", symbolSpinner.getAdapter().getItem(selected).toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
			} else {
				setResult(RESULT_CANCELED);
			}
		} catch (ParseException pe) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Reads the current value from all three fields before relaying them, so switching format
	 * converts the coordinate instead of losing it. A field that cannot be parsed yields 0.0 for
	 * that axis. The chosen button id is saved as the format to restore next time.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		double lon = 0.0;
		try {
			lon = nf.parse(lonDegrees.getText().toString()).doubleValue()
					+ nf.parse(lonMinutes.getText().toString()).doubleValue()
					/ 60 + nf.parse(lonSeconds.getText().toString())
					.doubleValue() / 3600;
		} catch (ParseException e) {
			/* string has no longitude */
		}
		double lat = 0.0;
		try {
			lat = nf.parse(latDegrees.getText().toString()).doubleValue()
					+ nf.parse(latMinutes.getText().toString()).doubleValue()
					/ 60 + nf.parse(latSeconds.getText().toString())
					.doubleValue() / 3600;
		} catch (ParseException e) {
			/* string has no latitude */
		}
		switch (checkedId) {
		case R.id.format_ddd:
			// set next element focus for auto next
			lonDegWatcher.setAdvanceTarget(9, descriptionField);
			latDegWatcher.setAdvanceTarget(8, lonDegrees);
			// reset gui
			LayoutParams degLp = new LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 40);
			lonDegrees.setLayoutParams(degLp);
			lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			lonDegrees.setText(String.format(Locale.US, "%03.5f", lon));
			lonMinutes.setVisibility(View.GONE);
			// Hidden fields are reset to "0" so the sums in handleOk and in the next format switch
			// do not add stale minutes or seconds.
			lonMinutes.setText("0");
			lonMinLabel.setVisibility(View.GONE);
			lonSeconds.setVisibility(View.GONE);
			lonSeconds.setText("0");
			lonSecLabel.setVisibility(View.GONE);
			latDegrees.setLayoutParams(degLp);
			latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			latDegrees.setText(String.format(Locale.US, "%02.5f", lat));
			latMinutes.setVisibility(View.GONE);
			latMinutes.setText("0");
			latMinLabel.setVisibility(View.GONE);
			latSeconds.setVisibility(View.GONE);
			latSeconds.setText("0");
			latSecLabel.setVisibility(View.GONE);
			break;
		case R.id.format_dmm:
			// set next element focus for auto next
			lonDegWatcher.setAdvanceTarget(3, lonMinutes);
			latDegWatcher.setAdvanceTarget(2, latMinutes);
			lonMinWatcher.setAdvanceTarget(6, descriptionField);
			latMinWatcher.setAdvanceTarget(6, lonDegrees);
			// reset gui
			LayoutParams degLp1 = new LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 40);
			LayoutParams minLp = new LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 60);
			lonDegrees.setLayoutParams(degLp1);
			lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Degrees are floored and the remainder is shown as decimal minutes. Example: 8.5125
			// gives "008" and 0.5125 * 60 = "30.750".
			double lonDegs = Math.floor(lon);
			lonDegrees.setText(String.format(Locale.US, "%03.0f", lonDegs));
			lonMinutes.setLayoutParams(minLp);
			lonMinutes.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			lonMinutes.setVisibility(View.VISIBLE);
			lonMinutes.setText(String.format(Locale.US, "%02.3f", (lon - lonDegs) * 60));
			lonMinLabel.setVisibility(View.VISIBLE);
			lonSeconds.setVisibility(View.GONE);
			lonSeconds.setText("0");
			lonSecLabel.setVisibility(View.GONE);
			double latDegs = Math.floor(lat);
			latDegrees.setLayoutParams(degLp1);
			latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
			latDegrees.setText(String.format(Locale.US, "%02.0f", latDegs));
			latMinutes.setLayoutParams(minLp);
			latMinutes.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			latMinutes.setVisibility(View.VISIBLE);
			latMinutes.setText(String.format(Locale.US, "%02.3f", (lat - latDegs) * 60));
			latMinLabel.setVisibility(View.VISIBLE);
			latSeconds.setVisibility(View.GONE);
			latSeconds.setText("0");
			latSecLabel.setVisibility(View.GONE);
			break;
		case R.id.format_dms:
			// set next element focus for auto next
			lonDegWatcher.setAdvanceTarget(3, lonMinutes);
			latDegWatcher.setAdvanceTarget(2, latMinutes);
			lonMinWatcher.setAdvanceTarget(2, lonSeconds);
			latMinWatcher.setAdvanceTarget(2, latSeconds);
			lonSecWatcher.setAdvanceTarget(2, descriptionField);
			latSecWatcher.setAdvanceTarget(2, lonDegrees);
			// reset gui
			LayoutParams degLp2 = new LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 60);
			LayoutParams minLp2 = new LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 50);
			LayoutParams secLp = new LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 50);
			lonDegrees.setLayoutParams(degLp2);
			lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
			double londegs = Math.floor(lon);
			lonDegrees.setText(String.format(Locale.US, "%03.0f", londegs));
			lonMinutes.setLayoutParams(minLp2);
			lonMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Whole minutes are floored and the remainder becomes seconds, rounded by the "%02.0f"
			// format. Example: 8.5125 gives 8, floor(30.75) = 30, and (8.5125 - 8 - 0.5) * 3600 =
			// 45.
			double lonmins = Math.floor((lon - londegs) * 60);
			lonMinutes.setVisibility(View.VISIBLE);
			lonMinutes.setText(String.format(Locale.US, "%02.0f", lonmins));
			lonMinLabel.setVisibility(View.VISIBLE);
			lonSeconds.setLayoutParams(secLp);
			lonSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
			lonSeconds.setVisibility(View.VISIBLE);
			lonSeconds.setText(String.format(Locale.US, "%02.0f", (lon - londegs - lonmins / 60) * 3600));
			lonSecLabel.setVisibility(View.VISIBLE);
			latDegrees.setLayoutParams(degLp2);
			latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
			double latdegs = Math.floor(lat);
			latDegrees.setText(String.format(Locale.US, "%02.0f", latdegs));
			latMinutes.setLayoutParams(minLp2);
			latMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
			double latmins = Math.floor((lat - latdegs) * 60);
			latMinutes.setVisibility(View.VISIBLE);
			latMinutes.setText(String.format(Locale.US, "%02.0f", latmins));
			latMinLabel.setVisibility(View.VISIBLE);
			latSeconds.setLayoutParams(secLp);
			latSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
			latSeconds.setVisibility(View.VISIBLE);
			latSeconds.setText(String.format(Locale.US, "%02.0f", (lat - latdegs - latmins / 60) * 3600));
			latSecLabel.setVisibility(View.VISIBLE);
		}
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		edit.putInt("wpt_coordinate_format", checkedId);
		// commit writes synchronously, so the format is stored before any later read in onCreate.
		edit.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		de.taldevan.marinenavigator.AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		this.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("Edit Way Point");
		setContentView(R.layout.edit_waypoint);
		nameField = ((EditText) findViewById(R.id.name));

		lonDegrees = ((EditText) findViewById(R.id.lon_degrees));
		lonDegrees.addTextChangedListener(lonDegWatcher);
		lonDegrees.setOnFocusChangeListener(this);
		lonMinutes = ((EditText) findViewById(R.id.lon_minutes));
		lonMinutes.addTextChangedListener(lonMinWatcher);
		lonMinutes.setOnFocusChangeListener(this);
		lonMinLabel = findViewById(R.id.lon_min);
		lonSeconds = ((EditText) findViewById(R.id.lon_seconds));
		lonSeconds.addTextChangedListener(lonSecWatcher);
		lonSeconds.setOnFocusChangeListener(this);
		lonSecLabel = findViewById(R.id.lon_sec);
		lonHemi = ((TextView) findViewById(R.id.lon_hemi));

		latDegrees = ((EditText) findViewById(R.id.lat_degrees));
		latDegrees.addTextChangedListener(latDegWatcher);
		latDegrees.setOnFocusChangeListener(this);
		latMinutes = ((EditText) findViewById(R.id.lat_minutes));
		latMinutes.addTextChangedListener(latMinWatcher);
		latMinutes.setOnFocusChangeListener(this);
		latMinLabel = findViewById(R.id.lat_min);
		latSeconds = ((EditText) findViewById(R.id.lat_seconds));
		latSeconds.addTextChangedListener(latSecWatcher);
		latSeconds.setOnFocusChangeListener(this);
		latSecLabel = findViewById(R.id.lat_sec);
		latHemi = ((TextView) findViewById(R.id.lat_hemi));

		descriptionField = ((EditText) findViewById(R.id.description));
		commentField = ((EditText) findViewById(R.id.comment));
		labelField = ((EditText) findViewById(R.id.label));
		symbolSpinner = ((Spinner) findViewById(R.id.symbol));
		// The spinner and the selection loop below share this list, so a symbol name found in it
		// is also in the adapter.
		ArrayList<String> list = new ArrayList<String>(SymbolFactory.getInstance().getSymbolNames());
		final ArrayAdapter<Object> adapter = new SymbolAdapter<Object>(this, android.R.layout.simple_spinner_item, list.toArray());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		symbolSpinner.setAdapter(adapter);

		Intent intent = getIntent();
		String name = intent.getStringExtra("Name");
		if (name != null) {
			nameField.setText(name);
		}
		name = intent.getStringExtra("Description");
		if (name != null) {
			descriptionField.setText(name);
		}
		name = intent.getStringExtra("Comment");
		if (name != null) {
			commentField.setText(name);
		}
		name = intent.getStringExtra("Label");
		if (name != null) {
			labelField.setText(name);
		}
		
		// A missing symbol, or one the factory does not know, falls back to "Cross Hairs".
		String symb = intent.getStringExtra("Symbol");
		if (symb == null || !SymbolFactory.getInstance().hasSymbol(symb))
			symb = "Cross Hairs";
		Iterator<String> it = list.iterator();
		while(it.hasNext()) {
			String symbolName = it.next();
			if(symbolName.equals(symb)) {
				symbolSpinner.setSelection(adapter.getPosition(symbolName));
				break;
			}
		}
		// The coordinate is first shown in decimal form as its absolute value, with the sign
		// carried by the hemisphere label. The saved format is applied afterwards by the radio
		// group listener.
		double longitude = intent.getDoubleExtra("Longitude", 0.0D);
		double latitude = intent.getDoubleExtra("Latitude", 0.0D);
		lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		lonDegrees.setText(String.format(Locale.US, "%03.5f", Math.abs(longitude)));
		lonMinutes.setText("0");
		lonSeconds.setText("0");
		// An exact 0.0 carries no sign, and it is also what a missing extra yields. In that case
		// the hemisphere last chosen by the user is reused, defaulting to "E".
		if (longitude == 0.0) {
			lonHemi.setText(PreferenceManager.getDefaultSharedPreferences(
					this).getString(
							"wpt_coordinate_lon_hemi", "E"));
		} else {
			lonHemi.setText(longitude > 0.0 ? "E" : "W");
		}
		latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		latDegrees.setText(String.format(Locale.US, "%02.5f", Math.abs(latitude)));
		latMinutes.setText("0");
		latSeconds.setText("0");
		// Same rule for latitude, defaulting to "N".
		if (latitude == 0.0) {
			latHemi.setText(PreferenceManager.getDefaultSharedPreferences(
					this).getString(
							"wpt_coordinate_lat_hemi", "N"));
		} else {
			latHemi.setText(latitude > 0.0 ? "N" : "S");
		}
		// The listener is registered before check so that a change of the checked button reformats
		// the fields that were just filled in decimal form.
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		rg.setOnCheckedChangeListener(this);
		rg.check(PreferenceManager.getDefaultSharedPreferences(this).getInt(
				"wpt_coordinate_format", R.id.format_ddd));
		labelField.requestFocus();
	}

	/**
	 * Selects the whole text on focus so that typing replaces the value. It is registered only on
	 * the six coordinate EditTexts, which makes the cast hold.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		((EditText) v).selectAll();
	}

	/**
	 * Flips the tapped hemisphere label; any text other than "N" or "E" becomes "N" or "E". The
	 * new value is saved so that later waypoints at 0.0 start with it.
	 */
	public void toggleValue(View view) {
		if (view == latHemi) {
			if (latHemi.getText().toString().equals("N")) {
				latHemi.setText("S");
			} else
				latHemi.setText("N");
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
					this).edit();
			edit.putString("wpt_coordinate_lat_hemi", latHemi.getText()
					.toString());
			edit.commit();
		}
		if (view == lonHemi) {
			if (lonHemi.getText().toString().equals("E")) {
				lonHemi.setText("W");
			} else
				lonHemi.setText("E");
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
					this).edit();
			edit.putString("wpt_coordinate_lon_hemi", lonHemi.getText()
					.toString());
			edit.commit();
		}
	}

	/**
	 * Attached once per coordinate field. The format switch reconfigures it through
	 * setAdvanceTarget rather than replacing it.
	 */
	private class CoordinateWatcher implements TextWatcher {

		/**
		 * Values strictly greater than this are clamped in afterTextChanged.
		 */
		private double maxValue;
		/**
		 * Stays 0 and nextView stays null until setAdvanceTarget is called, so until then no focus
		 * jump happens.
		 */
		private int maxLength;
		private View nextView;

		public CoordinateWatcher(double max) {
			maxValue = max;
		}

		/**
		 * Sets how many characters complete the field and which view gets focus when that count is
		 * reached.
		 */
		public void setAdvanceTarget(int maxLength,
				View nextView) {
			this.maxLength = maxLength;
			this.nextView = nextView;
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				if (Double.parseDouble(s.toString()) > maxValue) {
					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					// Replaces the whole text with floor(maxValue) - 1, so latitude becomes 89,
					// longitude 179, and minutes or seconds 59. The replacement fires this watcher
					// again with the new, in-range text.
					s.replace(0, s.length(), nf.format(Math.floor(maxValue) - 1));
				}
			} catch (NumberFormatException nfe) {
			}
			// The advance happens only when the length equals the target exactly, so deleting back
			// to that length can also move focus on.
			if (s.length() == maxLength && nextView != null) {
				nextView.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
