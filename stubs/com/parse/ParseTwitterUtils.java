/*
 * Stand-in for the Parse backend (see Backend): signs in with, and links to, the device's Twitter
 * account from the data file.
 */
package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

import org.json.JSONObject;

import java.util.Collections;

public final class ParseTwitterUtils {
    private static String consumerKey;
    private static String consumerSecret;

    private ParseTwitterUtils() {
    }

    public static void initialize(String consumerKey, String consumerSecret) {
        ParseTwitterUtils.consumerKey = consumerKey;
        ParseTwitterUtils.consumerSecret = consumerSecret;
    }

    /**
     * The context is ignored and no sign-in page is shown, unlike Parse, which has the user sign
     * in to Twitter on the web; the device's account from the data file is used instead.
     */
    public static void logIn(Context context, final LogInCallback callback) {
        Backend.inBackground(new Backend.Work() {
            @Override
            public ParseUser run() throws ParseException {
                return ParseUser.logInWith("twitter", Collections.<String>emptyList());
            }
        }, new Backend.Outcome() {
            @Override
            public void done(ParseUser user, ParseException error) {
                callback.done(user, error);
            }
        });
    }

    /** The app's keys with the signed-in user's Twitter tokens (null ones when not linked). */
    public static Twitter getTwitter() {
        ParseUser user = ParseUser.getCurrentUser();
        JSONObject account = user == null ? null : user.authData("twitter");
        return account == null ? new Twitter(consumerKey, consumerSecret, null, null, null)
                : new Twitter(consumerKey, consumerSecret, account.optString("authToken"),
                        account.optString("authTokenSecret"), account.optString("screenName"));
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.authData("twitter") != null;
    }

    /**
     * The context is ignored here too, and the link is made to the device's account without asking
     * the user.
     */
    public static void link(final ParseUser user, Context context, final SaveCallback callback) {
        Backend.inBackground(new Backend.Work() {
            @Override
            public ParseUser run() throws ParseException {
                user.link("twitter", Collections.<String>emptyList());
                return user;
            }
        }, new Backend.Outcome() {
            @Override
            public void done(ParseUser linked, ParseException error) {
                callback.done(error);
            }
        });
    }
}
