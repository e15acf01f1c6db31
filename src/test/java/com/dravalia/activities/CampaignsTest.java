/*
 * Robolectric tests of the campaigns screen, each signed in with Twitter on a device that lists
 * Play Services. The tests cover the pager's pages and ad, the retry panel after failed fetches,
 * and the start dialog. That dialog waits for a precise enough location, then starts the tracking
 * service and the ongoing-run screen. Because the screen fetches in the background, each check
 * first waits with Host.await, which idles the main looper until the expected view state appears.
 */
package com.dravalia.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravalia.Host;
import com.dravalia.R;
import com.dravalia.adapters.CampaignsAdapter;
import com.dravalia.models.Race;
import com.dravalia.models.Run;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {
    private ParseUser user;

    /**
     * Runs before each test, so every test starts signed in, and user gives the ID the started run
     * must carry.
     */
    @Before
    public void signInOnADeviceWithPlayServices() {
        Host.installPlayServices();
        user = Host.signInWithTwitter();
    }

    private static Campaigns openCampaigns() {
        Campaigns campaigns = Robolectric.buildActivity(Campaigns.class).setup().get();
        // setup returns before the fetch ends, so this waits until the pager panel shows.
        Host.await(() -> campaigns.findViewById(R.id.pager_panel).getVisibility() == View.VISIBLE);
        return campaigns;
    }

    private static View page(Campaigns campaigns, int position) {
        ViewPager pager = (ViewPager) campaigns.findViewById(R.id.pager);
        // Selecting the page lets the pager build it; the wait ends once that page's fragment has
        // a view.
        pager.setCurrentItem(position);
        CampaignsAdapter adapter = (CampaignsAdapter) pager.getAdapter();
        Host.await(() -> adapter.getItem(position).getView() != null);
        return adapter.getItem(position).getView();
    }

    /** The bottom ad is loaded and laid out at a height above zero. */
    private static void assertTheAdShows(View dashboard) {
        ImageView ad = dashboard.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        Host.await(() -> ad.getDrawable() != null);
        // After the image arrives, 100 ms of looper time lets layout run, so the height reflects
        // the loaded drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ad.getHeight() > 0);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDashboardAndTheVisibleCampaignsAvailableFirst() {
        Campaigns campaigns = openCampaigns();
        ViewPager pager = (ViewPager) campaigns.findViewById(R.id.pager);
        assertEquals(View.GONE, campaigns.findViewById(R.id.loading_panel).getVisibility());
        // The dashboard plus two campaigns: one available, one not.
        assertEquals(3, pager.getAdapter().getCount());

        View dashboard = page(campaigns, 0);
        assertEquals("Causas", pager.getAdapter().getPageTitle(0));
        assertTheAdShows(dashboard);
        dashboard.findViewById(R.id.ad).performClick();
        // Clicking the ad starts an activity whose data is the ad's link.
        assertEquals("https://bicicletasandes.example.cl/ofertas", shadowOf(campaigns).getNextStartedActivity().getDataString());

        View available = page(campaigns, 1);
        assertEquals("Bosques de la Cordillera", pager.getAdapter().getPageTitle(1));
        assertEquals("Meta 2 de 3", text(available, R.id.race_label));
        assertEquals("Plantar 1.500 árboles nativos", text(available, R.id.race_title));
        // The current goal stands at 25%; the bar below reads 25 as well.
        assertEquals("25%", text(available, R.id.current_goal_percent));
        assertEquals("Equivale a $500", text(available, R.id.current_goal_money));
        assertEquals(25, ((ProgressBar) available.findViewById(R.id.current_goal_progressbar)).getProgress());
        assertTrue(available.findViewById(R.id.action_bike).isEnabled());

        View unavailable = page(campaigns, 2);
        assertEquals("Un techo para Los Aromos", pager.getAdapter().getPageTitle(2));
        assertEquals(campaigns.getString(R.string.race_not_available), text(unavailable, R.id.race_title));
        assertFalse(unavailable.findViewById(R.id.action_bike).isEnabled());
        assertFalse(unavailable.findViewById(R.id.action_run).isEnabled());
        assertFalse(unavailable.findViewById(R.id.action_walk).isEnabled());
        // The ad must show again after paging back to the dashboard.
        assertTheAdShows(page(campaigns, 0));

        shadowOf(campaigns).clickMenuItem(R.id.profile);
        Intent profile = shadowOf(campaigns).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        // The default is true, so the check fails if the extra is missing; the screen must set
        // showback to false itself.
        assertFalse(profile.getBooleanExtra("com.dravalia.showback", true));
    }

    @Test
    public void aFailedFetchOffersRetry() throws Exception {
        // With this property set, the fetch is expected to fail. The finally clears it even if the
        // wait fails, so the later steps and other tests run without it.
        System.setProperty("parse.stub.offline", "true");
        ActivityController<Campaigns> controller;
        try {
            controller = Robolectric.buildActivity(Campaigns.class).setup();
            Host.await(() -> controller.get().findViewById(R.id.retry_panel).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, controller.get().findViewById(R.id.pager_panel).getVisibility());
        } finally {
            System.clearProperty("parse.stub.offline");
        }
        // A campaign whose current goal is none of its goals fails the fetch too, and so does the
        // fetch of the screen that a rotation recreates.
        ParseObject campaign = ParseQuery.getQuery("Campaign").get("c1");
        // Kept so the campaign can be restored before the last retry.
        ParseObject currentGoal = campaign.getParseObject("currentGoal");
        campaign.put("currentGoal", ParseObject.createWithoutData("Goal", "g9"));
        campaign.save();
        controller.get().findViewById(R.id.retry_button).performClick();
        Host.await(() -> controller.get().findViewById(R.id.retry_panel).getVisibility() == View.VISIBLE);
        // Recreates the screen as a rotation would; the new instance fetches again and must fail
        // the same way.
        controller.recreate();
        Campaigns campaigns = controller.get();
        Host.await(() -> campaigns.findViewById(R.id.retry_panel).getVisibility() == View.VISIBLE);
        // With the goal restored, a retry on the recreated screen must succeed and show all three
        // pages.
        campaign.put("currentGoal", currentGoal);
        campaign.save();
        campaigns.findViewById(R.id.retry_button).performClick();
        Host.await(() -> campaigns.findViewById(R.id.pager_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, campaigns.findViewById(R.id.retry_panel).getVisibility());
        assertEquals(3, ((ViewPager) campaigns.findViewById(R.id.pager)).getAdapter().getCount());
    }

    private static Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.4263);
        fix.setLongitude(-70.6200);
        fix.setAccuracy(accuracy);
        // Both the wall clock and elapsed realtime are stamped with the present, so the fix
        // carries current times on both clocks.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void aPreciseFixLetsTheActivityStart() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Campaigns campaigns = openCampaigns();
        page(campaigns, 1).findViewById(R.id.action_bike).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button start = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Start stays disabled while no fix has arrived.
        assertFalse(start.isEnabled());
        LocationManager locationManager = (LocationManager) campaigns.getSystemService(LocationManager.class);
        // The condition holds at once, so this idles the main looper one time and lets pending
        // work run.
        Host.await(() -> true);

        shadowOf(locationManager).simulateLocation(fix(55.7f));
        Host.await(() -> true);
        // An accuracy of 55.7 m shows as 55 m, with the decimals dropped, and Start stays disabled
        // at that accuracy.
        assertEquals("Precisión actual: 55 m", shadowOf(dialog).getMessage().toString());
        assertFalse(start.isEnabled());
        // Advances the looper clock 5 s, so the second fix comes later than the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(locationManager).simulateLocation(fix(32.4f));
        // At 32.4 m Start turns enabled; the wait polls because the update may take several looper
        // passes.
        Host.await(start::isEnabled);
        assertEquals(campaigns.getString(R.string.start), start.getText().toString());
        start.performClick();
        Host.await(() -> true);

        // The service must get a run of type 1 for campaign c1 and the signed-in user, the race,
        // and the fix that enabled Start, recognised by its 32.4 m accuracy within 0.01.
        Intent service = shadowOf(campaigns).getNextStartedService();
        Run run = service.getParcelableExtra("com.dravalia.keys.run");
        assertEquals(1, run.getRunType().getId());
        assertEquals("c1", run.getRaceId());
        assertEquals(user.getObjectId(), run.getUserId());
        assertEquals("c1", ((Race) service.getParcelableExtra("com.dravalia.keys.race")).getParseId());
        assertEquals(32.4f, ((Location) service.getParcelableExtra("com.dravalia.keys.initiallocation")).getAccuracy(), 0.01);
        // The ongoing-run screen is started with the same race and run type.
        Intent ongoing = shadowOf(campaigns).getNextStartedActivity();
        assertEquals(OngoingRun.class.getName(), ongoing.getComponent().getClassName());
        assertEquals("c1", ((Race) ongoing.getParcelableExtra("com.dravalia.keys.race")).getParseId());
        assertEquals(1, ((Run) ongoing.getParcelableExtra("com.dravalia.keys.run")).getRunType().getId());
    }
}
