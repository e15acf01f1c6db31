/*
 * Runs an AsyncTask behind a modal progress dialog that appears when the task is constructed and
 * closes when it ends. Failures go through handleException, which logs, reports to BugSense and
 * cancels the task. onCancelled then takes the place of the normal result step and shows an error
 * alert titled like the progress dialog.
 */
package com.dravalia.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.dravalia.R;

public abstract class TaskDialog<PA, RE> extends AsyncTask<PA, Void, RE> {
    private final Context context;
    private final ProgressDialog dialog;
    private final int titleResId;
    private Exception happenedException;

    protected TaskDialog(Context c, int titleResId) {
        this.context = c;
        this.titleResId = titleResId;
        // The dialog is shown in the constructor, so the task must be created on the UI thread.
        this.dialog = ProgressDialog.show(c, c.getString(titleResId),
                c.getString(R.string.please_wait), true);
    }

    @Override
    protected void onPostExecute(RE re) {
        dialog.dismiss();
        super.onPostExecute(re);
    }

    public Context getContext() {
        return context;
    }

    protected void handleException(Exception e) {
        this.happenedException = e;
        if (e == null)
            Log.e("SocialActionTask#handleException", "Exception null");
        else {
            Log.e("SocialActionTask#handleException", String.valueOf(e.getMessage()));
            BugSenseHandler.sendException(e);
        }
        // cancel(true) may interrupt the background thread. Callers return right after calling
        // this method, as socialActionCompleted does.
        this.cancel(true);
    }

    protected void onCancelled() {
        this.dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(R.string.exception_happened);
        builder.setTitle(titleResId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        builder.show();
    }
}
