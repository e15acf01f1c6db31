/*
 * Robolectric tests of Statistics, which lists the signed-in user's saved runs and opens
 * RunSummary for a tapped row. Runs are created through Host.finishedRun with a campaign id and a
 * start time, and the list is awaited until its rows exist. A row click passes the run, loaded
 * with all its points, and its fetched race. A campaign that can't be fetched ends in an error
 * toast instead.
 */
package com.dravalia.activities;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravalia.Host;
import com.dravalia.R;
import com.dravalia.models.Race;
import com.dravalia.models.Run;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Reads a TextView in a list row; getChildAt indexes the row views the ListView currently
     * holds.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSavedRunsNewestFirstAndOpensOneWhole() {
        String userId = Host.signInWithTwitter().getObjectId();
        // The older run is created first, yet row 0 must be the December run and row 1 the
        // November one, with dates shown as day/month/year.
        Host.finishedRun(userId, "c1", new DateTime(2026, 11, 2, 9, 0).getMillis());
        Run newer = Host.finishedRun(userId, "c1", new DateTime(2026, 12, 14, 8, 30).getMillis());
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        ListView list = (ListView) statistics.findViewById(android.R.id.list);
        Host.await(() -> list.getChildCount() == 2);

        assertEquals("14/12/2026", text(list, 0, R.id.date));
        assertEquals("02/11/2026", text(list, 1, R.id.date));
        assertEquals("10.05 km", text(list, 1, R.id.total_distance));
        // The run type icon of row 0 is created from the ic_bike_dark_orange drawable.
        assertEquals(R.drawable.ic_bike_dark_orange, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.run_type)).getDrawable()).getCreatedFromResId());

        shadowOf(list).performItemClick(0);
        Intent summary = Host.nextStartedActivity(statistics);
        assertEquals(RunSummary.class.getName(), summary.getComponent().getClassName());
        Run opened = summary.getParcelableExtra("com.dravalia.keys.run");
        assertEquals(newer.getId(), opened.getId());
        // The opened run carries both segments with their three and two points, so the points are
        // loaded before RunSummary starts.
        assertEquals(2, opened.getRunSegments().size());
        assertEquals(3, opened.getRunSegments().get(0).getRunPoints().size());
        assertEquals(2, opened.getRunSegments().get(1).getRunPoints().size());
        assertEquals("Bosques de la Cordillera", ((Race) summary.getParcelableExtra("com.dravalia.keys.race")).getName());
    }

    @Test
    public void aCampaignThatCantBeFetchedShowsTheError() {
        // The run refers to campaign c3, whose fetch fails here, so tapping the row shows the
        // error_loading_activities toast.
        Host.finishedRun(Host.signInWithTwitter().getObjectId(), "c3", System.currentTimeMillis());
        Statistics statistics = Robolectric.buildActivity(Statistics.class).setup().get();
        ListView list = (ListView) statistics.findViewById(android.R.id.list);
        Host.await(() -> list.getChildCount() == 1);

        shadowOf(list).performItemClick(0);
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(statistics.getString(R.string.error_loading_activities), ShadowToast.getTextOfLatestToast());
    }
}
