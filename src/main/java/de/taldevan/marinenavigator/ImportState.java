package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Iterator;

/**
 * State of a running chart import: the archive, the .KAP/.MNX entries of a zip still to do and
 * the progress dialog's figures. Kept in memory across configuration changes.
 */
public class ImportState {
	boolean isZip;
	File archive;
	String currentEntry;
	Iterator<String> entries;
	int totalCount;
	int importedCount;
	int maxProgress;
	String label;
	MarineNavigator.ImportWorker worker;
}
