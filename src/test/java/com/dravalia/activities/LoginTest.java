/*
 * Robolectric tests of the Login activity: each builds it through setup(), then checks which views
 * show, which activity it starts next and what the sign-in stored on the ParseUser. A signed-in
 * user is routed by the saved registrationFormStatus field. New Twitter and Facebook accounts are
 * saved with their profile fields and os set to "android". A system property set around the last
 * test makes both buttons end in the login_cancelled toast. The Twitter test starts
 * TwitterRestServer from Host.dataFile() and stops it in finally, so a failed assertion leaves no
 * server running.
 */
package com.dravalia.activities;

import android.content.Intent;
import android.view.View;

import com.dravalia.Host;
import com.dravalia.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import twitterservice.TwitterRestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void showsTheSignInButtonsWhenNobodyIsSignedIn() throws Exception {
        // setup() drives the activity through create, start and resume, so the views checked below
        // are in their first resumed state with nobody signed in.
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.facebook_auth_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.twitter_auth_button).getVisibility());
    }

    @Test
    public void routesASignedInUserByTheRegistrationForm() throws Exception {
        ParseUser user = Host.signInWithTwitter();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // getNextStartedActivity takes the intent off the shadow's queue; with no
        // registrationFormStatus yet, the user is sent to UserProfile with the showback flag set,
        // and Login finishes itself.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.dravalia.showback", false));
        assertTrue(login.isFinishing());

        // Saving the status as "done" and building a fresh Login changes the route to Campaigns,
        // so the route is chosen from the user's saved field each time Login starts.
        user.put("registrationFormStatus", "done");
        user.save();
        login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(Campaigns.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signsUpANewTwitterAccountWithItsProfile() throws Exception {
        TwitterRestServer twitter = TwitterRestServer.start(Host.dataFile());
        try {
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            login.findViewById(R.id.twitter_auth_button).performClick();
            // The progress bar shows right after the click, before the sign-in completes and the
            // next activity is started.
            assertEquals(View.VISIBLE, login.findViewById(R.id.progress_bar).getVisibility());

            assertEquals(Campaigns.class.getName(), Host.nextStartedActivity(login).getComponent().getClassName());
            // The user is fetched again by its object id, so the checks read what reached the
            // backend rather than the in-memory current user.
            ParseUser saved = ParseQuery.<ParseUser>getQuery("_User").get(ParseUser.getCurrentUser().getObjectId());
            assertEquals("Camila Rojas", saved.getString("username"));
            assertEquals("Camila Rojas", saved.getString("name"));
            assertEquals("Valparaíso, Chile", saved.getString("location"));
            assertEquals("https://twitter.example/camila_pedalea/profile.png", saved.getString("pictureUrl"));
            assertEquals("android", saved.getString("os"));
        } finally {
            twitter.stop();
        }
    }

    @Test
    public void signsUpANewFacebookAccountWithItsGraphData() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.facebook_auth_button).performClick();

        assertEquals(Campaigns.class.getName(), Host.nextStartedActivity(login).getComponent().getClassName());
        ParseUser saved = ParseQuery.<ParseUser>getQuery("_User").get(ParseUser.getCurrentUser().getObjectId());
        assertEquals("http://graph.facebook.com/100004321/picture?type=large", saved.getString("pictureUrl"));
        assertEquals("Santiago, Chile", saved.getString("location"));
        assertEquals("camila.rojas@example.cl", saved.getString("email"));
        assertEquals("Camila Rojas", saved.getString("name"));
        assertEquals("female", saved.getString("gender"));
        assertEquals(new DateTime(1990, 4, 23, 0, 0).toDate(), (Date) saved.get("birthday"));
        assertEquals("android", saved.getString("os"));
    }

    @Test
    public void aSignInWithoutAnAccountOnTheDeviceIsCancelled() throws Exception {
        // System properties are global to the JVM, so the finally below clears this one before
        // other tests run.
        System.setProperty("parse.stub.noAccounts", "true");
        try {
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            for (int button : new int[] {R.id.twitter_auth_button, R.id.facebook_auth_button}) {
                // Resetting toasts for each button keeps the wait below from passing on the toast
                // left by the previous button.
                ShadowToast.reset();
                login.findViewById(button).performClick();

                Host.await(() -> ShadowToast.getLatestToast() != null);
                assertEquals(login.getString(R.string.login_cancelled), ShadowToast.getTextOfLatestToast());
                // A cancelled sign-in leaves nobody signed in and shows the button layout again
                // with the progress bar hidden.
                assertEquals(null, ParseUser.getCurrentUser());
                assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
                assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
            }
        } finally {
            System.clearProperty("parse.stub.noAccounts");
        }
    }
}
