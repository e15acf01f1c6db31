/*
 * Robolectric tests of RunSummary, which shows a run's time, distance, donation and route on a
 * map. It uploads a finished run as an Activity object and then lets the user go on to
 * SocialActions. Each test signs in with Twitter, takes the first fetched race and opens the
 * screen through open(), which passes the run and race as extras. The upload test holds the
 * backend offline with a system property so the first try fails. It then clears the property and
 * advances the main looper so the retry succeeds.
 */
package com.dravalia.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravalia.Host;
import com.dravalia.R;
import com.dravalia.models.ParseDao;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.RunType;
import com.dravalia.models.SQLiteDao;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunSummaryTest {
    private ParseUser user;
    private Race race;

    @Before
    public void signIn() throws Exception {
        user = Host.signInWithTwitter();
        race = ParseDao.fetchRaces().get(0);
    }

    /**
     * Builds the intent with the run and race under the extra keys RunSummary reads and drives the
     * activity through setup().
     */
    private ActivityController<RunSummary> open(Run run) {
        Intent intent = new Intent(Host.app(), RunSummary.class).putExtra("com.dravalia.keys.run", run).putExtra("com.dravalia.keys.race", race);
        return Robolectric.buildActivity(RunSummary.class, intent).setup();
    }

    private static String text(RunSummary summary, int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadsAFinishedRunRetryingUntilTheBackendAnswers() throws Exception {
        Run run = Host.finishedRun(user.getObjectId(), race.getParseId(), System.currentTimeMillis());
        // Set after the run is built and before the screen opens, so the first upload runs while
        // the backend stub is offline.
        System.setProperty("parse.stub.offline", "true");
        ActivityController<RunSummary> controller;
        try {
            controller = open(run);
            RunSummary summary = controller.get();
            assertEquals("1h5'30''", text(summary, R.id.total_time));
            assertEquals("10.05 km", text(summary, R.id.total_distance));
            assertEquals("$100", text(summary, R.id.donation));
            assertEquals(summary.getString(R.string.finish_donation), text(summary, R.id.message));
            GoogleMap map = ((SupportMapFragment) summary.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // The finished run's route is drawn as two polylines, the first with three points,
            // matching the two segments of three and two points StatisticsTest finds in a run from
            // Host.finishedRun.
            Host.await(() -> map.getPolylines().size() == 2);
            assertEquals(3, map.getPolylines().get(0).getPoints().size());
            // The camera target latitude is -33.4489 plus 5025 / 110922.0 degrees, about 0.0453,
            // so about -33.4036, checked to within 1e-9.
            assertEquals(-33.4489 + 5025 / 110922.0, map.getCameraPosition().target.latitude, 1e-9);

            // Sleeping and then idling the main looper lets the failed first upload report back;
            // the social actions button stays disabled while the run is not uploaded.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(summary.findViewById(R.id.social_actions).isEnabled());
            // A resume while the upload waits for its retry starts no second upload.
            controller.pause().resume();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one entry under the RunSummary#SaveCallback log tag means a single save
            // callback has run across the pause and resume.
            assertEquals(1, ShadowLog.getLogsForTag("RunSummary#SaveCallback").size());
        } finally {
            System.clearProperty("parse.stub.offline");
        }
        RunSummary summary = controller.get();
        // With the property cleared, advancing the looper clock by five seconds reaches the
        // pending retry, which now succeeds and enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.await(() -> summary.findViewById(R.id.social_actions).isEnabled());
        assertEquals(summary.getString(R.string.make_donation), text(summary, R.id.social_actions));
        // The run stored in SQLite is marked UPLOADED and keeps the Activity's parse id; that
        // Activity holds the run's distance, run type 1, campaign c1 and the signed-in user.
        Run stored = new SQLiteDao(Host.app()).loadRun(run.getId());
        assertEquals(Run.STATUS.UPLOADED, stored.getStatus());
        ParseObject activity = ParseQuery.getQuery("Activity").get(stored.getParseId());
        assertEquals(run.getTotalDistance(), activity.getInt("totalDistance"));
        assertEquals(1, activity.getInt("runTypeId"));
        assertEquals("c1", activity.getParseObject("campaign").getObjectId());
        assertEquals(user.getObjectId(), activity.getParseObject("user").getObjectId());

        // Once enabled, the button opens SocialActions with the run carrying the new parse id.
        summary.findViewById(R.id.social_actions).performClick();
        Intent social = shadowOf(summary).getNextStartedActivity();
        assertEquals(SocialActions.class.getName(), social.getComponent().getClassName());
        assertEquals(stored.getParseId(), ((Run) social.getParcelableExtra("com.dravalia.keys.run")).getParseId());
    }

    @Test
    public void aSponsoredRunShowsThanksAndTheImages() {
        Run run = Host.finishedRun(user.getObjectId(), race.getParseId(), System.currentTimeMillis());
        // A SPONSORED run switches the screen to its thanks state: another message and title, the
        // social actions button gone, and both images loaded.
        run.setStatus(Run.STATUS.SPONSORED);
        RunSummary summary = open(run).get();

        assertEquals(summary.getString(R.string.thanks_for_your_support), text(summary, R.id.message));
        assertEquals(summary.getString(R.string.donation_done), summary.getTitle().toString());
        assertEquals(View.GONE, summary.findViewById(R.id.social_actions).getVisibility());
        ImageView beneficiary = (ImageView) summary.findViewById(R.id.beneficiary_image);
        assertEquals(View.VISIBLE, beneficiary.getVisibility());
        Host.await(() -> beneficiary.getDrawable() != null && ((ImageView) summary.findViewById(R.id.sponsor_image)).getDrawable() != null);
    }

    @Test
    public void aRunWithoutPointsShowsNoRoute() {
        // A run with one empty segment still draws a single polyline, with no points, and leaves
        // the camera at latitude 0.
        Run run = new Run(user.getObjectId(), race.getParseId(), RunType.createFromId(1));
        run.addRunSegment();
        RunSummary summary = open(run).get();
        GoogleMap map = ((SupportMapFragment) summary.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        Host.await(() -> map.getPolylines().size() == 1);
        assertEquals(0, map.getPolylines().get(0).getPoints().size());
        assertEquals(0, map.getCameraPosition().target.latitude, 0);
    }
}
