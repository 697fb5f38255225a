/*
 * Checks SemVer parsing, precedence ordering and the range grammar, plus how ToothCompat turns
 * npm-style ranges into that grammar. Valid inputs return objects and invalid ones return null,
 * with no exception thrown.
 */
package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SemVerTest {

    @Test
    public void versionsParseStrictlyAndOrderByPrecedence() {
        // Rejects null, a missing patch number, a prefix, leading zeros in numbers or numeric
        // prerelease identifiers, an empty prerelease or build part, and surrounding whitespace.
        for (String bad : new String[]{null, "1.2", "v1.2.3", "01.2.3", "1.2.3-01", "1.2.3-", "1.2.3+", " 1.2.3"}) {
            assertNull(bad, SemVer.parse(bad));
        }
        List<SemVer> sorted = new ArrayList<>();
        for (String v : new String[]{"1.0.0", "1.0.0-rc.1", "1.0.0-beta.11", "1.0.0-beta.2", "1.0.0-beta", "1.0.0-alpha.beta",
                "1.0.0-alpha.1", "1.0.0-alpha", "0.9.10", "0.9.9"}) {
            sorted.add(SemVer.parse(v));
        }
        // Shuffling first makes the final order depend only on compareTo. Sorting in reverse puts
        // the highest version first.
        Collections.shuffle(sorted);
        sorted.sort(Collections.reverseOrder());
        // The expected order shows that a release ranks above its prereleases, that numeric
        // identifiers compare as numbers (beta.11 > beta.2), and that alphanumeric identifiers
        // rank above numeric ones (alpha.beta > alpha.1).
        assertEquals("[1.0.0, 1.0.0-rc.1, 1.0.0-beta.11, 1.0.0-beta.2, 1.0.0-beta, 1.0.0-alpha.beta, 1.0.0-alpha.1, "
                + "1.0.0-alpha, 0.9.10, 0.9.9]", sorted.toString());
        // Build metadata is ignored when comparing but kept by toString.
        assertEquals(0, SemVer.parse("1.0.0+a").compareTo(SemVer.parse("1.0.0+b")));
        assertEquals("1.0.0+build.5", SemVer.parse("1.0.0+build.5").toString());
    }

    /** Each row: range, versions it matches, versions it does not. */
    @Test
    public void rangesFollowTheirGrammar() {
        String[][] rows = {
                {"*", "0.0.1 1.0.0-beta 99.0.0", ""},
                {"1.*", "1.0.0 1.9.9 1.2.0-beta", "0.9.9 2.0.0 2.0.0-alpha"},
                {"1.2.*", "1.2.0 1.2.9", "1.3.0 1.1.9"},
                {"^1.2.3", "1.2.3 1.9.0", "1.2.2 2.0.0 2.0.0-alpha"},
                {"^0.2.3", "0.2.3 0.2.9", "0.3.0"},
                {"^0.0.3", "0.0.3", "0.0.4"},
                {"~1.2.3", "1.2.3 1.2.9", "1.3.0"},
                {">=1.0.0 <2.0.0", "1.0.0 1.5.0", "2.0.0 0.9.0"},
                {">1.0.0 <=1.1.0 || =3.0.0", "1.0.1 1.1.0 3.0.0", "1.0.0 1.1.1 3.0.1"},
                {"1.2.3", "1.2.3 1.2.3+meta", "1.2.4"},
        };
        for (String[] row : rows) {
            SemVer.Range range = SemVer.Range.parse(row[0]);
            for (String v : row[1].split(" ")) assertTrue(row[0] + " " + v, range.matches(v));
            // Splitting "" yields a single empty string, which isEmpty skips, so the "*" row has
            // no non-matching versions.
            for (String v : row[2].split(" ")) assertTrue(row[0] + " !" + v, v.isEmpty() || !range.matches(v));
        }
        assertTrue(!SemVer.Range.parse("*").matches("1.2"));
        // Empty text, partial versions, x wildcards, a space after an operator, a dangling "||",
        // stacked or operator-prefixed wildcards, and "^1" are all refused.
        for (String bad : new String[]{"", "1.2", "1.x", ">= 1.0.0", "1.0.0 ||", "1.*.*", ">=1.*", "^1", "=*"}) {
            assertNull(bad, SemVer.Range.parse(bad));
        }
    }

    @Test
    public void npmRangesFromToothJsonBecomeRanges() {
        assertEquals("1.*", ToothCompat.npmRange("1.x"));
        assertEquals("^1.0.0", ToothCompat.npmRange("^1.x"));
        // Partial versions are padded with .0, x wildcards become "*" forms, and an empty
        // alternative becomes "*".
        assertEquals(">=1.2.0 <2.0.0 || *", ToothCompat.npmRange(">=1.2 <2 || "));
    }
}
