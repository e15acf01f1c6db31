/*
 * Stand-in for the Parse backend (see Backend): signs in with the device's Facebook account from
 * the data file and keeps its session (the Facebook stand-in's Session) as Facebook's SDK would.
 */
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    /** Restores the session of a signed-in user that is linked to Facebook. */
    public static void initialize(String appId) {
        Session.setActiveSession(sessionOf(ParseUser.getCurrentUser()));
    }

    private static Session sessionOf(ParseUser user) {
        JSONObject account = user == null ? null : user.authData("facebook");
        if (account == null) {
            return null;
        }
        List<String> permissions = new ArrayList<>();
        JSONArray granted = account.optJSONArray("permissions");
        for (int i = 0; granted != null && i < granted.length(); i++) {
            permissions.add(granted.optString(i));
        }
        return new Session(account, permissions);
    }

    public static void logIn(final Collection<String> permissions, Activity activity, final LogInCallback callback) {
        Backend.inBackground(new Backend.Work() {
            @Override
            public ParseUser run() throws ParseException {
                ParseUser user = ParseUser.logInWith("facebook", permissions);
                if (user != null) {
                    Session.setActiveSession(sessionOf(user));
                }
                return user;
            }
        }, new Backend.Outcome() {
            @Override
            public void done(ParseUser user, ParseException error) {
                callback.done(user, error);
            }
        });
    }

    public static void logIn(Activity activity, LogInCallback callback) {
        logIn(Collections.<String>emptyList(), activity, callback);
    }

    /** The session of the signed-in user's Facebook account; null when not linked. */
    public static Session getSession() {
        return isLinked(ParseUser.getCurrentUser()) ? Session.getActiveSession() : null;
    }

    /**
     * The stand-in signs in without Facebook's own screen, so there is no result to finish.
     */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.authData("facebook") != null;
    }
}
