/*
 * Shows the statistics layout with up navigation, records a previous-activities event through
 * MixPanelHelper on creation, and closes on the home button; other menu items go to the
 * superclass.
 */
package com.dravalia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.dravalia.MixPanelHelper;
import com.dravalia.R;

public class Statistics extends SignificantActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		MixPanelHelper.trackEntersPreviousActivities(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
