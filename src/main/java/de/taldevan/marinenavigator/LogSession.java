package de.taldevan.marinenavigator;

/**
 * Header of a logged track. fileName is the name the track was saved under, null while unsaved.
 */
public class LogSession extends Track {
	public String fileName;
}
