package com.dravalia.activities;

import android.content.Intent;
import android.view.View;

import com.dravalia.Host;
import com.dravalia.R;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void showsTheSignInButtonsWhenNobodyIsSignedIn() throws Exception {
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
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.dravalia.showback", false));
        assertTrue(login.isFinishing());

        user.put("registrationFormStatus", "done");
        user.save();
        login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(Campaigns.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
