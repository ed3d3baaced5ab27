package com.ixsadex.apollo.common.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses date strings against a list of Joda-Time patterns, tried in order. Patterns that carry
 * an offset keep the offset parsed; the others are read in the default timezone (UTC unless given).
 */
public class DateUtils {

    public static final List<String> COMMON_FORMATS = Collections.unmodifiableList(Arrays.asList(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
            "yyyy-MM-dd'T'HH:mm:ssZZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSSZZ",
            "yyyy-MM-dd HH:mm:ssZZ",
            "yyyy-MM-dd HH:mm:ss",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd"));

    private static final DateTimeFormatter ZONED_FORMAT = ISODateTimeFormat.dateTime();

    private final List<DateTimeFormatter> formatters = new ArrayList<>();

    public DateUtils(boolean requireTimezone) {
        this(requireTimezone, COMMON_FORMATS, null, null);
    }

    public DateUtils(List<String> formats) {
        this(false, formats, null, null);
    }

    public DateUtils(boolean requireTimezone, String locale, String timezone) {
        this(requireTimezone, COMMON_FORMATS, locale, timezone);
    }

    /**
     * @param requireTimezone accept only the formats that carry a timezone
     * @param formats the patterns to try, or null or empty for {@link #COMMON_FORMATS}
     * @param locale an IETF BCP 47 language tag, or null for the platform default
     * @param timezone the timezone ID for dates that carry none, or null for UTC
     */
    public DateUtils(boolean requireTimezone, List<String> formats, String locale, String timezone) {
        if (formats == null || formats.isEmpty()) {
            formats = COMMON_FORMATS;
        }
        Locale loc = locale != null ? Locale.forLanguageTag(locale) : Locale.getDefault();
        DateTimeZone zone = timezone != null ? DateTimeZone.forID(timezone) : DateTimeZone.UTC;
        for (String format : formats) {
            boolean zoned = hasTimezone(format);
            if (requireTimezone && !zoned) {
                continue;
            }
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withLocale(loc);
            formatters.add(zoned ? formatter.withOffsetParsed() : formatter.withZone(zone));
        }
    }

    /**
     * Parses the date with the first format that reads all of it.
     * @throws ParseException if no format does
     */
    public DateTime parse(String date) throws ParseException {
        if (date != null) {
            for (DateTimeFormatter formatter : formatters) {
                try {
                    return formatter.parseDateTime(date);
                } catch (IllegalArgumentException e) {
                    // try the next format
                }
            }
        }
        throw new ParseException("Unparseable date: \"" + date + "\"", 0);
    }

    /**
     * ISO 8601 with milliseconds and the offset of the date's own zone, e.g. 2015-03-01T10:00:00.000Z.
     */
    public static String zonedFormat(DateTime dateTime) {
        return ZONED_FORMAT.print(dateTime);
    }

    /**
     * Reads a timestamp that is a whole number as an epoch.
     * @param seconds true when the number counts seconds, false when it counts milliseconds
     * @return the epoch in milliseconds, or Long.MIN_VALUE if the timestamp is not a whole number
     */
    public static long toEpoch(String timestamp, boolean seconds) {
        if (timestamp == null) {
            return Long.MIN_VALUE;
        }
        long epoch;
        try {
            epoch = Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
        return seconds ? epoch * 1000L : epoch;
    }

    // A pattern carries a timezone when it has an unquoted Z or z
    private static boolean hasTimezone(String format) {
        boolean quoted = false;
        for (char c : format.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == 'Z' || c == 'z')) {
                return true;
            }
        }
        return false;
    }
}
