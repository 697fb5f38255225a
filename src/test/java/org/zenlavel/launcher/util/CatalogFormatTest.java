/*
 * Robolectric tests of CatalogFormat in US English. They cover the context-based count, date and
 * time-ago text, and the lower-level compact and ago helpers that take an explicit unit flag and
 * times.
 */
package org.zenlavel.launcher.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CatalogFormatTest {

    /**
     * Millisecond units for building ages back from now.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void catalogueShowsCountsDatesAndTimeAgo() {
        // Read once so every age is taken against one instant; the extra minute or hour added to
        // each age keeps it clear of a unit boundary while the calls run.
        long now = System.currentTimeMillis();
        assertEquals("1.2M", CatalogFormat.compact(context, 1_234_567L));
        assertEquals("1,234,567", CatalogFormat.full(context, 1_234_567L));
        assertEquals("Jan 2, 2024", CatalogFormat.date(context, new GregorianCalendar(2024, 0, 2, 12, 0).getTimeInMillis()));
        assertEquals("3 hours ago", CatalogFormat.relative(context, now - 3 * HOUR - 60_000L));
        assertEquals("yesterday", CatalogFormat.relative(context, now - DAY - HOUR));
        assertEquals("5 days ago", CatalogFormat.relative(context, now - 5 * DAY - HOUR));
        assertEquals("last month", CatalogFormat.relative(context, now - 45 * DAY));
        // A timestamp of 0 gives empty text rather than an age.
        assertEquals("", CatalogFormat.relative(context, 0L));
    }

    @Test
    public void countsRoundIntoTheNextUnitAndChineseUnits() {
        assertEquals("999", CatalogFormat.compact(999L, false));
        assertEquals("10K", CatalogFormat.compact(10_000L, false));
        // 999,960 would round to 1000.0K at one decimal, so it carries into the next unit as 1M.
        assertEquals("1M", CatalogFormat.compact(999_960L, false));
        assertEquals("-1.5K", CatalogFormat.compact(-1_500L, false));
        // The true flag selects the other unit set; the second case rounds past its largest unit
        // and carries in the same way as 1M above.
        assertEquals("1.2\u4ebf", CatalogFormat.compact(123_456_789L, true));
        assertEquals("1\u4e07\u4ebf", CatalogFormat.compact(999_996_000_000L, true));
    }

    @Test
    public void agoPicksTheLargestWholeUnit() {
        // The result prints as count then unit, floored to the largest whole unit: 90 minutes is 1
        // HOUR, 20 days 2 WEEK, 400 days 1 YEAR, and times under a minute apart give 0 NOW.
        assertEquals("1 HOUR", CatalogFormat.ago(90 * 60_000L, 0L).toString());
        assertEquals("2 WEEK", CatalogFormat.ago(20 * DAY, 0L).toString());
        assertEquals("1 YEAR", CatalogFormat.ago(400 * DAY, 0L).toString());
        assertEquals("0 NOW", CatalogFormat.ago(0L, 59_000L).toString());
    }
}
