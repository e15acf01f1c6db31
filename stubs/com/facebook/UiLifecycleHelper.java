/*
 * Stand-in for the Facebook SDK (see Session): follows an activity's life to tell its callback of
 * the active session's state when it resumes, and to hand the result of the share dialog it
 * tracks to a FacebookDialog.Callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private static final String PENDING_CALL_KEY = "com.facebook.UiLifecycleHelper.pendingCallRequestCode";

    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(PENDING_CALL_KEY)) {
            pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(PENDING_CALL_KEY));
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            callback.call(session, session.getState(), null);
        }
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (pendingCall != null) {
            outState.putInt(PENDING_CALL_KEY, pendingCall.getRequestCode());
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    /**
     * A result for the tracked call goes to onError when the share app reports an error, and to
     * onComplete otherwise, with the result's extras.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        if (pendingCall == null || pendingCall.getRequestCode() != requestCode) {
            return;
        }
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        String error = extras.getString(FacebookDialog.RESULT_ERROR);
        if (error != null) {
            dialogCallback.onError(call, new Exception(error), extras);
        } else {
            dialogCallback.onComplete(call, extras);
        }
    }
}
