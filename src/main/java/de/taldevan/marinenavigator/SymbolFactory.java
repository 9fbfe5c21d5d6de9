package de.taldevan.marinenavigator;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The registry of waypoint symbols, keyed by their GPX <sym> names in a fixed order. Each symbol
 * is shown unless its "wptt-<name>" preference, written by the display dialog, is false.
 */
public class SymbolFactory {
	public static final String MAN_OVERBOARD = "Man Overboard";

	private static SymbolFactory instance;

	private final LinkedHashMap<String, Symbol> symbols = new LinkedHashMap<String, Symbol>();

	private SymbolFactory() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
		add(prefs, "Cross Hairs", Symbol.Shape.CROSS, 0xFF000000);
		add(prefs, "Waypoint", Symbol.Shape.CIRCLE, 0xFF1E64C8);
		add(prefs, "Anchor", Symbol.Shape.SQUARE, 0xFF8B4513);
		add(prefs, "Flag", Symbol.Shape.TRIANGLE, 0xFF00A000);
		add(prefs, "Danger", Symbol.Shape.DIAMOND, 0xFFFF8C00);
		add(prefs, MAN_OVERBOARD, Symbol.Shape.CIRCLE, 0xFFFF0000);
	}

	private void add(SharedPreferences prefs, String name, Symbol.Shape shape, int colour) {
		symbols.put(name, new Symbol(shape, colour, prefs.getBoolean("wptt-" + name, true)));
	}

	public static synchronized SymbolFactory getInstance() {
		if (instance == null)
			instance = new SymbolFactory();
		return instance;
	}

	/**
	 * Dropped when the main screen goes; the next getInstance reads the preferences again.
	 */
	public static synchronized void release() {
		instance = null;
	}

	public Collection<String> getSymbolNames() {
		return symbols.keySet();
	}

	public boolean hasSymbol(String name) {
		return symbols.containsKey(name);
	}

	/**
	 * Null for an unknown name.
	 */
	public Symbol getSymbol(String name) {
		return symbols.get(name);
	}
}
