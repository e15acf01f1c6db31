/*
 * Completes a social action done outside the app. In the background it records the named action
 * with analytics and then marks the run sponsored, storing postUrl on the remote record when it is
 * not null. Any exception cancels the task and brings up the error dialog.
 */
package com.dravalia.tasks;

import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.activities.SocialActions;
import com.dravalia.models.Race;
import com.dravalia.models.Run;

public class FinishSocialActionTask extends SocialActionTask {
    private final String action;
    private final String postUrl;

    public FinishSocialActionTask(SocialActions socialActionsActivity, Run run, Race race, String action, String postUrl) {
        super(socialActionsActivity, run, race, R.string.registering_donation);
        this.action = action;
        this.postUrl = postUrl;
    }

    // Do the long-running work in here
    protected Void doInBackground(Void... params) {
        try {
            MixPanelHelper.trackSocialActionDone(getContext(), action, getRace(), getContext().getString(getRun().getRunType().getNameResId()), getRun(), getRun().getScore());
            this.socialActionCompleted(postUrl);
        } catch (Exception e) {
            this.handleException(e);
        }

        return null;
    }

}
