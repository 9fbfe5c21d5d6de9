/*
 * Shows the preference screen built from R.xml.preferences and applies each change right away to
 * the running main activity, the AIS service and fragment, and the track view. Some preference
 * objects are removed from their category and added back depending on the logging mode, the AIS
 * protocol and the Android version. For that reason their references are kept in fields, taken in
 * onCreate before the first update call removes any of them. Numeric text fields get a
 * RangeInputFilter that rejects keystrokes which would leave an out-of-range number. Changes are
 * handled only between onResume and onPause, while the listener is registered.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator.ais.AisFragment;
import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator2oem.R;

/**
 * This Activity is used to handle all user preferences of the SharedPreferences type.
 * There are special preferences that need to hide/show other related preferences (hence
 * the onSharedPreferenceChanged() method).
 */
public class Preferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These references are kept because a preference removed from its category can no longer be
     * found with findPreference. The update methods need the objects themselves to add them back.
     */
    private Preference aisSwitch;
    private Preference loggingModePref;
    private EnhancedEditTextPreference maxTurnPref;
    private EnhancedEditTextPreference maxXtePref;
    private EnhancedEditTextPreference maxTimePref;
    private EnhancedEditTextPreference maxDistancePref;
    private EnhancedEditTextPreference cruisingSpeedPref;
    private EnhancedEditTextPreference udpPortPref;
    private EnhancedEditTextPreference tcpAddressPref;
    private EnhancedEditTextPreference tcpPortPref;
    private EnhancedEditTextPreference collisionRangePref;
    private EnhancedEditTextPreference safePassingPref;
    private EnhancedEditTextPreference safeApproachPref;
    private EnhancedEditTextPreference ownMmsiPref;
    private Preference alertNotificationPref;
    private Preference alertOnOffPref;


    /**
     * Checks each edit against the text it would produce and rejects the keystroke unless that
     * text is empty or an integer within the bounds. The limits apply to partial input too: with
     * minValue 1, a leading "0" is refused.
     */
    private class RangeInputFilter implements InputFilter
    {
        private int minValue;
        private int maxValue;

        /**
         * Sets only a lower bound. The upper bound is Integer.MAX_VALUE, so values are limited
         * only by what parseInt accepts.
         */
        RangeInputFilter(int minValue)
        {
            this(minValue, Integer.MAX_VALUE);
        }

        RangeInputFilter(int minValue, int maxValue)
        {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Splices the new characters src[start, end) into dest in place of dest[dstart, dend).
            // For a port field holding "6553", typing "5" at the end gives "65535", which is
            // accepted; typing one more "0" gives "655350", which is above 65535 and rejected.
            String value = dest.toString().substring(0, dstart) + src.toString().substring(start, end)
                    + dest.toString().substring(dend);
            // Returning null keeps the edit as typed, so clearing the field is allowed. An empty
            // value is later replaced by a default in onSharedPreferenceChanged.
            if (value.isEmpty())
                return null;
            try
            {
                int number = Integer.parseInt(value);
                if ((number >= minValue) && (number <= maxValue))
                    return null;
            }
            catch (NumberFormatException error)
            {
                // Text that does not parse, such as a lone "-" or a number beyond the int range,
                // shows a toast and falls through to the rejection below.
                Toast.makeText(MarineNavigator.getInstance(), "invalid input - ignored", Toast.LENGTH_LONG).show();
            }
            // Returning an empty string drops the typed characters, leaving the field as it was.
            return "";
        }
    }

    /**
     * (De-)activates the ais background service if the ais fragment is present.
     * @param activate true = activate; false = deactivate
     */
    private void toggleAisService(boolean activate)
    {
        // The AIS fragment is looked up in the main activity, reached through
        // MarineNavigator.getInstance. Without that fragment neither the service nor the fragment
        // is touched, so the service is not started or stopped.
        AisFragment aisFragment = (AisFragment)((FragmentActivity) MarineNavigator.getInstance()).getSupportFragmentManager().
                findFragmentById(R.id.ais_fragment);
        if (aisFragment != null)
        {
            Intent aisServiceIntent = new Intent(this, AisService.class);
            if (activate)
            {
                startService(aisServiceIntent);
                aisFragment.onAisServiceStarted();
            }
            else
            {
                stopService(aisServiceIntent);
                aisFragment.onAisServiceStopped();
            }
        }
    }

    /**
     * Handle the required UI changes related to the logging preferences.
     * @param loggingMode the saved value for the logging mode
     */
    private void updateLoggingCategory(String loggingMode)
    {
        // Each known mode first removes everything from the logging category and then adds the
        // mode selector back first, so it stays at the top, followed by that mode's two
        // parameters. A mode value not listed leaves the category as it is.
        PreferenceCategory loggingCat = (PreferenceCategory)findPreference("logging");
        switch (loggingMode)
        {
            case "power_saving":
                loggingCat.removeAll();
                loggingCat.addPreference(loggingModePref);
                break;
            case "max_distance_time":
                loggingCat.removeAll();
                loggingCat.addPreference(loggingModePref);
                loggingCat.addPreference(maxTimePref);
                loggingCat.addPreference(maxDistancePref);
                break;
            case "max_xte_turn":
                loggingCat.removeAll();
                loggingCat.addPreference(loggingModePref);
                loggingCat.addPreference(maxTurnPref);
                loggingCat.addPreference(maxXtePref);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // The screen must be inflated before any findPreference call below can find anything.
        addPreferencesFromResource(R.xml.preferences);
        aisSwitch = findPreference("ais_on_off");
        loggingModePref = findPreference("logging_mode");
        maxTurnPref = (EnhancedEditTextPreference) findPreference("max_turn");
        maxXtePref = (EnhancedEditTextPreference) findPreference("max_xte");
        maxTimePref = (EnhancedEditTextPreference) findPreference("max_time");
        maxDistancePref = (EnhancedEditTextPreference) findPreference("max_distance");
        udpPortPref = (EnhancedEditTextPreference) findPreference("ais_udp_port");
        // Both UDP and TCP ports are limited to 0..65535, the same range onSharedPreferenceChanged
        // checks before switching AIS on.
        udpPortPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 65535)});
        tcpAddressPref = (EnhancedEditTextPreference) findPreference("ais_tcp_server_address");
        tcpPortPref = (EnhancedEditTextPreference) findPreference("ais_tcp_server_port");
        tcpPortPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 65535)});
        alertNotificationPref = findPreference("ais_alert_notification_settings");
        // Opens the system notification settings for the "aisCollisionAlert" channel of this app.
        // Those settings exist only from Android 8, which is why updateAlertPrefs shows this entry
        // only there.
        alertNotificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                i.putExtra(Settings.EXTRA_CHANNEL_ID, "aisCollisionAlert");
                Preferences.this.startActivity(i);
                return true;
            }
        });
        alertOnOffPref = findPreference("ais_alert_on_off");
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        // These defaults must match those used in onSharedPreferenceChanged, so that an unset
        // value shows the same fields here as the code applies there.
        updateLoggingCategory(preferences.getString("logging_mode", "power_saving"));
        updateProtocolPrefs(preferences.getString("ais_internet_protocol", "UDP"));
        updateAlertPrefs();
        cruisingSpeedPref = (EnhancedEditTextPreference) findPreference("assumed_cruising_speed");
        // The cruising speed and the three collision distances accept only integers of at least 1.
        cruisingSpeedPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(1)});
        collisionRangePref = (EnhancedEditTextPreference) findPreference("ais_collision_detection_range");
        collisionRangePref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(1)});
        safePassingPref = (EnhancedEditTextPreference) findPreference("ais_safe_passing_distance");
        safePassingPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(1)});
        safeApproachPref = (EnhancedEditTextPreference) findPreference("ais_safe_approach_distance");
        safeApproachPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(1)});
        ownMmsiPref = (EnhancedEditTextPreference) findPreference("ais_own_mmsi");
        // The MMSI field accepts -1 through 999999999, a number of at most nine digits.
        ownMmsiPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(-1, 999999999)});
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistering here means changes made while this screen is in the background are not
        // applied by this class.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is registered again each time the screen returns to the front, pairing with
        // the unregister in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        switch (key)
        {
            // These settings take effect only by recreating the main activity, which rebuilds its
            // views.
            case "day_mode":
            case "symbol_size":
            {
                Activity mnActivity = (Activity) MarineNavigator.getInstance();
                mnActivity.recreate(); // restart the main activity for the modifications to take effect
            } break;
            // The stored value is a string holding an orientation constant. The default "-1" is
            // the platform's unspecified orientation.
            case "screen_orientation":
               ((Activity) MarineNavigator.getInstance()).setRequestedOrientation(Integer.parseInt
                        (sharedPreferences.getString("screen_orientation", "-1")));
               break;
            // Switching AIS on first checks the connection settings for the chosen protocol. Any
            // failure shows a toast, clears activate and unticks the switch, so the service is
            // told to stop instead of start. Switching it off skips the checks.
            case "ais_on_off":
            {
                boolean activate = sharedPreferences.getBoolean(key, false);
                // Verify selected protocol ...
                if (activate)
                {
                    if (sharedPreferences.getString("ais_internet_protocol", "UDP").equals("UDP"))
                    {   // UDP needs a valid port number
                        try
                        {
                            // A missing UDP port falls back to the resource default. A value such
                            // as "70000" is out of range, and "abc" throws NumberFormatException;
                            // either one blocks activation.
                            int port = Integer.parseInt(sharedPreferences.getString("ais_udp_port",
                                    getResources().getString(R.string.default_udp_port)));
                            if ((port < 0) || (port > 65535))
                            {
                                Toast.makeText(this, "udp port out of range", Toast.LENGTH_LONG).show();
                                activate = false;
                            }
                        }
                        catch (NumberFormatException error)
                        {
                            Toast.makeText(this, "invalid udp port", Toast.LENGTH_LONG).show();
                            activate = false;
                        }
                    }
                    else
                    {   // TCP needs a server ip address and a port number
                        try
                        {
                            // TCP needs both a valid port and a valid address. Both are always
                            // checked, so two toasts can appear for one attempt.
                            int port = Integer.parseInt(sharedPreferences.getString("ais_tcp_server_port",
                                    getResources().getString(R.string.default_tcp_port)));
                            if ((port < 0) || (port > 65535))
                            {
                                Toast.makeText(this, "tcp port out of range", Toast.LENGTH_LONG).show();
                                activate = false;
                            }
                        }
                        catch (NumberFormatException error)
                        {
                            Toast.makeText(this, "invalid tcp port", Toast.LENGTH_LONG).show();
                            activate = false;
                        }
                        String address = sharedPreferences.getString("ais_tcp_server_address",
                                getResources().getString(R.string.default_tcp_server_address));
                        // The address passes if any one of the three AppUtils checks (IPv4, IPv6
                        // or host name) accepts it.
                        if (!AppUtils.isIpv4Address(address) && !AppUtils.isIpv6Address(address) &&
                                !AppUtils.isHostName(address))
                        {
                            Toast.makeText(this, "invalid tcp ip address", Toast.LENGTH_LONG).show();
                            activate = false;
                        }
                    }
                    // Unticking the switch stores false under ais_on_off, keeping the saved
                    // setting in line with the service, which is not started.
                    if (!activate) { // in case of invalid ip/port
                        ((CheckBoxPreference)aisSwitch).setChecked(false);
                    }
                }
                toggleAisService(activate);
            } break;
            // A protocol change swaps which connection fields are shown, stops the service and
            // unticks the switch. Switching AIS on again therefore re-validates the settings for
            // the new protocol.
            case "ais_internet_protocol":
            {
                updateProtocolPrefs(sharedPreferences.getString(key, "UDP"));
                // Deactivate the ais service and its switch
                toggleAisService(false);
                ((CheckBoxPreference)aisSwitch).setChecked(false);
            } break;
            case "ais_udp_port":
            {
                // An empty entry is replaced with the resource default. setText stores it, which
                // calls this method again for the same key, this time with a non-empty value.
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    udpPortPref.setText(getResources().getString(R.string.default_udp_port));
                }
                // Deactivate the ais service and its switch
                toggleAisService(false);
                ((CheckBoxPreference)aisSwitch).setChecked(false);
            } break;
            case "ais_tcp_server_address":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    tcpAddressPref.setText(getResources().getString(R.string.default_tcp_server_address));
                }
                // Deactivate the ais service and its switch
                toggleAisService(false);
                ((CheckBoxPreference)aisSwitch).setChecked(false);
            } break;
            case "ais_tcp_server_port":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    tcpPortPref.setText(getResources().getString(R.string.default_tcp_port));
                }
                // Deactivate the ais service and its switch
                toggleAisService(false);
                ((CheckBoxPreference)aisSwitch).setChecked(false);
            } break;
            // An empty value is restored to its default. The AIS fragment, if present, is then
            // told that the collision settings changed; the next three keys are handled the same
            // way with their own defaults.
            case "ais_collision_detection_range":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    collisionRangePref.setText(getResources().getString(R.string.default_ais_collision_detection_range));
                }
                AisFragment aisFragment = (AisFragment)((FragmentActivity) MarineNavigator.getInstance()).
                        getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
                if (aisFragment != null)
                {
                    // let the fragment apply the new collision settings
                    aisFragment.onCollisionSettingsChanged();
                }
            } break;
            case "ais_safe_passing_distance": // see ais_collision_detection_range
            {
                if (sharedPreferences.getString(key, "").isEmpty()) {
                    safePassingPref.setText(getResources().getString(R.string.default_ais_safe_passing_distance));
                }
                AisFragment aisFragment = (AisFragment)((FragmentActivity) MarineNavigator.getInstance()).
                        getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
                if (aisFragment != null)
                {
                    aisFragment.onCollisionSettingsChanged();
                }
            } break;
            case "ais_safe_approach_distance": // see ais_collision_detection_range
            {
                if (sharedPreferences.getString(key, "").isEmpty()) {
                    safeApproachPref.setText(getResources().getString(R.string.default_ais_safe_approach_distance));
                }
                AisFragment aisFragment = (AisFragment)((FragmentActivity) MarineNavigator.getInstance()).
                        getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
                if (aisFragment != null)
                {
                    aisFragment.onCollisionSettingsChanged();
                }
            } break;
            case "ais_own_mmsi": // see ais_collision_detection_range
            {
                if (sharedPreferences.getString(key, "").isEmpty()) {
                    ownMmsiPref.setText(getResources().getString(R.string.default_ais_own_mmsi));
                }
                AisFragment aisFragment = (AisFragment)((FragmentActivity) MarineNavigator.getInstance()).
                        getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
                if (aisFragment != null)
                {
                    aisFragment.onCollisionSettingsChanged();
                }
            } break;
            case "logging_mode":
            {
                // The track view is found in the main activity, and this code uses it without a
                // null check. The new mode is passed to it, and the category is rebuilt to show
                // that mode's parameters.
                TrackView trackView = (TrackView) ((MarineNavigator) MarineNavigator.getInstance()).findViewById(R.id.track_view);
                String loggingMode = sharedPreferences.getString(key, "power_saving");
                trackView.setLoggingMode(loggingMode);
                updateLoggingCategory(loggingMode);
            } break;
            // After restoring an empty value, the current logging mode is sent to the track view
            // again. Changing a mode parameter thus goes through the same setLoggingMode call as
            // changing the mode itself.
            case "max_distance":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    maxDistancePref.setText(getResources().getString(R.string.default_max_distance));
                }
                TrackView trackView = (TrackView) ((MarineNavigator) MarineNavigator.getInstance()).findViewById(R.id.track_view);
                trackView.setLoggingMode(sharedPreferences.getString("logging_mode", "power_saving"));
            } break;
            case "max_time":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    maxTimePref.setText(getResources().getString(R.string.default_max_time));
                }
                TrackView trackView = (TrackView) ((MarineNavigator) MarineNavigator.getInstance()).findViewById(R.id.track_view);
                trackView.setLoggingMode(sharedPreferences.getString("logging_mode", "power_saving"));
            } break;
            case "max_turn":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    maxTurnPref.setText(getResources().getString(R.string.default_max_turn));
                }
                TrackView trackView = (TrackView) ((MarineNavigator) MarineNavigator.getInstance()).findViewById(R.id.track_view);
                trackView.setLoggingMode(sharedPreferences.getString("logging_mode", "power_saving"));
            } break;
            case "max_xte":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    maxXtePref.setText(getResources().getString(R.string.default_max_xte));
                }
                TrackView trackView = (TrackView) ((MarineNavigator) MarineNavigator.getInstance()).findViewById(R.id.track_view);
                trackView.setLoggingMode(sharedPreferences.getString("logging_mode", "power_saving"));
            } break;
            // The cruising speed affects no open view here; only an empty value is put back to its
            // default.
            case "assumed_cruising_speed":
            {
                if (sharedPreferences.getString(key, "").isEmpty()) { // don't set the value to ""
                    cruisingSpeedPref.setText(getResources().getString(R.string.default_assumed_cruising_speed));
                }
            } break;
            // The flag is set on or cleared from the main activity's window, so the effect lasts
            // after this screen closes.
            case "keep_screen_on":
                if (sharedPreferences.getBoolean(key, false))
                {
                    Activity mnActivity = (Activity) MarineNavigator.getInstance();
                    mnActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    Activity mnActivity = (Activity) MarineNavigator.getInstance();
                    mnActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            // The sounding-units label shows the chart's units only when a chart is loaded, its
            // units are known and not "UNKNOWN", and the setting is on. With no chart loaded the
            // label is left unchanged.
            case "sounding_units":
            {
                TextView soundingUnits = (TextView) ((MarineNavigator) MarineNavigator.getInstance()).findViewById(R.id.sounding_units);
                Chart currentChart = MarineNavigator.getChartView().getChart();
                if (currentChart != null)
                {
                    if ((currentChart.units != null) && !currentChart.units.equals("UNKNOWN") &&
                            (sharedPreferences.getBoolean(key, false)))
                    {
                        soundingUnits.setText(currentChart.units);
                        soundingUnits.setVisibility(View.VISIBLE);
                    }
                    else
                        soundingUnits.setVisibility(View.GONE);
                }
            } break;
        }
    }

    /**
     * Handle the required UI changes related to the internet protocol select menu.
     * @param protocol the selected internet protocol used while calling this method
     */
    private void updateProtocolPrefs(String protocol)
    {
        // All three connection fields are removed first, so calling this again never adds one
        // twice. "UDP" shows the port field, and any other value shows the TCP address and port.
        PreferenceCategory aisCategory = (PreferenceCategory)findPreference("ais");
        aisCategory.removePreference(udpPortPref);
        aisCategory.removePreference(tcpAddressPref);
        aisCategory.removePreference(tcpPortPref);
        if ("UDP".equals(protocol))
            aisCategory.addPreference(udpPortPref);
        else
        {
            aisCategory.addPreference(tcpAddressPref);
            aisCategory.addPreference(tcpPortPref);
        }
    }

    /**
     * Handle the required UI changes related to the alert notification preference (for old devices
     * without a "channel notification" menu, the old "alert on/off" menu will be used).
     */
    private void updateAlertPrefs()
    {
        // Both alert entries are removed, then exactly one is added back. Below Android 8 it is
        // the on/off switch; from Android 8 on, where notification channels exist, it is the link
        // to the channel settings.
        PreferenceCategory aisCategory = (PreferenceCategory)findPreference("ais");
        aisCategory.removePreference(alertNotificationPref);
        aisCategory.removePreference(alertOnOffPref);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            aisCategory.addPreference(alertOnOffPref);
        else
            aisCategory.addPreference(alertNotificationPref);
    }
}
