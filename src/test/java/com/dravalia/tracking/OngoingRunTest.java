/*
 * Robolectric tests of run tracking. TrackerService is started with a run, a race and a first GPS
 * fix, and its binder is registered so that the OngoingRun screen connects to that same instance;
 * the test then feeds simulated fixes and presses the screen's buttons. The clock field moves Joda
 * time, the main looper and each fix's time stamps together, so every fix arrives exactly 20
 * seconds after the previous one. Other tests call the service directly to check which fixes
 * become run points, that a failed speech engine does not block finishing, and which updater
 * transitions are refused.
 */
package com.dravalia.tracking;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.dravalia.Host;
import com.dravalia.R;
import com.dravalia.activities.OngoingRun;
import com.dravalia.activities.RunSummary;
import com.dravalia.models.ParseDao;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.RunPoint;
import com.dravalia.models.RunType;
import com.dravalia.models.SQLiteDao;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OngoingRunTest {
    private LocationManager locationManager;
    /**
     * Test time in epoch millis; it starts at the real time and only moves in report, by 20 s per
     * fix.
     */
    private long clock = System.currentTimeMillis();
    private Race race;
    private Run run;

    @Before
    public void prepareARun() throws Exception {
        Host.installPlayServices();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = Host.app().getSystemService(LocationManager.class);
        race = ParseDao.fetchRaces().get(0);
        run = new Run(Host.signInWithTwitter().getObjectId(), race.getParseId(), RunType.createFromId(2));
        // Joda time is frozen so run time stamps follow clock; restoreTheClock undoes this after
        // each test so later tests do not inherit a frozen clock.
        DateTimeUtils.setCurrentMillisFixed(clock);
    }

    @After
    public void restoreTheClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** A GPS fix some metres north of the start. */
    private Location fix(double metresNorth, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 110922, used here as metres per degree of latitude, turns 105 m into about
        // 0.000947 degrees; longitude stays fixed, so all fixes lie on one line north.
        fix.setLatitude(-33.0450 + metresNorth / 110922.0);
        fix.setLongitude(-71.6200);
        fix.setAccuracy(accuracy);
        fix.setTime(clock);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Twenty seconds later, the device reports the fix. */
    private void report(Location fix) {
        // Joda time, the main looper and the fix's stamps all advance by the same 20 s, so the
        // service and the screen agree on when each fix arrived.
        clock += 20000;
        DateTimeUtils.setCurrentMillisFixed(clock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        fix.setTime(clock);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        Host.await(() -> true);
    }

    private TrackerService startTracking(Location initial) {
        // The first fix is simulated before the service exists, so the location manager already
        // holds it when tracking starts.
        shadowOf(locationManager).simulateLocation(initial);
        Intent start = new Intent(Host.app(), TrackerService.class).putExtra("com.dravalia.keys.run", run)
                .putExtra("com.dravalia.keys.race", race).putExtra("com.dravalia.keys.initiallocation", initial);
        TrackerService service = Robolectric.buildService(TrackerService.class, start).create().startCommand(0, 1).get();
        // With this binder registered, a bindService call from OngoingRun reaches this service
        // instance, which the assertions below inspect directly.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(Host.app(), TrackerService.class), service.onBind(start));
        return service;
    }

    private static String text(OngoingRun screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tracksARunWithAPauseUntilItsSummary() {
        // Makes the default locale available, so the speech engine can accept it when it
        // initialises below.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TrackerService service = startTracking(fix(0, 20));
        Intent open = new Intent(Host.app(), OngoingRun.class).putExtra("com.dravalia.keys.run", run).putExtra("com.dravalia.keys.race", race);
        ActivityController<OngoingRun> controller = Robolectric.buildActivity(OngoingRun.class, open).setup();
        OngoingRun screen = controller.get();
        Host.await(() -> text(screen, R.id.race_type_textview).equals("Correr"));
        assertEquals("Pausa", text(screen, R.id.pause_resume_button));
        assertEquals("Apoyando a Fundación Cordillera Verde",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Initialisation success is delivered by hand; the start message is expected to be spoken
        // only after this.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Comenzaste tu actividad apoyando a Fundación Cordillera Verde",
                shadowOf(speech).getLastSpokenText());

        report(fix(105, 10));
        report(fix(210, 10));
        report(fix(315, 10));
        assertEquals("0.21 km", text(screen, R.id.total_distance));
        assertEquals("12.5 km/h", text(screen, R.id.average_speed));
        assertEquals("4'47''", text(screen, R.id.average_pace));
        assertEquals("$2", text(screen, R.id.donation));

        // While locked, pause and finish are disabled and back does nothing, so no confirmation
        // dialog appears.
        screen.findViewById(R.id.lock).performClick();
        assertFalse(screen.findViewById(R.id.pause_resume_button).isEnabled());
        assertFalse(screen.findViewById(R.id.finish_button).isEnabled());
        screen.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Unlocking shows the lock control again and enables the buttons.
        screen.findViewById(R.id.unlock).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock).getVisibility());
        assertTrue(screen.findViewById(R.id.finish_button).isEnabled());

        screen.findViewById(R.id.pause_resume_button).performClick();
        assertEquals("Continuar", text(screen, R.id.pause_resume_button));
        // The fix at 420 m arrives while paused and becomes the first point of the resumed
        // segment, so the 105 m from fix(315) to it counts toward neither segment.
        report(fix(420, 10));
        // A rotation while paused keeps the run paused, and the chronometer shows its time so far.
        controller.recreate();
        OngoingRun rotated = controller.get();
        Host.await(() -> text(rotated, R.id.race_type_textview).equals("Correr"));
        assertEquals("Continuar", text(rotated, R.id.pause_resume_button));
        // The base must be elapsedRealtime minus the run's total time, within a second, so the
        // recreated chronometer continues from the paused total instead of from zero.
        assertEquals(SystemClock.elapsedRealtime() - service.getRun().getTotalTime().getMillis(),
                ((Chronometer) rotated.findViewById(R.id.timer_textview)).getBase(), 1000);
        rotated.findViewById(R.id.pause_resume_button).performClick();
        assertEquals("Pausa", text(rotated, R.id.pause_resume_button));
        report(fix(525, 10));
        report(fix(630, 10));
        // Finishing starts RunSummary with the finished run as a parcelable extra.
        rotated.findViewById(R.id.finish_button).performClick();

        Intent summary = shadowOf(rotated).getNextStartedActivity();
        assertEquals(RunSummary.class.getName(), summary.getComponent().getClassName());
        Run finished = summary.getParcelableExtra("com.dravalia.keys.run");
        assertEquals(Run.STATUS.FINISHED, finished.getStatus());
        // The fixes from before the pause add nothing to the resumed segment: 315 m, then 210 m.
        assertEquals(525, finished.getTotalDistance(), 1);
        // Fixes that arrive after finishing must not reach the stored run; its last resumed point
        // stays fix(630).
        report(fix(735, 10));
        report(fix(840, 10));
        // Reads the run back from SQLite rather than the intent, to check what the service
        // actually saved.
        Run stored = new SQLiteDao(Host.app()).loadRun(finished.getId());
        assertEquals(Run.STATUS.FINISHED, stored.getStatus());
        assertEquals(2, stored.getRunSegments().size());
        assertEquals(5, stored.getRunSegments().get(0).getRunPoints().size());
        List<RunPoint> resumed = stored.getRunSegments().get(1).getRunPoints();
        assertEquals(fix(420, 10).getLatitude(), resumed.get(0).getLocation().getLatitude(), 1e-9);
        assertEquals(fix(630, 10).getLatitude(), resumed.get(resumed.size() - 1).getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void withoutASpeechEngineTheServiceStillStopsOnceTheRunIsFinished() {
        TrackerService service = startTracking(fix(0, 20));
        service.startRun(race, run);
        // The speech engine reports failure after the run has started.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        service.finishRun();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Sets the reported speed in metres per second on the given fix and returns that same object.
     */
    private static Location moving(Location fix, float metresPerSecond) {
        fix.setSpeed(metresPerSecond);
        return fix;
    }

    @Test
    public void onlyPreciseRealisticFixesFarFromTheLastPointBecomePoints() {
        TrackerService service = startTracking(fix(0, 20));
        service.startRun(race, run);
        List<RunPoint> points = run.getCurrentRunSegment().getRunPoints();
        // startRun turns the initial fix into the first point.
        assertEquals(1, points.size());

        // Accuracy 31 is rated BAD, and no point is added.
        service.onLocationChanged(fix(500, 31));
        assertEquals(LocationQualityEvaluator.Quality.BAD, service.getCurrentQuality());
        // This fix is accurate and 500 m away, but at 23 m/s it is refused.
        service.onLocationChanged(moving(fix(500, 5), 23));
        // These two are accurate and slow, but only 40 and 45 m from the start point; they add no
        // point, though they lift the quality to GOOD.
        service.onLocationChanged(fix(40, 8));
        service.onLocationChanged(fix(45, 4));
        assertEquals(LocationQualityEvaluator.Quality.GOOD, service.getCurrentQuality());
        assertEquals(1, points.size());

        // This fix is 200 m away at 5 m/s with accuracy 10, and it becomes the second point.
        service.onLocationChanged(moving(fix(200, 10), 5));
        assertEquals(2, points.size());
        // The new point records accuracy 4, the value of the previous fix(45, 4), not this fix's
        // 10.
        assertEquals(4f, points.get(1).getLocation().getAccuracy(), 0);
        // The point is already in SQLite without the run being finished.
        assertEquals(2, new SQLiteDao(Host.app()).loadRun(run.getId()).getRunSegments().get(0).getRunPoints().size());
    }

    @Test
    public void theUpdaterRefusesToResumeARunningRunAndToPauseAPausedOne() {
        TrackerService service = startTracking(fix(0, 20));
        service.startRun(race, run);
        // startRun leaves the updater running, so goOn is refused.
        assertThrows(IllegalStateException.class, service::goOn);
        service.stop();
        assertEquals(RunUpdater.Status.STOPPED, service.getCurrentRunStatus());
        // After one stop the updater is STOPPED, so a second stop is refused.
        assertThrows(IllegalStateException.class, service::stop);
    }
}
