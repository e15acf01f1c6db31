/*
 * Lists races from Parse in a swipeable pager with an optional bottom ad, and starts a tracked run
 * once GPS is precise enough. A background task fills the shared campaigns and ads lists, toggles
 * the loading, pager and retry panels, and builds the adapter; after recreation the same lists
 * come back from the saved bundle instead. Starting a run first calls
 * checkingStartPositionQuality, which connects a LocationClient; onConnected then requests fixes
 * and onLocationChanged unlocks the dialog's start button. That button calls start, which launches
 * TrackerService and OngoingRun, and onStop disconnects the client.
 */
package com.dravalia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.dravalia.MixPanelHelper;
import com.dravalia.R;
import com.dravalia.adapters.CampaignsAdapter;
import com.dravalia.models.Ad;
import com.dravalia.models.ParseDao;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.dravalia.models.RunType;
import com.dravalia.tracking.TrackerService;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class Campaigns extends PlayServicesActivity implements LocationListener {
	private ViewPager pager;
	/**
	 * Written on the background thread by LoadCampaignAndAdsTask, then read by the adapter and by
	 * onSaveInstanceState; null until the first fetch succeeds or state is restored.
	 */
	private ArrayList<Race> campaigns;
	private ArrayList<Ad> ads;
	private LinearLayout loadingPanel;
	private LinearLayout retryPanel;
	private FrameLayout pagerPanel;
	private Button retryButton;
	private CirclePageIndicator mIndicator;
	private LocationClient locationClient;
	/**
	 * Stays null until checkingStartPositionQuality runs; onLocationChanged ignores every fix
	 * while it is null.
	 */
	private AlertDialog checkingPositionQualityDialog;
	/**
	 * Holds the most recent fix whose accuracy was below 40; it stays null until such a fix
	 * arrives.
	 */
	private Location initialLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaigns);
		pager = (ViewPager) findViewById(R.id.pager);
		loadingPanel = (LinearLayout) findViewById(R.id.loading_panel);
		retryPanel = (LinearLayout) findViewById(R.id.retry_panel);
		pagerPanel = (FrameLayout) findViewById(R.id.pager_panel);
		retryButton = (Button) findViewById(R.id.retry_button);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new task is created on each click because an AsyncTask instance can execute
				// only once.
				new LoadCampaignAndAdsTask().execute();
			}
		});
		// The pager's own state is not saved, so restoring relies only on the two lists stored in
		// onSaveInstanceState.
		pager.setSaveEnabled(false);
		// A fresh start hits the network, and so does a recreated activity whose first fetch had
		// not succeeded; otherwise it rebuilds the pager from the bundled lists.
		if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("com.dravalia.keys.races") == null) {
			new LoadCampaignAndAdsTask().execute();
		} else {
			loadingPanel.setVisibility(View.GONE);
			pagerPanel.setVisibility(View.VISIBLE);
			retryPanel.setVisibility(View.GONE);
			// These keys must match the ones written in onSaveInstanceState, or the lists come
			// back null.
			campaigns = savedInstanceState.getParcelableArrayList("com.dravalia.keys.races");
			ads = savedInstanceState.getParcelableArrayList("com.dravalia.keys.ads");
			CampaignsAdapter adapter = new CampaignsAdapter(this, campaigns,
					findBottomAd());
			pager.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			mIndicator.setViewPager(pager);
		}
		if (!MixPanelHelper.isRegistered(this, ParseUser.getCurrentUser())) {
			MixPanelHelper.identify(this, ParseUser.getCurrentUser());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MixPanelHelper.trackEntersCampaigns(this);
		isGPSEnabled();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("com.dravalia.keys.races", campaigns);
		outState.putParcelableArrayList("com.dravalia.keys.ads", ads);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The client exists only after a start-position check, and disconnecting here stops GPS
		// updates while the activity is hidden.
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
	}

	/**
	 * Returns the first ad of type BOTTOM; it returns null when ads are not loaded or none
	 * matches, and the adapter then gets null.
	 */
	private Ad findBottomAd() {
		if (ads == null) {
			return null;
		}
		for (Ad ad : ads) {
			if (ad.getType() == Ad.Types.BOTTOM) {
				return ad;
			}
		}
		return null;
	}

	public void checkingStartPositionQuality(final Race race,
			final RunType runType) {
		// Each call releases the previous client and creates and connects a new one; the connection
		// is asynchronous, so location requests happen later in onConnected.
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
		locationClient = new LocationClient(this, this, this);
		locationClient.connect();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.wait,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This button can only be pressed after onLocationChanged has enabled it,
						// so initialLocation is set by then.
						start(race, runType);
					}
				});

		checkingPositionQualityDialog = builder
				.setMessage(R.string.please_wait)
				.setTitle(R.string.improving_precision).create();
		checkingPositionQualityDialog.show();
		// The start button stays disabled until the location is precise enough
		checkingPositionQualityDialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setEnabled(false);
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Fixes come about every 5 s, or as often as every 1 s when they are available sooner.
		locationRequest.setInterval(5000L);
		locationRequest.setFastestInterval(1000L);
		// Location updates will be received next, once we requestLocationUpdates.
		locationClient.requestLocationUpdates(locationRequest, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (checkingPositionQualityDialog != null) {
			checkingPositionQualityDialog.setMessage(String.format(
					getString(R.string.position_precision),
					(int) location.getAccuracy()));
			// The threshold is 40 metres. A fix of 55.7 shows 55 and leaves the button disabled,
			// while a fix of 32.4 enables it and stores the location. Once enabled, the button is
			// never disabled again, but each later fix under 40 overwrites initialLocation.
			if (location.getAccuracy() < 40f) {
				Button start = checkingPositionQualityDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				initialLocation = location;
				start.setEnabled(true);
				start.setText(R.string.start);
			}
		}
	}

	/**
	 * Builds one Run from the current user's id, the race's Parse id and the run type. The same
	 * run and race go to both the tracking service and the OngoingRun screen, and only the service
	 * also gets the initial fix.
	 */
	public void start(Race race, RunType runType) {
		Run run = new Run(ParseUser.getCurrentUser().getObjectId(),
				race.getParseId(), runType);
		Intent trackerServiceIntent = new Intent(this, TrackerService.class);
		trackerServiceIntent.putExtra("com.dravalia.keys.run", run);
		trackerServiceIntent.putExtra("com.dravalia.keys.race", race);
		trackerServiceIntent.putExtra("com.dravalia.keys.initiallocation", initialLocation);
		startService(trackerServiceIntent);
		Intent intent = new Intent(this, OngoingRun.class);
		intent.putExtra("com.dravalia.keys.run", run);
		intent.putExtra("com.dravalia.keys.race", race);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_campaigns, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.statistics:
			startActivity(new Intent(this, Statistics.class));
			result = true;
			break;
		case R.id.profile:
			Intent i = new Intent(this, UserProfile.class);
			i.putExtra("com.dravalia.showback", false);
			startActivity(i);
			result = true;
			break;
		// Items not handled here are passed to the superclass, whose result is returned.
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Fetches races first and then ads; any ParseException cancels the task, so the retry panel
	 * appears instead of the pager.
	 */
	private class LoadCampaignAndAdsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loadingPanel.setVisibility(View.VISIBLE);
			pagerPanel.setVisibility(View.GONE);
			retryPanel.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				campaigns = ParseDao.fetchRaces();
				ads = ParseDao.fetchAds();
			} catch (ParseException e) {
				Log.e("LoadCampaignAndAdsTask#doInBackground", "error", e);
				// cancel makes onCancelled run instead of onPostExecute. If fetchRaces already
				// succeeded, campaigns keeps its new value while ads keeps its previous one.
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			loadingPanel.setVisibility(View.GONE);
			pagerPanel.setVisibility(View.GONE);
			retryPanel.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			loadingPanel.setVisibility(View.GONE);
			pagerPanel.setVisibility(View.VISIBLE);
			retryPanel.setVisibility(View.GONE);
			// Every successful load installs a new adapter, and the indicator is rebound to it.
			pager.setAdapter(new CampaignsAdapter(Campaigns.this, campaigns,
					findBottomAd()));
			mIndicator.setViewPager(pager);
		}

	}
}
