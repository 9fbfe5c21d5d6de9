package de.taldevan.marinenavigator;

/**
 * Header of a GPX route or track: its name (<rte>/<trk> <name>).
 */
public class Track {
	public String name;
}
