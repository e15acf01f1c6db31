/*
 * Lists the stored runs from the local database, showing each run's type icon, end date and total
 * distance. A loader queries the runs in the background and hands the cursor to a cursor adapter,
 * whose binder formats each column. Tapping a row loads that run, fetches its race in a background
 * task, and then opens the run summary screen with both.
 */
package com.dravalia.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravalia.R;
import com.dravalia.SimpleCursorLoader;
import com.dravalia.activities.RunSummary;
import com.dravalia.models.Distance;
import com.dravalia.models.ParseDao;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.RunType;
import com.dravalia.models.SQLiteDao;
import com.dravalia.tasks.TaskDialog;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RunList extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private SimpleCursorAdapter adapter;
	/**
	 * Dates in the list are shown as day/month/year.
	 */
	DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 1 is this fragment's only loader; the callbacks below create it and feed its
		// cursor to the adapter.
		getLoaderManager().initLoader(1, null, this);

		String[] from = new String[] { "run_type_id", "ended_at", "total_distance" };
		// The cursor starts null and arrives through onLoadFinished. With
		// FLAG_REGISTER_CONTENT_OBSERVER the adapter does not requery on its own.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.run_row, null, from, new int[] { R.id.run_type, R.id.date, R.id.total_distance }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// The binder sets the three mapped views itself, reading the date column as epoch
		// milliseconds. It returns false for any other view so the adapter's default binding
		// applies.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View v, Cursor cursor, int i) {
				boolean ret = true;
				switch (v.getId()) {
				case R.id.run_type:
					((ImageView) v).setImageResource(RunType.createFromId(cursor.getInt(i)).getIconResId());
					break;
				case R.id.date:
					((TextView) v).setText(fmt.print(new DateTime(cursor.getLong(i))));
					break;
				case R.id.total_distance:
					((TextView) v).setText(String.format(getString(R.string.distance_km_format), Distance.toKM(cursor.getInt(i))));
					break;
				default:
					ret = false;
				}
				return ret;
			}
		});
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id is the cursor row id of the tapped run, which the task uses to load the run from
		// the database.
		new FetchRaceDetailsTask(id).execute();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The query runs on the loader's background thread, with a new DAO for each load.
        return new SimpleCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                SQLiteDao dao = new SQLiteDao(getActivity());
                return dao.loadRunsWithoutSegments();
            }
        };
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
		// closes it.
		adapter.swapCursor(cursor);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
		adapter.swapCursor(null);
	}

	private class FetchRaceDetailsTask extends TaskDialog<Void, Void> {
		private final long id;
		private Run run;
		private Race race;

		protected FetchRaceDetailsTask(long id) {
			super(getActivity(), R.string.downloading);
			this.id = id;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				SQLiteDao dao = new SQLiteDao(getActivity());
				run = dao.loadRun(id);
				// The run comes from the local database, and its race is then fetched by the race
				// id stored on the run.
				race = ParseDao.fetchRace(run.getRaceId());
			} catch (final Exception e) {
				// runOnUiThread posts the toast to the UI thread, since this code runs off it.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), getString(R.string.error_loading_activities), Toast.LENGTH_LONG).show();
					}
				});
				// Log.e throws on a null message, so an exception without one is logged as "null".
				Log.e("RunSummary#SaveCallback", String.valueOf(e.getMessage()));
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
	        // The race and the run go to the summary screen as extras under these keys.
	        Intent intent = new Intent(getActivity(), RunSummary.class);
	        intent.putExtra("com.dravalia.keys.race", race);
	        intent.putExtra("com.dravalia.keys.run", run);
	        startActivity(intent);
		}
	}
}
