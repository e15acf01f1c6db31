/*
 * Tweets a race sponsor's status message with its placeholders filled, then records the tweet with
 * analytics and marks the run sponsored.
 */
package com.dravalia.tasks;

import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.activities.SocialActions;
import com.dravalia.models.Race;
import com.dravalia.models.Run;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TweetTask extends SocialActionTask {
    private final Twitter twitter;

    public TweetTask(SocialActions socialActionsActivity, Run run, Race race, Twitter twitter) {
        super(socialActionsActivity, run, race, R.string.tweeting);
        this.twitter = twitter;
    }

    /**
     * Cuts the input and appends one ellipsis character so the result is at most maxCharacters
     * long: ellipsize("abcdef", 4) gives "abc…". Input that is null or already short enough comes
     * back unchanged.
     */
    public static String ellipsize(String input, int maxCharacters) {

        if (maxCharacters < 1)
            throw new IllegalArgumentException("maxCharacters must be at least 3 because the ellipsis already take one character");

        String ellip = "\u2026";
        if (input == null || input.length() <= maxCharacters) {
            return input;
        }

        return input.substring(0, maxCharacters - 1) + ellip;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The 140-character limit is counted with String.length.
        String msg = TweetTask.ellipsize(getMessageInterpolator().fromString(getRace().getSponsor().getTwitterAndroidStatusMessage()), 140);
        try {
            twitter.updateStatus(new StatusUpdate(msg));
            MixPanelHelper.trackSocialActionDone(getContext(), "Tuit", getRace(), getContext().getString(getRun().getRunType().getNameResId()), getRun(), getRun().getScore());
            this.socialActionCompleted(null);
        } catch (TwitterException e) {
            // A failed status update cancels the task before the analytics call and the status
            // change.
            this.handleException(e);
        }

        return null;
    }

}
