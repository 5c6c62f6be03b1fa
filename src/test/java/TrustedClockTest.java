/*
 * Checks TrustedClock entirely in memory. setServerTime anchors a server time to a phone clock
 * reading. Trust is lost when a later anchor shows the phone clock went back, and the next good
 * server time restores it. Day checks use the offset set in minutes. reset clears sync, trust,
 * year and offset. Each test starts and ends with reset, so no anchor carries over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Clock-jump detection, local-day boundaries and reset of TrustedClock (runs from memory, no RMS). */
public class TrustedClockTest {

    @Before
    public void setUp() {
        TrustedClock.reset();
    }

    @After
    public void tearDown() {
        TrustedClock.reset();
    }

    @Test
    public void phoneClockMovedBackMakesClockUntrustedButStillSynced() {
        long now = System.currentTimeMillis();
        // The server is 5 s ahead of the phone, and the trusted time may stray up to a minute from
        // now plus 5000 ms.
        TrustedClock.setServerTime(now + 5000L, now);
        assertTrue(TrustedClock.isTimeTrusted());
        long trusted = TrustedClock.getTrustedTimeMillis();
        assertTrue(Math.abs(trusted - (now + 5000L)) < 60000L);

        // Anchored an hour in the phone's future: the phone clock has since gone back.
        TrustedClock.setServerTime(now, now + 3600000L);
        assertFalse(TrustedClock.isTimeTrusted());
        // The anchor is kept, so the clock stays synced. Only trust is dropped, and a second read
        // is still untrusted.
        assertTrue(TrustedClock.isSynced());
        assertFalse("stays untrusted", TrustedClock.isTimeTrusted());

        // Anchoring at the real phone time shows no jump backwards, so trust returns.
        TrustedClock.setServerTime(now, System.currentTimeMillis());
        assertTrue("next server time restores trust", TrustedClock.isTimeTrusted());
    }

    @Test
    public void newDayUsesConfiguredTimezoneOffset() {
        // Trusted "now" is 2024-03-10 01:30 UTC = 02:30 local at UTC+1.
        long now = Instant.parse("2024-03-10T01:30:00Z").toEpochMilli();
        TrustedClock.setServerTime(now, System.currentTimeMillis());
        // An offset of 60 minutes puts local time one hour after UTC.
        TrustedClock.setTimezoneOffset(60);

        long justAfterLocalMidnight = Instant.parse("2024-03-09T23:30:00Z").toEpochMilli(); // 00:30 local, 10 Mar
        long beforeLocalMidnight = Instant.parse("2024-03-09T22:30:00Z").toEpochMilli();   // 23:30 local, 9 Mar
        // 23:30 UTC is 00:30 local, which is the same local day as the trusted now.
        assertFalse("same local day although an earlier UTC day", TrustedClock.isNewDaySince(justAfterLocalMidnight));
        assertTrue(TrustedClock.isNewDaySince(beforeLocalMidnight));
        // 0 is the epoch, always an earlier day.
        assertTrue(TrustedClock.isNewDaySince(0L));

        TrustedClock.setTimezoneOffset(0);
        // With the offset at 0, the same moment falls on the previous UTC day.
        assertTrue("in UTC 23:30 on 9 Mar is yesterday", TrustedClock.isNewDaySince(justAfterLocalMidnight));
    }

    @Test
    public void resetForgetsSyncAndYear() {
        long newYearsEve = Instant.parse("2024-12-31T23:30:00Z").toEpochMilli();
        TrustedClock.setServerTime(newYearsEve, System.currentTimeMillis());
        TrustedClock.setTimezoneOffset(60);
        // Half an hour before the UTC new year is already the next year at UTC+1.
        assertEquals("already 2025 at UTC+1", 2025, TrustedClock.getCurrentYear());

        TrustedClock.reset();
        assertFalse(TrustedClock.isSynced());
        assertFalse(TrustedClock.isTimeTrusted());
        assertEquals(0, TrustedClock.getCurrentYear());
        assertEquals(0, TrustedClock.getTimezoneOffset());
    }
}
