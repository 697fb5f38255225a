/*
 * Plain JUnit tests of LeviBackupFormat. Writer maps files under the profile and shared roots to
 * archive entry names and writes a manifest that Manifest.parse reads back. Three splitters take
 * entry names apart into a folder and the path within it. Package lists go to JSON and back.
 * Broken JSON and foreign entries are checked to be refused, skipped or answered with null.
 */
package org.zenlavel.launcher.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LeviBackupFormatTest {

    /**
     * Game-data prefix shared by the world and pack paths below.
     */
    private static final String GAME = "internal/games/com.mojang/";

    @Test
    public void entriesArePlacedAndTheManifestReadsThemBack() {
        // The resolver gives ABC-1 for packs ending in /P and ../up for any other; the Q resource
        // pack below keeps its folder name, so that ../up id is not used.
        LeviBackupFormat.Writer writer = new LeviBackupFormat.Writer("arm64-v8a",
                (root, pack) -> pack.endsWith("/P") ? "ABC-1" : "../up");
        // Registers Foo so that files under mods/foo land in config/mcmod/foo, matched without
        // regard to case.
        writer.packageModFolder("Foo");
        assertEquals("config/mcmod/foo/sub/a.json",
                writer.entryOf("profile", "mods/foo/sub/a.json", true, true));
        // Launcher state and options.txt are left out of the archive, shown by null.
        assertNull(writer.entryOf("profile", ".lip/state", true, false));
        assertNull(writer.entryOf("profile", "options.txt", true, true));
        // A world under the shared root becomes a portable worlds/ entry.
        String world = writer.entryOf("shared", GAME + "minecraftWorlds/W/level.dat", true, false);
        assertEquals("worlds/W/level.dat", world);
        // The same world under the profile root stays platform-bound, keeping its full path under
        // platform/<abi>/profile/.
        assertEquals("platform/arm64-v8a/profile/" + GAME + "minecraftWorlds/W/level.dat",
                writer.entryOf("profile", GAME + "minecraftWorlds/W/level.dat", true, false));
        String pack = writer.entryOf("shared", GAME + "behavior_packs/P/manifest.json", true, false);
        // The resolved pack id is lowercased in the entry: ABC-1 becomes abc-1.
        assertEquals("packs/behavior/abc-1/manifest.json", pack);
        assertEquals("packs/resource/Q/t.png",
                writer.entryOf("profile", GAME + "resource_packs/Q/t.png", true, false));

        LeviBackupFormat.Manifest manifest = LeviBackupFormat.Manifest.parse(
                writer.manifest(86_400_000L, "1.21.80", null, null, true));
        assertTrue(manifest.isShared());
        assertEquals(2, manifest.schemaVersion());
        // 86,400,000 ms is exactly one day after the epoch, written as an ISO instant in UTC.
        assertEquals("1970-01-02T00:00:00Z", manifest.json.get("createdAt").getAsString());
        assertEquals("", manifest.source().get("instanceName").getAsString());
        // All five section names are written, in this fixed order.
        assertEquals("[\"worlds\",\"packs\",\"config\",\"packages\",\"platform\"]",
                manifest.json.get("sections").toString());
        // origin maps an ABI and a pack entry back to the path it was packed from; an ABI that was
        // not recorded gives null.
        assertEquals("shared/" + GAME + "behavior_packs/P", manifest.origin("arm64-v8a", "packs/behavior/abc-1"));
        assertNull(manifest.origin("x86_64", "packs/behavior/abc-1"));

        // portableEntry splits off the pack or world folder from the path inside it.
        assertArrayEquals(new String[]{"worlds/W", "level.dat"}, LeviBackupFormat.portableEntry(world));
        assertArrayEquals(new String[]{"packs/behavior/abc-1", "manifest.json"}, LeviBackupFormat.portableEntry(pack));
        assertArrayEquals(new String[]{"foo", "sub/a.json"}, LeviBackupFormat.configEntry("config/mcmod/foo/sub/a.json"));
        // platformEntry accepts only the matching ABI and returns the root name and the rest of
        // the path.
        assertArrayEquals(new String[]{"profile", "x/y"}, LeviBackupFormat.platformEntry("platform/arm64-v8a/profile/x/y", "arm64-v8a"));
    }

    @Test
    public void foreignOrBrokenEntriesAreNotSplit() {
        // An unknown pack kind, a config entry with no file, another ABI and an empty remainder
        // each give null, not a partial split.
        assertNull(LeviBackupFormat.portableEntry("packs/unknown/abc/x"));
        assertNull(LeviBackupFormat.configEntry("config/mcmod/foo/"));
        assertNull(LeviBackupFormat.platformEntry("platform/x86_64/profile/x", "arm64-v8a"));
        assertNull(LeviBackupFormat.platformEntry("platform/arm64-v8a/profile/", "arm64-v8a"));
    }

    @Test
    public void packagesJsonRoundTrips() {
        String json = LeviBackupFormat.packagesJson(Arrays.asList(
                new LeviBackupFormat.Pkg("a", "x", "1"), new LeviBackupFormat.Pkg("b", null, "2")));
        // source() writes id, then # and the middle field when it is present, then @ and the
        // version, so b@2 has no # part.
        assertEquals(Arrays.asList("a#x@1", "b@2"), sources(LeviBackupFormat.parsePackages(json)));
    }

    @Test
    public void badPackagesAndManifestsAreRefusedOrSkipped() {
        // A blank id and a non-object element are skipped, and the surrounding spaces on the
        // version are trimmed.
        assertEquals(Arrays.asList("c@3"), sources(LeviBackupFormat.parsePackages(
                "{\"packages\":[{\"id\":\" \",\"version\":\"1\"},5,{\"id\":\"c\",\"version\":\" 3 \"}]}")));
        // Truncated JSON, or packages given as an object, gives an empty list instead of an
        // exception.
        assertTrue(LeviBackupFormat.parsePackages("{\"packages\":").isEmpty());
        assertTrue(LeviBackupFormat.parsePackages("{\"packages\":{}}").isEmpty());
        // A top-level array is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> LeviBackupFormat.Manifest.parse("[]"));
        LeviBackupFormat.Manifest legacy = LeviBackupFormat.Manifest.parse(
                "{\"format\":\"levilauncher_instance_backup\",\"schemaVersion\":\"x\"}");
        assertTrue(legacy.isLegacy());
        assertEquals(0, legacy.schemaVersion());
        assertNull(legacy.ownPlatform(""));
    }

    /**
     * Reduces packages to their source strings so lists can be compared directly.
     */
    private static List<String> sources(List<LeviBackupFormat.Pkg> packages) {
        List<String> out = new ArrayList<>();
        for (LeviBackupFormat.Pkg pkg : packages) out.add(pkg.source());
        return out;
    }
}
