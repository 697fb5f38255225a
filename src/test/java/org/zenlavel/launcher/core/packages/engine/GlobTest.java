package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobTest {
    @Test
    public void matchesPathsBySegment() {
        assertTrue(Glob.matches("**/*.so", "lib/arm64/libx.so"));
        assertTrue(Glob.matches("**/*.so", "libx.so"));
        assertFalse(Glob.matches("*.so", "lib/libx.so"));
        // A trailing slash marks a directory, so a file pattern like *.so does not match
        // "libx.so/".
        assertFalse(Glob.matches("*.so", "libx.so/"));
        assertTrue(Glob.matches("a?c/**", "abc/d/e"));
        assertFalse(Glob.matches("a*c", "abd"));
    }

    @Test
    public void directoryFilterMatchesEverythingBelowButNotAFile() {
        assertTrue(Glob.matches("mods/", "mods/x/y.dll"));
        assertTrue(Glob.matches("mods/", "mods/"));
        assertFalse(Glob.matches("mods/", "mods"));
        assertFalse(Glob.matches("mods/", "other/mods/x"));
    }

    @Test
    public void bracketSets() {
        assertTrue(Glob.matches("[a-c]x", "bx"));
        assertFalse(Glob.matches("[a-c]x", "dx"));
        assertTrue(Glob.matches("[!a]", "b"));
        assertFalse(Glob.matches("[!a]", "a"));
        assertTrue(Glob.matches("[[:digit:]]", "7"));
        // [:alpha:] does not match the accented "é".
        assertFalse(Glob.matches("[[:alpha:]]", "é"));
        // A ] right after the opening bracket and a - at the end are literal, and an unclosed
        // "[ab" is matched as plain text.
        assertTrue(Glob.matches("[]a]", "]"));
        assertTrue(Glob.matches("[a-]", "-"));
        // A collating symbol can start a range: [.x.]-z covers y.
        assertTrue(Glob.matches("[[.x.]-z]", "y"));
        assertTrue(Glob.matches("[ab", "[ab"));
    }

    @Test
    public void checkNamesWhatIsWrong() {
        assertNull(Glob.check("mods/**/[!^a]*.json"));
        assertNull(Glob.check("a/"));
        assertNull(Glob.check("[ab"));
        assertEquals("it is empty", Glob.check(""));
        assertEquals("it starts with '/'", Glob.check("/a"));
        assertEquals("it contains '//'", Glob.check("a//b"));
        assertEquals("it contains '\\'", Glob.check("a\\b"));
        assertEquals("it has an invalid bracket expression in '[z-a]'", Glob.check("x/[z-a]"));
        // Only ! negates, so ^ as the first character is rejected, yet "[!^a]" passes check
        // because there ^ is just a member. Unknown classes and multi-character collating symbols
        // are invalid.
        assertFalse(Glob.isValid("[^a]"));
        assertFalse(Glob.isValid("[[:word:]]"));
        assertFalse(Glob.isValid("[[.ab.]]"));
        assertTrue(Glob.hasMeta("a/[b]") && Glob.hasMeta("?") && !Glob.hasMeta("a/b.txt"));
    }
}
