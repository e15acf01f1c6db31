/*
 * Callback receiving the run after each state change or recorded point, and whether location
 * loading succeeded.
 */
package com.dravalia.tracking;

import com.dravalia.models.Run;

public interface RunUpdateListener {
	public static enum UpdateType { STARTING, FINISHING, PAUSING, CONTINUING, PERIODIC }

	public void onRunUpdated(Run updatedRun, UpdateType updateType);
	public void onLoad(boolean wasSuccessful);
}
