/*
 * Checks how RolloutPauseInterval reads its comma-separated text, which dates its contains method
 * accepts for finished and unfinished intervals, its two toString forms, and the error offset
 * reported for a malformed item.
 */
package com.ib.tws.installer.model;

import org.junit.jupiter.api.Test;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RolloutPauseIntervalTest {
    @Test
    void readsFinishedAndUnfinishedIntervals() throws ParseException {
        // The spaces around each item are trimmed, and the set keeps the order of the text, so the
        // iterator gives the finished interval first.
        Iterator<RolloutPauseInterval> it =
                RolloutPauseInterval.fromString(" 2026-12-24/2026-12-26 , 2027-01-05/").iterator();
        RolloutPauseInterval finished = it.next();
        assertEquals("2026-12-24/2026-12-26", finished.toString());
        assertTrue(finished.isFinishedInterval());
        // The start day and the end day both lie inside a finished interval.
        assertTrue(finished.contains(LocalDate.of(2026, 12, 24)));
        assertTrue(finished.contains(LocalDate.of(2026, 12, 26)));
        assertFalse(finished.contains(LocalDate.of(2026, 12, 27)));
        assertFalse(finished.contains(LocalDate.of(2026, 12, 23)));
        RolloutPauseInterval unfinished = it.next();
        assertEquals("2027-01-05/", unfinished.toString());
        assertFalse(unfinished.isFinishedInterval());
        // An unfinished interval has no end, so any date from its start onward is inside.
        assertTrue(unfinished.contains(LocalDate.of(2099, 1, 1)));
        assertFalse(unfinished.contains(LocalDate.of(2027, 1, 4)));
        assertFalse(it.hasNext());
    }

    @Test
    void blankTextGivesNoIntervals() throws ParseException {
        assertTrue(RolloutPauseInterval.fromString(null).isEmpty());
        assertTrue(RolloutPauseInterval.fromString("  ").isEmpty());
    }

    @Test
    void malformedItemGivesItsOffset() {
        // The first item is 21 characters, so with its comma the second item starts at offset 22,
        // and its trimmed value starts 2 spaces later, at 24, where month 13 fails to parse.
        assertEquals(24, assertThrows(ParseException.class,
                () -> RolloutPauseInterval.fromString("2026-12-24/2026-12-26,  2027-13-05/")).getErrorOffset());
        // Without a slash the item fails before any date is parsed, and the sole item starts at
        // offset 0.
        assertEquals(0, assertThrows(ParseException.class,
                () -> RolloutPauseInterval.fromString("2026-12-24")).getErrorOffset());
    }
}
