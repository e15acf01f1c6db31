/*
 * Base for tasks that carry out a social action for a finished run in a race, with a progress
 * dialog shown while they run. It builds a SQLiteDao and a MessageInterpolator for the run and
 * race. Subclasses work in doInBackground and call socialActionCompleted on success or
 * handleException on failure. A task that ends normally opens the run summary with the run and
 * race and closes the social actions screen. A cancelled one shows TaskDialog's error alert
 * instead.
 */
package com.dravalia.tasks;

import android.content.Intent;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dravalia.activities.RunSummary;
import com.dravalia.activities.SocialActions;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.SQLiteDao;

public abstract class SocialActionTask extends TaskDialog<Void, Void> {
    private final Run run;
    private final Race race;
    private final SocialActions socialActionsActivity;
    private final SQLiteDao dao;
    private final MessageInterpolator messageInterpolator;

    public SocialActionTask(SocialActions socialActionsActivity, Run run, Race race, int titleStringId) {
        super(socialActionsActivity, titleStringId);
        this.run = run;
        this.race = race;
        this.socialActionsActivity = socialActionsActivity;

        this.dao = new SQLiteDao(this.getContext());
        this.messageInterpolator = new MessageInterpolator(this.getContext(), run, race);
    }

    public Run getRun() {
        return run;
    }

    public Race getRace() {
        return race;
    }

    public MessageInterpolator getMessageInterpolator() {
        return messageInterpolator;
    }

    public SQLiteDao getDao() {
        return dao;
    }

    /**
     * Loads the run's remote "Activity" object by parse id and stores the score and an optional
     * URL. A fetch or save failure cancels the task and returns before the local status changes,
     * so the action can be tried again.
     */
    protected void socialActionCompleted(String url) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");
        ParseObject pa = null;
        try {
            // A blocking fetch by the run's parse id, so this method has to run in doInBackground.
            pa = query.get(getRun().getParseId());
        } catch (ParseException e) {
            handleException(e);
            return;
        }
        pa.put("score", getRun().getScore());
        if (url != null)
            pa.put("socialActionUrl", url);
        try {
            pa.save();
        } catch (ParseException pe) {
            handleException(pe);
            return;
        }

        // Update local database
        getRun().setStatus(Run.STATUS.SPONSORED);
        // If the run has an id, save updates that row and throws when the row no longer exists;
        // with no id it inserts a new row.
        getDao().save(getRun());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Intent intent = new Intent(this.getContext(), RunSummary.class);
        // The run and race travel as extras, so each has to be Parcelable or Serializable.
        intent.putExtra("com.dravalia.keys.run", run);
        intent.putExtra("com.dravalia.keys.race", race);
        this.getContext().startActivity(intent);
        socialActionsActivity.finish();
    }

}
