/*
 * Keeps the last loaded cursor and closes each cursor it stops holding. deliverResult swaps in
 * each new cursor and closes the old one. onStartLoading hands the kept cursor out again and
 * reloads when needed. onReset stops loading and closes what is kept.
 */
package com.dravalia;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor in the background without a content provider; subclasses only say how to query.
 * A cursor that is replaced or no longer wanted is closed here.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;

    public SimpleCursorLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Cursor newCursor) {
        // A result that arrives after reset has no one to receive it, so it is closed at once.
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;

        // While stopped, the cursor is still kept and is delivered on the next start.
        if (isStarted()) {
            super.deliverResult(newCursor);
        }

        // The old cursor is closed only after the new one is delivered, and not at all when the
        // same cursor is delivered again, as onStartLoading does.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when content changed while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor canceledCursor) {
        if (canceledCursor != null && !canceledCursor.isClosed()) {
            canceledCursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
