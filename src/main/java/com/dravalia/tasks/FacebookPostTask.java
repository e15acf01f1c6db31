/*
 * Posts a race sponsor's share to the signed-in user's Facebook feed on a background thread, then
 * records it with analytics and marks the run sponsored through SocialActionTask. The title,
 * description, link and picture come straight from the sponsor; only the message passes through
 * the MessageInterpolator to fill placeholders.
 */
package com.dravalia.tasks;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.activities.SocialActions;
import com.dravalia.models.Race;
import com.dravalia.models.Run;

public class FacebookPostTask extends SocialActionTask {
    private final Session session;

    public FacebookPostTask(SocialActions socialActionsActivity, Run run, Race race, Session session) {
        super(socialActionsActivity, run, race, R.string.posting);
        this.session = session;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Bundle postParams = new Bundle();
        postParams.putString("name", getRace().getSponsor().getFacebookPostTitle());
        postParams.putString("caption", getRace().getName());
        postParams.putString("description", getRace().getSponsor().getFacebookPostMessage());
        postParams.putString("message", getMessageInterpolator().fromString(getRace().getSponsor().getFacebookAndroidShareMessage()));
        postParams.putString("link", getRace().getSponsor().getWebPage());
        postParams.putString("picture", getRace().getSponsor().getFacebookImageUrl());

        // executeAndWait blocks until the Graph API replies, which is why it runs in
        // doInBackground.
        Response response = new Request(this.session, "me/feed", postParams, HttpMethod.POST).executeAndWait();

        try {
            FacebookRequestError error = response.getError();
            if (error != null) {
                // An API error cancels the task through handleException. The error's exception may
                // be null, and handleException then logs it without reporting.
                this.handleException(error.getException());
            } else {
                // The new post's id is only logged. A missing graph object or id throws and is
                // caught below, cancelling the task.
                String postId = response.getGraphObject().getInnerJSONObject().getString("id");
                Log.i("SocialActions#publishInFacebook", "postId=" + postId);
                MixPanelHelper.trackSocialActionDone(getContext(), "Post Facebook", getRace(), getContext().getString(getRun().getRunType().getNameResId()), getRun(), getRun().getScore());
                this.socialActionCompleted(null);
            }
        } catch (Exception e) {
            this.handleException(e);
        }

        return null;
    }

}
