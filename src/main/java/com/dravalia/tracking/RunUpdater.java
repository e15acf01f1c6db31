/*
 * Control contract for a tracked run: start, pause with stop, resume with goOn, finish, and query
 * its run and status.
 */
package com.dravalia.tracking;

import com.dravalia.models.Race;
import com.dravalia.models.Run;

public interface RunUpdater {
	public enum Status { ONGOING, STOPPED, LOADING };
	
	public boolean isReadyToStart();
	public Run startRun(Race race, Run run);
	public Run stop();
	public Run goOn();
	public Run finishRun();
	public Run getRun();
	public Status getCurrentRunStatus();
}
