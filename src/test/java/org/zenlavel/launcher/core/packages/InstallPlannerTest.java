/*
 * Tests the catalogue models and InstallPlanner without network or disk. Detail JSON is built from
 * strings, normalized and indexed for android-arm64, and the resulting variant is passed to
 * InstallPlanner.decide together with a loader database and install states. The tests check
 * variant folding and file availability, the version, action and loader choice of each plan, its
 * blockers, and the game and loader a modpack setup targets.
 */
package org.zenlavel.launcher.core.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.zenlavel.launcher.core.play.GameRelease;

/** The package model built from a catalogue detail, and what installing one of its files takes. */
public class InstallPlannerTest {
    static final String RID = "android-arm64";
    /**
     * A dependency map requiring LeviLamina >=1.0.0 <2.0.0, inserted as raw JSON.
     */
    static final String LL = "{\"github.com/LiteLDev/LeviLamina\": \">=1.0.0 <2.0.0\"}";

    /**
     * Parses, normalizes and indexes a single detail, then looks it up by the short form o/p.
     */
    static CatalogModels.Pkg pkg(String versions) {
        CatalogModels.Detail detail = Catalog.GSON.fromJson("{\"id\": \"github.com/o/p\", \"versions\": [" + versions + "]}",
                CatalogModels.Detail.class).normalize();
        return Catalog.Index.build(List.of(detail), RID).find("o/p");
    }

    static String version(String version, int format, String variant, String platform, String deps) {
        return "{\"version\": \"" + version + "\", \"format\": " + format + ", \"variants\": {\"" + variant
                + "\": [{\"side\": \"client\", \"platform\": \"" + platform + "\", \"deps\": " + deps + "}]}}";
    }

    /**
     * Fixes the device to RID and the game to 1.21.50; an empty version lets the planner pick one.
     */
    static InstallPlanner.Plan decide(CatalogModels.Variant variant, String version, LeviLamina.Db db,
                                      CatalogModels.InstallState loader, CatalogModels.InstallState installed) {
        InstallPlanner.Input input = new InstallPlanner.Input();
        input.rid = RID;
        input.variant = variant;
        input.version = version;
        input.gameVersion = "1.21.50";
        input.db = db;
        input.loader = loader;
        input.pkg = installed;
        return InstallPlanner.decide(input);
    }

    @Test
    public void variantsAndFilesComeFromTheDetail() {
        // The 1.0.0 build uses format 3 with the variant client_lite, and 0.5.0 is built only for
        // android-x64.
        CatalogModels.Pkg p = pkg(version("2.0.0-rc.1", 4, "", RID, LL) + "," + version("1.1.0", 4, "", RID, LL) + ","
                + version("1.0.0", 3, "client_lite", RID, "{}") + "," + version("0.5.0", 4, "", "android-x64", "{}"));
        // Old formats fold client_<x> into <x>; variants without a build for this device are dropped.
        assertEquals(List.of("", "lite"), List.of(p.variants.get(0).key, p.variants.get(1).key));
        // A non-default variant gets #<key> appended to the package identifier.
        assertEquals("github.com/o/p#lite", p.variants.get(1).packageIdentifier);
        assertEquals(List.of("2.0.0-rc.1", "1.1.0", "0.5.0"), p.versions);
        assertEquals(CatalogModels.Availability.UNAVAILABLE, p.files.get(2).availability(RID));
        // The range that both default builds declare appears once.
        assertEquals(List.of(">=1.0.0 <2.0.0"), p.llRanges);
        assertEquals("lite", LegacyVariants.displayIdentity("a#client_lite").substring(2));
    }

    @Test
    public void planPicksAFileAndTheLoaderItNeeds() {
        CatalogModels.Variant variant = pkg(version("2.0.0-rc.1", 4, "", RID, LL) + "," + version("1.1.0", 4, "", RID, LL)
                + "," + version("1.0.0", 4, "", RID, "{}")).variants.get(0);
        LeviLamina.Db db = LeviLamina.Db.normalize(LeviLamina.Db.parseRaw("{\"versions\": {\"1.21.50\": [\"1.2.0\", \"1.0.0\", \"0.9.0\"]}}"));
        CatalogModels.InstallState none = CatalogModels.InstallState.NOT_INSTALLED;

        // With no version requested, the planner skips the prerelease 2.0.0-rc.1 and takes 1.1.0;
        // its loader options drop 0.9.0, which lies below the range, and the newest, 1.2.0, is
        // chosen.
        InstallPlanner.Plan fresh = decide(variant, "", db, none, none);
        assertEquals("1.1.0", fresh.version);
        assertEquals(InstallPlanner.ACTION_INSTALL, fresh.action);
        assertTrue(fresh.needsLoader);
        assertFalse(fresh.replacesLoader);
        assertEquals(List.of("1.2.0", "1.0.0"), fresh.loaderOptions);
        assertEquals("1.2.0", fresh.loaderVersion);
        assertEquals("", fresh.blocker);

        CatalogModels.InstallState oldLoader = CatalogModels.InstallState.installed(true, "0.9.0");
        // Going from the installed 1.1.0 to 1.0.0 is a downgrade, and 1.0.0 declares no deps, so
        // no loader is needed.
        InstallPlanner.Plan downgrade = decide(variant, "1.0.0", db, oldLoader, CatalogModels.InstallState.installed(true, "1.1.0"));
        assertEquals(InstallPlanner.ACTION_DOWNGRADE, downgrade.action);
        assertFalse(downgrade.needsLoader);
        // The same version with false as installed's first argument gives PROMOTE, and the
        // installed loader 0.9.0, outside the range, is to be replaced.
        InstallPlanner.Plan replace = decide(variant, "1.1.0", db, oldLoader, CatalogModels.InstallState.installed(false, "1.1.0"));
        assertEquals(InstallPlanner.ACTION_PROMOTE, replace.action);
        assertTrue(replace.replacesLoader);

        // The planner blocks on a null database, on a version the variant lacks, and on a database
        // without 1.21.50.
        assertEquals(InstallPlanner.BLOCK_LOADER_DB_UNAVAILABLE, decide(variant, "1.1.0", null, none, none).blocker);
        assertEquals(InstallPlanner.BLOCK_VERSION_NOT_FOUND, decide(variant, "3.0.0", db, none, none).blocker);
        LeviLamina.Db otherGame = LeviLamina.Db.normalize(LeviLamina.Db.parseRaw("{\"versions\": {\"1.21.60\": [\"1.0.0\"]}}"));
        assertEquals(InstallPlanner.BLOCK_GAME_UNSUPPORTED, decide(variant, "1.1.0", otherGame, none, none).blocker);
    }

    @Test
    public void modpackSetupTargetsTheNewestReleaseWithALoader() {
        LeviLamina.Db db = LeviLamina.Db.normalize(LeviLamina.Db.parseRaw("{\"versions\": {\"1.21.50\": [\"1.0.0\"], \"1.21.60\": [\"1.5.0\"]}}"));
        GameRelease beta = new GameRelease(30, "1.21.60", 0, 0);
        beta.channel = GameRelease.BETA;
        GameRelease release = new GameRelease(20, "1.21.50", 0, 0);
        GameRelease older = new GameRelease(10, "1.21.50", 0, 0);
        // The beta sorts first among the newest, as the last check shows, yet it is skipped; of
        // the two 1.21.50 builds, the one made with 20 beats the one made with 10, and 1.0.0 is
        // the only loader for that game.
        InstallPlanner.SetupTarget target = InstallPlanner.setupTarget(List.of(">=1.0.0 <2.0.0"), db, List.of(beta, older, release));
        assertEquals(release, target.game);
        assertEquals("1.0.0", target.loaderVersion);
        assertTrue(new GameRelease(40, "1.21.90.20", 0, 0).isBeta());
        assertTrue(GameRelease.compareNewestFirst(beta, release) < 0);
    }
}
