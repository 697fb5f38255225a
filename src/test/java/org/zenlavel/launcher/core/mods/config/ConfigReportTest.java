/*
 * ConfigReport files schema Issues under JSON Pointers. at gives the issues exactly at a pointer,
 * below gives those at or under it, and newErrorBelow looks for issues missing from an earlier
 * report.
 */
package org.zenlavel.launcher.core.mods.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zenlavel.launcher.core.mods.config.ConfigReport.Issue;

public class ConfigReportTest {
    @Test
    public void findsErrorsAtAndBelowAPointer() {
        ConfigReport report = new ConfigReport();
        report.add("/a", new Issue("type", "not a number"));
        report.add("/a/b", new Issue("minimum", "too small"));
        report.add("/ab", new Issue("type", "not a string"));
        // /ab is not under /a, since below compares whole segments rather than string prefixes;
        // the empty pointer is the root and covers all three.
        assertEquals(1, report.at("/a").size());
        assertTrue(report.at("/zz").isEmpty());
        assertEquals(2, report.below("/a").size());
        assertEquals(3, report.below("").size());
        assertTrue(report.hasErrorBelow("/a/b"));
        assertFalse(report.hasErrorBelow("/c") || ConfigReport.empty().hasErrorBelow(""));
    }

    @Test
    public void newErrorBelowIgnoresIssuesAlreadyThere() {
        ConfigReport was = new ConfigReport();
        was.add("/a", new Issue("type", "old wording"));
        ConfigReport now = new ConfigReport();
        now.add("/a", new Issue("type", "new wording"));
        // An issue at the same pointer with the same keyword as before is not new, though its
        // wording changed; only the added minimum issue is reported, by its message.
        assertNull(now.newErrorBelow(was, "/a"));
        now.add("/a/b", new Issue("minimum", "too small"));
        assertEquals("too small", now.newErrorBelow(was, "/a"));
        assertNull(now.newErrorBelow(was, "/c"));
    }
}
