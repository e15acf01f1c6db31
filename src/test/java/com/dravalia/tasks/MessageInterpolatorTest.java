/*
 * Tests how MessageInterpolator fills a template's :variables from a run and its race, and how
 * TweetTask.ellipsize cuts text to a length.
 */
package com.dravalia.tasks;

import com.dravalia.Host;
import com.dravalia.models.ParseDao;
import com.dravalia.models.Race;
import com.dravalia.models.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class MessageInterpolatorTest {

    @Test
    public void fillsEveryKnownVariableAndLeavesOthers() throws Exception {
        Race race = ParseDao.fetchRaces().get(0);
        Run run = Host.finishedRun("u1", race.getParseId(), System.currentTimeMillis());
        MessageInterpolator interpolator = new MessageInterpolator(Host.app(), run, race);

        // :br turns into a newline, the unrecognised :unknown stays as written, and the $ before
        // :contribution is literal text kept in front of the value.
        assertEquals("10.05 km, Bicicleta, Bicicletas Andes, $100, Fundación Cordillera Verde, Bosques de la Cordillera\n:unknown",
                interpolator.fromString(":distance, :type, :sponsor, $:contribution, :beneficiary, :campaign:br:unknown"));
    }

    @Test
    public void cutsStatusesLongerThanTheLimitWithAnEllipsis() {
        String exact = "x".repeat(140);
        // assertSame: text already at the limit comes back as the same instance, not a copy.
        assertSame(exact, TweetTask.ellipsize(exact, 140));
        assertNull(TweetTask.ellipsize(null, 140));
        // 150 characters over a limit of 140 keep the first 139 and add one ellipsis character,
        // 140 in all.
        String cut = TweetTask.ellipsize("y".repeat(150), 140);
        assertEquals(140, cut.length());
        assertEquals("y".repeat(139) + "\u2026", cut);
        assertThrows(IllegalArgumentException.class, () -> TweetTask.ellipsize("z", 0));
    }
}
