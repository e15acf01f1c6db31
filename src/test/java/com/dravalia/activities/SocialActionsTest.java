/*
 * Robolectric tests of SocialActions, where a signed-in user shares an uploaded run by tweeting or
 * by posting through the share dialog. The setup saves the run's Activity object and stores the
 * run as UPLOADED in SQLite, as RunSummary does after its upload. A completed action is checked by
 * assertSponsoredAndBackToTheSummary: RunSummary is started with a SPONSORED run and the screen
 * finishes. Both the local row and the Activity's score must be updated. The share dialog is
 * driven by registering a handler for its intent and feeding results back through the shadow
 * activity.
 */
package com.dravalia.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravalia.Host;
import com.dravalia.R;
import com.dravalia.models.ParseDao;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.SQLiteDao;
import com.facebook.widget.FacebookDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import twitterservice.TwitterRestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialActionsTest {
    private Race race;
    private Run run;

    /** A user signed up with Facebook, with a finished run that RunSummary has uploaded. */
    @Before
    public void uploadARun() throws Exception {
        ParseUser user = Host.signInWithFacebook();
        race = ParseDao.fetchRaces().get(0);
        run = Host.finishedRun(user.getObjectId(), race.getParseId(), System.currentTimeMillis());
        // The Activity is saved first so its object id can become the run's parse id before the
        // run is stored.
        ParseObject activity = ParseDao.createActivity(race, run);
        activity.save();
        run.setParseId(activity.getObjectId());
        run.setStatus(Run.STATUS.UPLOADED);
        // Stores the run so the status SocialActions later sets can be read back with
        // loadRun(run.getId()).
        new SQLiteDao(Host.app()).save(run);
    }

    private SocialActions open() {
        Intent intent = new Intent(Host.app(), SocialActions.class).putExtra("com.dravalia.keys.run", run).putExtra("com.dravalia.keys.race", race);
        return Robolectric.buildActivity(SocialActions.class, intent).setup().get();
    }

    /**
     * Host.nextStartedActivity gives the intent SocialActions starts once the action completes;
     * the run it carries and the stored row must both be SPONSORED, and the backend Activity's
     * score must equal run.getScore().
     */
    private void assertSponsoredAndBackToTheSummary(SocialActions social) throws Exception {
        Intent summary = Host.nextStartedActivity(social);
        assertEquals(RunSummary.class.getName(), summary.getComponent().getClassName());
        assertEquals(Run.STATUS.SPONSORED, ((Run) summary.getParcelableExtra("com.dravalia.keys.run")).getStatus());
        assertTrue(social.isFinishing());
        assertEquals(Run.STATUS.SPONSORED, new SQLiteDao(Host.app()).loadRun(run.getId()).getStatus());
        assertEquals(run.getScore(), ParseQuery.getQuery("Activity").get(run.getParseId()).getInt("score"));
    }

    @Test
    public void tweetsTheSponsorsStatusAfterLinkingTwitter() throws Exception {
        TwitterRestServer twitter = TwitterRestServer.start(Host.dataFile());
        try {
            SocialActions social = open();
            social.findViewById(R.id.tweet).performClick();
            assertSponsoredAndBackToTheSummary(social);
            // The tweet, built from the run's distance, type, race, sponsor, donation and
            // beneficiary, must be the first status the REST stub received.
            assertEquals("Recorrí 10.05 km en Bicicleta por Bosques de la Cordillera y Bicicletas Andes donó $100"
                    + " a Fundación Cordillera Verde. ¡Súmate!", twitter.getStatuses().get(0));
            JSONObject event = socialActionEvent();
            // The event records the action as a tweet along with the run type.
            assertEquals("Tuit", event.getString("Accion social"));
            assertEquals("Bicicleta", event.getString("Tipo"));
        } finally {
            twitter.stop();
        }
    }

    /** The properties of the social action event that the analytics library stored to send. */
    private static JSONObject socialActionEvent() {
        // A one-element array lets the polling lambda hand its result out, since a lambda can only
        // capture effectively final locals.
        JSONObject[] found = new JSONObject[1];
        Host.await(() -> {
            // The database is opened read-only on each poll; any exception, such as the database
            // or the events table not existing yet, makes this poll return false.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = db.rawQuery("SELECT data FROM events", null)) {
                while (rows.moveToNext()) {
                    JSONObject event = new JSONObject(rows.getString(0));
                    // Each row's data is an event as JSON; the properties of the last row with
                    // this event name are kept.
                    if ("Accion social hecha".equals(event.getString("event"))) {
                        found[0] = event.getJSONObject("properties");
                    }
                }
            } catch (Exception notStoredYet) {
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Intent presentTheShareDialog(SocialActions social) {
        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        facebookApp.activityInfo.name = "ShareActivity";
        // Registering a resolver for FacebookDialog.SHARE_ACTION lets the package manager find an
        // app for the share intent when the post button is clicked.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(FacebookDialog.SHARE_ACTION), facebookApp);
        social.findViewById(R.id.post).performClick();
        // The share intent is also queued as a plain started activity; taking it off here lets the
        // later getNextStartedActivity null checks see only what the result starts.
        shadowOf(social).getNextStartedActivity();
        return shadowOf(social).getNextStartedActivityForResult().intent;
    }

    private static Intent result(String gesture) {
        // Builds the result extras of a share: the completion gesture under test and a fixed post
        // id, which the post case turns into the stored socialActionUrl.
        return new Intent().putExtra(FacebookDialog.RESULT_COMPLETION_GESTURE, gesture).putExtra(FacebookDialog.RESULT_POST_ID, "100004321_9");
    }

    @Test
    public void aPostFromTheShareDialogFinishesTheAction() throws Exception {
        SocialActions social = open();
        Intent share = presentTheShareDialog(social);
        assertEquals("Muévete por una causa", share.getStringExtra(FacebookDialog.EXTRA_NAME));
        assertEquals("https://bicicletasandes.example.cl", share.getStringExtra(FacebookDialog.EXTRA_LINK));
        assertEquals("Recorrí 10.05 km en Bicicleta por Bosques de la Cordillera y Bicicletas Andes donó $100"
                + " a Fundación Cordillera Verde.\n¡Súmate!", share.getStringExtra(FacebookDialog.EXTRA_DESCRIPTION));

        // A "post" gesture with RESULT_OK completes the action.
        shadowOf(social).receiveResult(share, Activity.RESULT_OK, result("post"));
        assertSponsoredAndBackToTheSummary(social);
        assertEquals("http://facebook.com/100004321_9", ParseQuery.getQuery("Activity").get(run.getParseId()).getString("socialActionUrl"));
    }

    @Test
    public void aCancelledShareDoesNothingAndAnUnknownGestureShowsTheError() {
        SocialActions social = open();
        Intent share = presentTheShareDialog(social);
        // A "cancel" gesture shows no error dialog and starts nothing.
        shadowOf(social).receiveResult(share, Activity.RESULT_OK, result("cancel"));
        Host.await(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(social).getNextStartedActivity());

        share = presentTheShareDialog(social);
        // The "share" gesture shows the exception_happened alert and still starts nothing.
        shadowOf(social).receiveResult(share, Activity.RESULT_OK, result("share"));
        assertEquals(social.getString(R.string.exception_happened), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(social).getNextStartedActivity());
    }

    @Test
    public void withoutAFacebookSessionTheScreenAsksToSignInAgain() {
        // Signing in with Twitter replaces the Facebook user from the setup, so the screen opens
        // with no Facebook session and asks to sign in again; its negative button finishes the
        // activity.
        Host.signInWithTwitter();
        SocialActions social = open();
        assertEquals("Su sesión de Facebook ha expirado y debe ser re-iniciada para continuar.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.await(social::isFinishing);
    }
}
