package de.taldevan.marinenavigator;

import java.io.Serializable;

/**
 * Just a pair of integers.
 */

public class IntPair implements Serializable {
	/**
	 * There is no constructor, so both indexes start at 0.
	 */
	int width;
    int height;
}
