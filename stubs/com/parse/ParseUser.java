/*
 * Stand-in for the Parse backend (see Backend): a user account. The signed-in user is kept on the
 * device, so the next start of the app finds it.
 */
package com.parse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class ParseUser extends ParseObject {
    static ParseUser current;
    boolean isNew;

    public ParseUser() {
        super("_User");
    }

    public static ParseUser getCurrentUser() {
        return current;
    }

    public boolean isAuthenticated() {
        return this == current;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getEmail() {
        return getString("email");
    }

    /** The user's data at a sign-in provider, or null when the user isn't linked to it. */
    JSONObject authData(String provider) {
        Object authData = get("authData");
        return authData instanceof JSONObject ? ((JSONObject) authData).optJSONObject(provider) : null;
    }

    /**
     * Signs in as the device's account at the provider: the user linked to that account, or a new
     * one the first time; the link keeps the account's data and the permissions asked. Without an
     * account on the device the sign-in is cancelled (null user).
     */
    static ParseUser logInWith(String provider, Collection<String> permissions) throws ParseException {
        Backend.checkReachable();
        JSONObject account = Backend.account(provider);
        if (account == null) {
            return null;
        }
        ParseUser user = null;
        for (JSONObject stored : Backend.all("_User")) {
            ParseUser candidate = (ParseUser) Backend.decodeObject("_User", stored);
            JSONObject linked = candidate.authData(provider);
            if (linked != null && linked.optString("id").equals(account.optString("id"))) {
                user = candidate;
            }
        }
        if (user == null) {
            user = new ParseUser();
            user.isNew = true;
        }
        user.link(provider, permissions);
        Backend.setCurrentUser(user);
        return user;
    }

    /** Links this user to the device's account at the provider; without one it fails. */
    void link(String provider, Collection<String> permissions) throws ParseException {
        JSONObject account = Backend.account(provider);
        if (account == null) {
            throw new ParseException(ParseException.OTHER_CAUSE, "there is no " + provider + " account on this device");
        }
        try {
            JSONObject providerData = new JSONObject(account.toString()).put("permissions", new JSONArray(permissions));
            JSONObject authData = get("authData") instanceof JSONObject ? (JSONObject) get("authData") : new JSONObject();
            put("authData", authData.put(provider, providerData));
        } catch (JSONException e) {
            throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
        }
        save();
    }
}
