/*
 * Tracks a run in a foreground service: location fixes from Play Services are filtered, thinned
 * and stored through the DAO as run segments and points. onStartCommand reads the run, race and
 * initial location from the intent and connects the location client, and onConnected or
 * onDisconnected reports readiness through notifyLoad. Clients bind, register listeners through
 * TrackerServiceBinder and then call startRun, which requests updates, shows the notification,
 * starts spoken feedback and opens the first segment. stop and goOn switch between ONGOING and
 * STOPPED, each adding a point, with goOn opening a new segment. finishRun saves the finished run
 * and stops the service once the speech engine reports it has finished.
 */
package com.dravalia.tracking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.dravalia.R;
import com.dravalia.activities.OngoingRun;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.RunPoint;
import com.dravalia.models.RunSegment;
import com.dravalia.models.SQLiteDao;
import com.dravalia.tracking.RunUpdateListener.UpdateType;
import com.dravalia.tracking.TrackingTTS.TrackingTTSShutdownListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class TrackerService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
  GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, LocationQualityEvaluator, RunUpdater {
  /**
   * Lets bound clients register listeners; addRunUpdateListener hands back the service itself as a
   * RunUpdater, so the same call gives the client control of the run.
   */
  public class TrackerServiceBinder extends Binder {
	public RunUpdater addRunUpdateListener(RunUpdateListener tsl) {
      return addTrackerServiceListener(tsl);
    }
    public void removeRunUpdateListener(RunUpdateListener tsl) {
      removeTrackerServiceListener(tsl);
    }
    public void addLocationQualityListener(LocationQualityListener l) {
      locationQualityListeners.add(l);
    }
    public void removeLocationQualityListener(LocationQualityListener l) {
      locationQualityListeners.remove(l);
    }
  }

  /**
   * Requested update interval of 8 s and fastest accepted interval of 1 s, both in milliseconds.
   */
  private static long RUN_REPORTING_INTERVAL = 8000;
  private static long RUN_FASTEST_REPORTING_INTERVAL = 1000;
  /**
   * Extra metres, on top of both fixes' accuracy radii, that a new fix must lie beyond the last
   * chosen location before a point is recorded.
   */
  private static float LOCATION_SEPARATION = 40.0f;
  /**
   * About 22.2 m/s; a fix reporting a higher speed is dropped in onLocationChanged.
   */
  private static double MAXIMUM_SPEED = 80 * 1000.0 / 3600; // 80 km/h in m/s

  /**
   * Identifier passed to startForeground for the ongoing-run notification.
   */
  private int NOTIFICATION_ID = 43;

  /**
   * LOADING from onCreate, ONGOING after startRun or goOn, STOPPED after stop or finishRun.
   */
  private RunUpdater.Status currentRunStatus;
  private final IBinder binder = new TrackerServiceBinder();
  private LocationClient locationClient;
  /**
   * Starts BAD, so no fix feeds point selection until one with accuracy of at most 30 m arrives.
   */
  private Quality currentLocationQuality = Quality.BAD;
  private List<RunUpdateListener> runUpdateListeners = new ArrayList<RunUpdateListener>();
  private List<LocationQualityListener> locationQualityListeners = new ArrayList<LocationQualityListener>();

  private TrackingTTS trackingTTS;
  /**
   * Fixes collected since the last recorded point, with the smallest accuracy radius at the head;
   * that head is what gets recorded once the separation is reached.
   */
  PriorityQueue<Location> currentLocations;
  /**
   * Anchor for the distance check: the intent's initial location, then each recorded champion,
   * then the first point of a resumed segment.
   */
  private Location lastChosenLocation;

  private SQLiteDao dao;

  private Run run;
  private Race race;

  /**
   * Synchronized with removal; returns this so a binder caller obtains the control interface.
   */
  public synchronized RunUpdater addTrackerServiceListener(RunUpdateListener tsl) {
    runUpdateListeners.add(tsl);
    return this;
  }

  public synchronized void removeTrackerServiceListener(RunUpdateListener tsl) {
    runUpdateListeners.remove(tsl);
  }

  /**
   * Derived values of the run are recomputed before any listener reads it.
   */
  private void notifyRunUpdate(UpdateType updateType) {
	run.updateValues();

	for (RunUpdateListener tsl : runUpdateListeners) {
      tsl.onRunUpdated(run, updateType);
    }
  }

  private void notifyLoad(boolean wasSuccessful) {
    for (RunUpdateListener tsl : runUpdateListeners) {
      tsl.onLoad(wasSuccessful);
    }
  }

  /**
   * The grade is stored before listeners are told, and listeners are told on every graded fix, not
   * only when the grade differs from the previous one.
   */
  private void updateLocationQuality(Quality q, String provider, float accuracy) {
	currentLocationQuality = q;

	for (LocationQualityListener l : locationQualityListeners) {
	  l.onLocationQualityChange(q, provider, accuracy);
    }
  }

  @Override
  public void onCreate() {
	super.onCreate();
	Log.d("TrackerService", "onCreate");

    dao = new SQLiteDao(this);
    // The service serves as context, connection callbacks and failure listener.
    locationClient = new LocationClient(this, this, this);
    currentRunStatus = RunUpdater.Status.LOADING;

    // Most accurate location first
    currentLocations = new PriorityQueue<Location>(11, new Comparator<Location>() {
      @Override
      public int compare(Location lhs, Location rhs) {
       // Ascending accuracy radius, so a 5 m fix sits ahead of a 12 m fix; 11 is only the initial
       // capacity.
       return Float.valueOf(lhs.getAccuracy()).compareTo(rhs.getAccuracy());
      }
    });

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    Log.d("TrackerService", "onStartCommand");


	// START_REDELIVER_INTENT below makes a restarted service receive this same intent again, so
	// the run, race and initial location are read anew.
	run = intent.getParcelableExtra("com.dravalia.keys.run");
    race = intent.getParcelableExtra("com.dravalia.keys.race");
    lastChosenLocation = intent.getParcelableExtra("com.dravalia.keys.initiallocation");
    // Seeds the queue so that addLocationToBests always has a champion to peek at.
    currentLocations.add(lastChosenLocation);

    // Connecting is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
    locationClient.connect();
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
	super.onDestroy();
	Log.d("TrackerService", "onDestroy");

    if (trackingTTS != null) {
    	// kill shuts the engine down at once, without waiting for queued speech.
    	trackingTTS.kill();
	}
    
    if (locationClient != null && locationClient.isConnected()) {
      // Updates are removed while still connected, before the disconnect.
      locationClient.removeLocationUpdates(this);
      locationClient.disconnect();
    }
  }

  @Override
  public boolean isReadyToStart() {
    // startRun and the point-taking methods call the client directly, so a run should begin only
    // once this is true.
    return locationClient != null && locationClient.isConnected();
  }

  @Override
  public void onConnected(Bundle bundle) {
	Log.d("TrackerService", "onConnected");

	// Only listeners registered at this moment hear it; a listener added later can poll
	// isReadyToStart.
	notifyLoad(true);
  }

  @Override
  public void onDisconnected() {
	Log.d("TrackerService", "onDisconnected");

	notifyLoad(false);
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
	// Failure is only logged; listeners get no onLoad call here.
	Log.d("TrackerService", "onConnectionFailed." + " ErrorCode=" + connectionResult.getErrorCode());
  }

  /**
   * Appends to the current segment, saves the point with that segment, then notifies listeners; a
   * segment must already exist, which startRun and goOn ensure.
   */
  private RunPoint addRunPoint(Location location, UpdateType updateType) {
	RunSegment currentRunSegment = run.getCurrentRunSegment();

	RunPoint rp = currentRunSegment.addRunPoint(location);
	dao.save(currentRunSegment, rp);
	notifyRunUpdate(updateType);

	return rp;
  }

  private RunSegment addRunSegment() {
    // The new segment becomes the run's current one and is saved against the run.
    RunSegment rs = run.addRunSegment();
    dao.save(run, rs);

    return rs;
  }

  @Override
  public void onLocationChanged(Location location) {
	// Fixes without a speed pass the filter; faster ones are dropped before any quality update.
	if (!location.hasSpeed() || location.getSpeed() <= MAXIMUM_SPEED) {
        // Accuracy of 25 m grades GOOD, 35 m grades BAD.
        if (location.getAccuracy() <= 30) {
  		  updateLocationQuality(Quality.GOOD, location.getProvider(), location.getAccuracy());
  		  Log.d("TrackerService#onLocationChanged", "Quality=" + getCurrentQuality());
  		} else {
  		  updateLocationQuality(Quality.BAD, location.getProvider(), location.getAccuracy());
  		  Log.d("TrackerService#onLocationChanged", "Quality=" + getCurrentQuality());
  		}

  		// Bad fixes and fixes while paused or loading only update the grade; they never enter
  		// point selection.
  		if (currentLocationQuality == Quality.GOOD && currentRunStatus == RunUpdater.Status.ONGOING) {
  	      addLocationToBests(location);
  		}
	} else {
      Log.d("TrackerService#onLocationChanged", "Speed is too extreme, discarding");
	}
  }

  // Once the new location is far enough from the last chosen one, the most accurate
  // location collected so far is recorded as a run point.
  private void addLocationToBests(Location l) {
	Location champion = currentLocations.peek();
	// Example: new fix 10 m, champion 8 m, so 10 + 8 + 40 = 58; the new fix must be more than 58 m
	// from the anchor.
	float minimumDistanceBetween = l.getAccuracy() + champion.getAccuracy() + LOCATION_SEPARATION;

	if (l.distanceTo(lastChosenLocation) > minimumDistanceBetween) {
	  currentLocations.clear();
	  // The champion, not the triggering fix, is recorded and becomes the new anchor.
	  lastChosenLocation = champion;
      addRunPoint(champion, UpdateType.PERIODIC);
	}

	// Added after any clearing, so the triggering fix starts the next batch and the queue is never
	// left empty.
	currentLocations.add(l);
  }

  public Quality getCurrentQuality() {
	return currentLocationQuality;
  }

  private void addSegmentAndInitialPoint(UpdateType updateType) {
    // The segment must exist before its first point is added to it.
    addRunSegment();
    addRunPointFromLocation(updateType);
  }

  private void addRunPointFromLocation(UpdateType updateType) {
	// Uses the client's last known location rather than the filtered queue, so this point bypasses
	// the speed and accuracy checks.
	Location l = locationClient.getLastLocation(); // Current Location
    addRunPoint(l, updateType);
  }

  @Override
  public Run startRun(Race race, Run run) {
	// High-accuracy fixes every 8 s, accepted as often as every 1 s.
	LocationRequest locationRequest = LocationRequest.create ();
	locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	locationRequest.setInterval(RUN_REPORTING_INTERVAL);
	locationRequest.setFastestInterval(RUN_FASTEST_REPORTING_INTERVAL);

	locationClient.requestLocationUpdates (locationRequest, this);

	this.run = run;
	this.race = race;
	// The run is saved before its first segment and point are saved.
	dao.save(run);

	// Puts the service in the foreground with its notification.
	showNotification(race.getBeneficiaryName());

	trackingTTS = new TrackingTTS(this, race.getBeneficiaryName());
	// Registered before the STARTING update, so speech receives it; if the engine is still
	// initialising it queues the update.
	addTrackerServiceListener(trackingTTS);

	// Set before the first point is taken; stop requires this status.
	currentRunStatus = RunUpdater.Status.ONGOING;
	addSegmentAndInitialPoint(UpdateType.STARTING);

	return run;
  }

  @Override
  public Run stop() {
	// Valid only while ONGOING; the status changes before the pause point is added, so later fixes
	// add no points.
	if (currentRunStatus != RunUpdater.Status.ONGOING) {
		throw new IllegalStateException("A run can stop only if it was ongoing");
	}

	currentRunStatus = RunUpdater.Status.STOPPED;
    addRunPointFromLocation(UpdateType.PAUSING);

    return run;
  }

  @Override
  public Run goOn() {
	// Valid only after stop.
	if (currentRunStatus != RunUpdater.Status.STOPPED) {
	  throw new IllegalStateException("A run can continue only if it was paused");
	}

	currentRunStatus = RunUpdater.Status.ONGOING;
    addSegmentAndInitialPoint(UpdateType.CONTINUING);
    // Fixes from before the pause are dropped; the new segment's first point seeds the queue, as
    // the initial location does at the start.
    lastChosenLocation = run.getCurrentRunSegment().getFirstPoint().getLocation();
    currentLocations.clear();
    currentLocations.add(lastChosenLocation);
    
    return run;
  }

  @Override
  public Run finishRun() {
	// ONGOING takes a final point from the last known location, which also notifies listeners.
	if (currentRunStatus == Status.ONGOING) {
      addRunPointFromLocation(UpdateType.FINISHING);
	} else {
      // Last segment was just stopped, distance and run points were already taken into account.
	  // so we only need to notify them
	  notifyRunUpdate(UpdateType.FINISHING);
	}

	// The finished state is saved after finish marks the run.
	run.finish();
	dao.save(run);
	// Fixes that still arrive while the last words are spoken add no points to the finished run.
	currentRunStatus = RunUpdater.Status.STOPPED;

	// Removes the foreground notification.
	stopForeground(true);
	// FINISHING has already reached speech above, so nothing further is announced.
	removeTrackerServiceListener(trackingTTS);
	
    if (trackingTTS != null) {
        // onFinish runs at once inside shutdown when nothing is pending, or later from the
        // completion callback of the last utterance.
        trackingTTS.shutdown(new TrackingTTSShutdownListener() {
			@Override
			public void onFinish() {
				// our service has finished dealing with the last request...
		        stopSelf();
			}
        });
    }

	return run;
  }

  @Override
  public Run getRun() {
	return run;
  }

  @Override
  public Status getCurrentRunStatus() {
	return currentRunStatus;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
  
  public void showNotification(String beneficiaryName) {
    // Tapping the notification opens OngoingRun; SINGLE_TOP reuses an instance already on top, and
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
        .setSmallIcon(R.drawable.icon)
        .setContentTitle(getString(R.string.ongoing_race))
        .setContentText(String.format(getString(R.string.notification_supporting), beneficiaryName));

    Intent notificationIntent = new Intent(this, OngoingRun.class);
    notificationIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
    
    PendingIntent pendingIntent =
	  PendingIntent.getActivity (getApplicationContext (), 0, notificationIntent,
			  PendingIntent.FLAG_UPDATE_CURRENT);

    mBuilder.setContentIntent(pendingIntent);
    startForeground(NOTIFICATION_ID, mBuilder.build());
  }
}
