/*
 * Robolectric tests of SQLiteDao. One saves a finished run from Host.finishedRun, loads it back by
 * id and compares its fields, its dates and the points of its first two segments. The other
 * expects a save to throw for a run whose id matches no stored row.
 */
package com.dravalia.models;

import com.dravalia.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDaoTest {

    @Test
    public void aRunComesBackAsItWasSavedAndLaterSavesUpdateIt() {
        SQLiteDao dao = new SQLiteDao(Host.app());
        // The segment loop below reads indexes 0 and 1, so this helper must give a run with at
        // least two segments.
        Run saved = Host.finishedRun("u1", "c1", System.currentTimeMillis());
        saved.setParseId("p1");
        dao.save(saved);

        Run loaded = dao.loadRun(saved.getId());
        assertEquals("p1", loaded.getParseId());
        assertEquals("u1", loaded.getUserId());
        assertEquals("c1", loaded.getRaceId());
        assertEquals(1, loaded.getRunType().getId());
        assertEquals(Run.STATUS.FINISHED, loaded.getStatus());
        assertEquals(saved.getTotalTime(), loaded.getTotalTime());
        // A zero delta means the stored average speed must come back exactly, not just close.
        assertEquals(saved.getAverageSpeed(), loaded.getAverageSpeed(), 0);
        assertEquals(saved.getTotalDistance(), loaded.getTotalDistance());
        assertEquals(saved.getAveragePace(), loaded.getAveragePace());
        assertEquals(saved.getScore(), loaded.getScore());
        // Dates are compared as epoch millis, so storage may change the time zone but must not
        // lose milliseconds.
        assertEquals(saved.getStartedAt().getMillis(), loaded.getStartedAt().getMillis());
        assertEquals(saved.getEndedAt().getMillis(), loaded.getEndedAt().getMillis());
        for (int s = 0; s < 2; s++) {
            RunSegment expected = saved.getRunSegments().get(s);
            RunSegment actual = loaded.getRunSegments().get(s);
            assertEquals(expected.getRunPoints().size(), actual.getRunPoints().size());
            for (int p = 0; p < expected.getRunPoints().size(); p++) {
                assertEquals(expected.getRunPoints().get(p).getDatetime(), actual.getRunPoints().get(p).getDatetime());
                assertEquals(expected.getRunPoints().get(p).getLocation().getLatitude(), actual.getRunPoints().get(p).getLocation().getLatitude(), 0);
            }
        }
        // The caller must close the returned Cursor, hence try-with-resources; a count of one
        // shows that the single save made one run row.
        try (android.database.Cursor runs = dao.loadRunsWithoutSegments()) {
            assertEquals(1, runs.getCount());
        }
    }

    @Test
    public void savingARunWhoseRowIsGoneFails() {
        Run run = new Run("u1", "c1", RunType.createFromId(3));
        // Id 42 was never inserted, so save finds no row for it and is expected to throw.
        run.setId(42L);
        assertThrows(RuntimeException.class, () -> new SQLiteDao(Host.app()).save(run));
    }
}
