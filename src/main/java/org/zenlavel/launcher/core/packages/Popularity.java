/*
 * Popularity of catalogue packages: a heat score from stars and downloads (a star counts as ten
 * downloads) and a percentile in [0, 1] where 0 is the most popular: the share of packages with
 * a higher heat.
 */
package org.zenlavel.launcher.core.packages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Popularity {

    private static final double STAR_WEIGHT = 10;

    private Popularity() {
    }

    static final class Entry {
        final String id;
        final double stars;
        final double downloads;

        Entry(String id, double stars, double downloads) {
            this.id = id;
            this.stars = stars;
            this.downloads = downloads;
        }
    }

    static final class Stat {
        final double percentile;
        final long heat;

        Stat(double percentile, long heat) {
            this.percentile = percentile;
            this.heat = heat;
        }
    }

    /** One stat per id; the first entry of an id wins. */
    static Map<String, Stat> compute(List<Entry> entries) {
        Map<String, Long> heats = new HashMap<>();
        for (Entry entry : entries) {
            heats.putIfAbsent(entry.id, heat(entry.stars, entry.downloads));
        }
        Map<String, Stat> stats = new HashMap<>();
        for (Map.Entry<String, Long> entry : heats.entrySet()) {
            int hotter = 0;
            for (long other : heats.values()) if (other > entry.getValue()) hotter++;
            stats.put(entry.getKey(), new Stat((double) hotter / heats.size(), entry.getValue()));
        }
        return stats;
    }

    /** Gives details without a percentile or heat the ones their own figures yield in this list. */
    static void fillMissing(List<CatalogModels.Detail> details) {
        List<Entry> entries = new ArrayList<>();
        for (CatalogModels.Detail detail : details) {
            if (detail != null && detail.id != null) {
                entries.add(new Entry(PackageService.trim(detail.id), detail.stars, detail.downloads));
            }
        }
        Map<String, Stat> stats = compute(entries);
        for (CatalogModels.Detail detail : details) {
            Stat stat = detail == null || detail.id == null ? null : stats.get(PackageService.trim(detail.id));
            if (stat == null) continue;
            if (detail.catalogPercentile == null) detail.catalogPercentile = stat.percentile;
            if (detail.catalogHeat == null) detail.catalogHeat = stat.heat;
        }
    }

    private static long heat(double stars, double downloads) {
        return Math.max(0L, Math.round(Math.max(0, stars) * STAR_WEIGHT + Math.max(0, downloads)));
    }
}
