/*
 * Turns catalog numbers and timestamps into display text: short counts with K/M/B/T or Chinese
 * unit suffixes, grouped full counts, medium dates and "time ago" phrases. `ago` turns the gap
 * between two instants into the largest whole unit, and `relative` maps that unit and count to
 * string and plural resources. Dates and full counts follow the first locale in the resource
 * configuration. Which count style is used, and whether traditional glyphs are swapped in, follows
 * the separate `pkg_content_locale` string instead.
 */
package org.zenlavel.launcher.util;

import android.content.Context;
import android.content.res.Resources;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.zenlavel.launcher.R;

/**
 * Formatting helpers for catalog counts, dates and relative times.
 *
 * <p>Chinese output uses 万 / 亿 (and 万亿 for the largest unit); for a zh-TW
 * content locale these become 萬 / 億.
 */
public final class CatalogFormat {

    public enum Unit { NOW, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR }

    /**
     * Result of `ago`: a whole count of one unit, with any remainder dropped; `NOW` always carries
     * 0.
     */
    public static final class Ago {
        public final Unit unit;
        public final long value;

        public Ago(Unit unit, long value) {
            this.unit = unit;
            this.value = value;
        }

        @Override
        public String toString() {
            // Debug form such as "3 HOUR".
            return value + " " + unit;
        }
    }

    /**
     * Lengths in milliseconds; `ago` derives weeks, 30-day months and 365-day years from `DAY`.
     */
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    /**
     * Each table is in ascending order, and each entry lines up with the suffix at the same index.
     * Every divisor is a power of ten, so the exact `BigDecimal.divide` in `compact` always
     * terminates.
     */
    private static final long[] EN_UNITS = {1_000L, 1_000_000L, 1_000_000_000L, 1_000_000_000_000L};
    private static final String[] EN_SUFFIXES = {"K", "M", "B", "T"};
    private static final long[] ZH_UNITS = {10_000L, 100_000_000L, 1_000_000_000_000L};
    private static final String[] ZH_SUFFIXES = {"\u4e07", "\u4ebf", "\u4e07\u4ebf"};

    private CatalogFormat() {
    }

    public static Ago ago(long now, long then) {
        // A `then` later than `now` is clamped to a zero gap and reads as `NOW`. The checks run
        // from the largest unit down, so the first one that fits wins: 90 minutes gives HOUR 1,
        // and 45 days gives MONTH 1.
        long diff = Math.max(0L, now - then);
        if (diff >= 365 * DAY) {
            return new Ago(Unit.YEAR, diff / (365 * DAY));
        }
        if (diff >= 30 * DAY) {
            return new Ago(Unit.MONTH, diff / (30 * DAY));
        }
        if (diff >= 7 * DAY) {
            return new Ago(Unit.WEEK, diff / (7 * DAY));
        }
        if (diff >= DAY) {
            return new Ago(Unit.DAY, diff / DAY);
        }
        if (diff >= HOUR) {
            return new Ago(Unit.HOUR, diff / HOUR);
        }
        if (diff >= MINUTE) {
            return new Ago(Unit.MINUTE, diff / MINUTE);
        }
        return new Ago(Unit.NOW, 0L);
    }

    public static String compact(long n, boolean chinese) {
        if (n < 0) {
            // Negative counts are formatted by their magnitude with a leading minus.
            return "-" + compact(-n, chinese);
        }
        long[] units = chinese ? ZH_UNITS : EN_UNITS;
        String[] suffixes = chinese ? ZH_SUFFIXES : EN_SUFFIXES;

        // Picks the largest unit that `n` reaches, since the loop keeps overwriting `idx`. Below
        // the first unit (1000, or 10000 in Chinese) the plain number is returned.
        int idx = -1;
        for (int i = 0; i < units.length; i++) {
            if (n >= units[i]) {
                idx = i;
            }
        }
        if (idx < 0) {
            return Long.toString(n);
        }

        // Keeps one decimal, rounded half-up. For example, 1_234_567 in English reaches 1_000_000,
        // giving 1.234567, then 1.2, then "1.2M".
        BigDecimal scaled = BigDecimal.valueOf(n)
                .divide(BigDecimal.valueOf(units[idx]))
                .setScale(1, RoundingMode.HALF_UP);
        // Rounding up may reach the next unit (e.g. 999.96K -> 1M).
        if (idx + 1 < units.length
                && scaled.compareTo(BigDecimal.valueOf(units[idx + 1] / units[idx])) >= 0) {
            // For 999_960, scaling by 1000 rounds to 1000.0, which equals the 1000 ratio to the
            // next unit. The value is re-scaled by 1_000_000 to 1.0 and shown as "1M" rather than
            // "1000K".
            idx++;
            scaled = BigDecimal.valueOf(n)
                    .divide(BigDecimal.valueOf(units[idx]))
                    .setScale(1, RoundingMode.HALF_UP);
        }

        // `stripTrailingZeros` turns 1.0 into 1, and `toPlainString` prints the stripped 1E+1 as
        // "10". So 10_000 in English becomes "10K", not "10.0K" or "1E+1K".
        BigDecimal out = scaled.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : scaled.stripTrailingZeros();
        return out.toPlainString() + suffixes[idx];
    }

    public static String date(Context context, long millis) {
        // A non-positive timestamp is treated as unset and shows as empty text.
        if (millis <= 0) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale(context)).format(new Date(millis));
    }

    public static String full(Context context, long n) {
        // Full count with the UI locale's digit grouping; it does not use the content locale.
        return NumberFormat.getIntegerInstance(locale(context)).format(n);
    }

    public static boolean isChinese(Context context) {
        String tag = context.getString(R.string.pkg_content_locale);
        // Only the language subtag is compared, so any "zh" tag counts as Chinese whatever its
        // region or script.
        return Locale.forLanguageTag(tag).getLanguage().equals("zh");
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static String relative(Context context, long millis) {
        if (millis <= 0) {
            return "";
        }
        Ago ago = ago(System.currentTimeMillis(), millis);
        Resources res = context.getResources();
        // Plural lookups take an int, so very large counts are capped at `Integer.MAX_VALUE`
        // instead of wrapping.
        int n = (int) Math.min(Integer.MAX_VALUE, ago.value);
        switch (ago.unit) {
            case NOW:
                return res.getString(R.string.time_ago_now);
            case MINUTE:
                return res.getQuantityString(R.plurals.time_ago_minutes, n, n);
            case HOUR:
                return res.getQuantityString(R.plurals.time_ago_hours, n, n);
            case DAY:
                // One and two days get their own phrases; plural forms start at three days.
                if (n == 1) {
                    return res.getString(R.string.time_ago_yesterday);
                }
                if (n == 2) {
                    return res.getString(R.string.time_ago_two_days);
                }
                return res.getQuantityString(R.plurals.time_ago_days, n, n);
            case WEEK:
                // A count of 1 uses the "last …" phrase for weeks, months and years; larger counts
                // use the plural resource.
                return n == 1 ? res.getString(R.string.time_ago_last_week)
                        : res.getQuantityString(R.plurals.time_ago_weeks, n, n);
            case MONTH:
                return n == 1 ? res.getString(R.string.time_ago_last_month)
                        : res.getQuantityString(R.plurals.time_ago_months, n, n);
            case YEAR:
                return n == 1 ? res.getString(R.string.time_ago_last_year)
                        : res.getQuantityString(R.plurals.time_ago_years, n, n);
            default:
                // Every `Unit` has its own case. A switch statement still needs this branch so the
                // method cannot end without a return.
                return res.getString(R.string.time_ago_now);
        }
    }

    /**
     * Compact count in the style of the content locale.
     */
    public static String compact(Context context, long n) {
        // Counts use the Chinese unit table whenever the content locale's language is "zh",
        // including zh-TW.
        String compact = compact(n, isChinese(context));
        // Swap to the traditional glyphs (萬 / 億) for a zh-TW content locale.
        if (isChinese(context)
                && Locale.forLanguageTag(context.getString(R.string.pkg_content_locale))
                        .getCountry().equals("TW")) {
            // Only the two single characters are replaced, and `replace` replaces every
            // occurrence. This means the largest suffix, built from both characters, is converted
            // too.
            compact = compact.replace('\u4e07', '\u842c').replace('\u4ebf', '\u5104');
        }
        return compact;
    }
}
