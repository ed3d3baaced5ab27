/*
 * Tests timestamp parsing on Event, both when read from JSON and when built directly, and the
 * DateUtils that stage configs build from their JSON options. Quotes in the JSON text are written
 * single and swapped to double before reading. Parsed values are checked by formatting them back
 * with DateUtils.zonedFormat, which keeps the parsed offset, as the +05:30 case shows.
 */
package com.ixsadex.apollo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.DateParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.SignalFormatterConfig;

import java.text.ParseException;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class DateUtilsTest {
    private final ObjectMapper mapper = ObjectMapperFactory.create();

    /**
     * Every single quote is swapped, so test JSON here cannot contain a literal apostrophe.
     */
    private <T> T read(String singleQuoted, Class<T> clazz) throws Exception {
        return mapper.readValue(singleQuoted.replace('\'', '"'), clazz);
    }

    /**
     * Passes only when parse throws ParseException; any other exception propagates and fails the
     * test.
     */
    private static void assertUnparseable(DateUtils dateUtils, String date) {
        try {
            dateUtils.parse(date);
            fail(date);
        } catch (ParseException expected) {
        }
    }

    @Test
    public void eventTimestamps() throws Throwable {
        Event iso = read("{'type':'click','timestamp':'2015-03-01T10:00:00.000+02:00'}", Event.class);
        // 10:00 at +02:00 is 08:00 UTC, and the epoch case below renders as 08:00Z. Both forms
        // name one instant, and the ISO string is kept as given.
        assertEquals(1425196800000L, iso.epoch);
        assertEquals("2015-03-01T10:00:00.000+02:00", iso.timestamp);

        // A string of digits is read as epoch milliseconds, and its timestamp is rendered in UTC
        // with a Z suffix.
        Event epoch = read("{'type':'click','timestamp':'1425196800000'}", Event.class);
        assertEquals(1425196800000L, epoch.epoch);
        assertEquals("2015-03-01T08:00:00.000Z", epoch.timestamp);

        Event spaced = read("{'type':'click','timestamp':'2015-03-01 10:00:00+01:00'}", Event.class);
        // A space in place of T and missing milliseconds are normalized to the full form, and the
        // offset is kept.
        assertEquals("2015-03-01T10:00:00.000+01:00", spaced.timestamp);

        // epoch wins over a bad timestamp
        assertEquals("2015-03-01T08:00:00.000Z", new Event(null, 1425196800000L, "garbage", "click", null).timestamp);
        try {
            new Event(null, "garbage", "click", null);
            fail();
        } catch (RESTError e) {
            assertEquals(Errors.JsonParse, e.errorType);
            assertEquals(400, e.getHttpStatus());
        }
        // events require a timezone
        try {
            new Event(null, "2015-03-01T10:00:00", "click", null);
            fail();
        } catch (RESTError expected) {
        }
        // With the flag true, the digits are taken as seconds and multiplied by 1000.
        assertEquals(1425196800L * 1000, DateUtils.toEpoch("1425196800", true));
        // A date-only string with the flag false yields Long.MIN_VALUE instead of throwing.
        assertEquals(Long.MIN_VALUE, DateUtils.toEpoch("2015-03-01", false));
    }

    @Test
    public void configsBuildTheirDateUtils() throws Exception {
        DateParsingConfig custom = read("{'type':'date-parsing','dateFormats':['dd.MM.yyyy HH:mm'],"
                + "'defaultTimezone':'Europe/Berlin'}", DateParsingConfig.class);
        // The pattern has no offset, so the Berlin default zone supplies +01:00.
        assertEquals("2015-03-01T10:00:00.000+01:00", DateUtils.zonedFormat(custom.getDateUtils().parse("01.03.2015 10:00")));
        // With only this pattern configured, a plain ISO date is refused.
        assertUnparseable(custom.getDateUtils(), "2015-03-01");

        DateParsingConfig zoned = read("{'type':'date-parsing','requireTimezone':true}", DateParsingConfig.class);
        assertEquals("2015-03-01T10:00:00.000+05:30", DateUtils.zonedFormat(zoned.getDateUtils().parse("2015-03-01T10:00:00+05:30")));
        // requireTimezone makes a value without an offset fail.
        assertUnparseable(zoned.getDateUtils(), "2015-03-01T10:00:00");

        DateParsingConfig defaults = read("{'type':'date-parsing'}", DateParsingConfig.class);
        // With no options set, a date-only value parses to midnight UTC.
        assertEquals("2015-03-01T00:00:00.000Z", DateUtils.zonedFormat(defaults.getDateUtils().parse("2015-03-01")));

        SolrIndexStageConfig solr = read("{'type':'solr-index','dateFormats':['dd.MM.yyyy']}", SolrIndexStageConfig.class);
        assertEquals("2015-03-01T00:00:00.000Z", DateUtils.zonedFormat(solr.getDateUtils().parse("01.03.2015")));
        // Unlike the date-parsing config above, the solr-index config still accepts ISO input
        // alongside its own pattern.
        assertEquals("2015-03-01T10:00:00.000Z", DateUtils.zonedFormat(solr.getDateUtils().parse("2015-03-01T10:00:00Z")));

        SignalFormatterConfig signals = read("{'type':'signal-formatter','timestampLocale':'fr'}", SignalFormatterConfig.class);
        // flatten is on even though the JSON never sets it.
        assertTrue(signals.isFlatten());
        // The fr locale lets day and month names written in French parse.
        assertEquals("2015-03-01T10:00:00.000+01:00",
                DateUtils.zonedFormat(signals.getDateUtils().parse("dim., 01 mars 2015 10:00:00 +0100")));
    }
}
