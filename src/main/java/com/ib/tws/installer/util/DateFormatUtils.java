package com.ib.tws.installer.util;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Date and time formatting and parsing used by the automatic update utilities.
 */
public final class DateFormatUtils {
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Prevents instantiation. */
    private DateFormatUtils() {}

    /**
     * Returns the formatter for dates and times written to the log.
     *
     * @return a formatter with the pattern {@code yyyy-MM-dd HH:mm:ss}.
     */
    public static DateTimeFormatter getDateTimeFormatter() {
        return DATE_TIME_FORMATTER;
    }

    /**
     * Formats a date and time with {@link #getDateTimeFormatter()}.
     *
     * @param dateTime a date and time to format.
     * @return formatted date and time.
     */
    public static String formatDateTime(LocalDateTime dateTime) {
        return dateTime.format(DATE_TIME_FORMATTER);
    }

    /**
     * Parses an ISO-8601 zoned date and time, e.g. {@code 2026-12-01T10:00:00-05:00}.
     *
     * @param value a text to parse.
     * @return parsed zoned date and time.
     * @throws DateTimeParseException if the text cannot be parsed.
     */
    public static ZonedDateTime parseZonedDateTime(String value) {
        return ZonedDateTime.parse(value);
    }
}
