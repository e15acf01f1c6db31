/*
 * Stand-in for the Facebook SDK (Facebook can't be reached here): the open session of the account
 * signed in through the Parse stand-in's ParseFacebookUtils, with the permissions asked then.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.List;

public class Session {
    private static Session activeSession;

    private final JSONObject account;
    private final List<String> permissions;

    public Session(JSONObject account, List<String> permissions) {
        this.account = account;
        this.permissions = permissions;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return true;
    }

    public SessionState getState() {
        return SessionState.OPENED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    JSONObject getAccount() {
        return account;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
