/*
 * Converts a distance in metres, given directly or taken from a run's total, into kilometres.
 */
package com.dravalia.models;

public class Distance {

	public static float toKM(int metres) {
		// Float division, so 1500 metres gives 1.5 and not 1.
		return metres / 1000f;
	}

	public static float toKM(Run run) {
		return toKM(run.getTotalDistance());
	}
}
