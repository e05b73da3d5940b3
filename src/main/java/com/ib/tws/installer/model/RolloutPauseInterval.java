package com.ib.tws.installer.model;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A pause in an automatic updates rollout, from a start date to an optional end date, both days
 * inclusive. A finished interval has an end date; an unfinished one has none yet and goes on until
 * an end is set.
 */
public final class RolloutPauseInterval {
    private final LocalDate startDate;
    private final LocalDate endDate;

    private RolloutPauseInterval(LocalDate startDate, LocalDate endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Reads rollout pause intervals separated by commas, each {@code START/END} (finished) or
     * {@code START/} (unfinished), dates as {@code yyyy-MM-dd}, e.g.
     * {@code 2026-12-24/2026-12-26, 2027-01-05/}. Spaces around an item are ignored.
     *
     * @param text a text to read; {@code null} or blank text gives an empty set.
     * @return rollout pause intervals in the order of the text.
     * @throws ParseException if an item is malformed; its offset is the item's offset in the text.
     */
    public static Set<RolloutPauseInterval> fromString(String text) throws ParseException {
        Set<RolloutPauseInterval> result = new LinkedHashSet<>();
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        int offset = 0;
        for (String item : text.split(",", -1)) {
            String value = item.trim();
            int slash = value.indexOf('/');
            try {
                if (slash < 0) {
                    throw new DateTimeParseException("No '/' found", value, 0);
                }
                String end = value.substring(slash + 1);
                result.add(new RolloutPauseInterval(LocalDate.parse(value.substring(0, slash)),
                        end.isEmpty() ? null : LocalDate.parse(end)));
            } catch (DateTimeParseException e) {
                throw new ParseException("Invalid rollout pause interval: '" + value + "'",
                        offset + item.indexOf(value));
            }
            offset += item.length() + 1;
        }
        return result;
    }

    /**
     * Checks if a date lies in this interval.
     *
     * @param date a date to check.
     * @return {@code true} if the date is not before the start date and, for a finished interval,
     *      not after the end date.
     */
    public boolean contains(LocalDate date) {
        return !date.isBefore(startDate) && (endDate == null || !date.isAfter(endDate));
    }

    /**
     * Checks if this interval has an end date.
     *
     * @return {@code true} for a finished interval.
     */
    public boolean isFinishedInterval() {
        return endDate != null;
    }

    /**
     * Returns the last day of this interval.
     *
     * @return the end date or {@code null} for an unfinished interval.
     */
    public LocalDate getEndDate() {
        return endDate;
    }

    /**
     * Returns the text form of this interval, {@code START/END} or {@code START/}.
     *
     * @return the text form.
     */
    @Override
    public String toString() {
        return startDate + "/" + (endDate == null ? "" : endDate);
    }
}
