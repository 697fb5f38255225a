package org.zenlavel.launcher.ui.packages;

import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;
import static org.zenlavel.launcher.core.packages.engine.RemoteSourcesTest.pkt;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.util.LauncherStorage;
import org.zenlavel.standin.HttpsStandIn;

/** A catalogue, the loader's version db and GitHub packages in a folder the HTTPS stand-in serves; helpers to drive screens. */
final class Served {
    static final String LL = "github.com/LiteLDev/LeviLamina";
    static final String SELF = "assets = [{ type = \"self\", place = [{ src = \"mod/\", dest = \"mods/@NAME@/\" }] }]";
    final Context context = RuntimeEnvironment.getApplication();
    final File root = new File(context.getCacheDir(), "served");

    /** Fresh service and caches, an instance "pack" on game 1.21.50, and the stand-in on root. */
    Served() throws Exception {
        PackageService.set(null);
        clear(Catalog.class, "instance");
        Field db = LeviLamina.DbClient.class.getDeclaredField("memory");
        db.setAccessible(true);
        db.set(LeviLamina.DbClient.get(), null);
        PackageService.init(context);
        write(new File(LauncherStorage.getVersionDir(context, "pack"), "version.json"),
                "{\"versionName\": \"1.21.50\", \"name\": \"Pack\"}");
        HttpsStandIn.start(root);
        write(new File(root, "LiteLDev/levilamina-client-version-db/refs/heads/main/v2/version-db.json"),
                "{\"versions\": {\"1.21.50\": [\"1.0.0\", \"0.9.0\"], \"1.21.60\": [\"1.1.0\"]}}");
        repo("LiteLDev/LeviLamina", lipToml(LL, ""), "1.0.0", "0.9.0");
    }

    static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private final List<String> index = new ArrayList<>();
    /** A second variant key the next packages carry besides the default one, or null. */
    String variant;

    /** A package in the index and its page: versions "version@game" for the client on this device. */
    void pkg(String id, int stars, int downloads, String owner, String tags, String deps, String readme,
            String... versions) throws Exception {
        index.add("{\"id\": \"" + id + "\", \"side\": [\"client\"], \"platform\": [\"" + PackageService.rid()
                + "\"], \"stars\": " + stars + ", \"downloads\": " + downloads + "}");
        write(new File(root, "api/v5/mods/index.json"), "{\"mods\": [" + String.join(",", index) + "]}");
        List<String> vs = new ArrayList<>();
        for (String v : versions) {
            String[] p = v.split("@");
            String entry = "[{\"side\": \"client\", \"platform\": \"" + PackageService.rid() + "\", \"deps\": " + deps + "}]";
            vs.add("{\"version\": \"" + p[0] + "\", \"format\": 4, \"games\": {\"client\": [\"" + p[1] + "\"]},"
                    + " \"variants\": {\"\": " + entry + (variant == null ? "" : ", \"" + variant + "\": " + entry) + "}}");
        }
        write(new File(root, "api/v5/mods/" + id + "/index.json"), "{\"id\": \"" + id + "\", \"name\": \"" + name(id)
                + "\", \"owner\": \"" + owner + "\", \"description\": \"" + name(id) + " for the game\", \"repository\": \"https://"
                + id + "\", \"tags\": " + tags + ", \"license\": \"MIT\", \"updated\": \"2025-01-01\", \"stars\": " + stars
                + ", \"downloads\": " + downloads + ", \"versions\": [" + String.join(",", vs)
                + "], \"readmes\": [{\"lang\": \"en\", \"text\": \"" + readme + "\"}]}");
    }

    static String name(String id) {
        String n = id.substring(id.lastIndexOf('/') + 1);
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** A GitHub repository with one tag per version, each archive holding lip.toml and mod/manifest.json. */
    void repo(String path, String toml, String... versions) throws Exception {
        String name = path.substring(path.indexOf('/') + 1);
        StringBuilder refs = new StringBuilder(pkt("# service=git-upload-pack\n") + "0000");
        for (int i = 0; i < versions.length; i++) {
            String commit = String.format("%040x", (path + versions[i]).hashCode() & 0xffffffffL);
            refs.append(pkt(commit + " refs/tags/v" + versions[i] + (i == 0 ? "\0side-band-64k\n" : "\n")));
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(name + "-" + commit + "/lip.toml"));
                out.write(toml.replace("@VERSION@", versions[i]).replace("@NAME@", name).getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry(name + "-" + commit + "/mod/manifest.json"));
                out.write(("{\"name\": \"" + name + "\", \"version\": \"" + versions[i] + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            File archive = new File(root, path + "/archive/" + commit + ".zip");
            archive.getParentFile().mkdirs();
            Files.write(archive.toPath(), zip.toByteArray());
        }
        write(new File(root, path + ".git/info/refs"), refs.append("0000").toString());
    }

    /** A lip.toml for this device; @VERSION@ is filled per tag. */
    static String lipToml(String id, String deps) {
        return "format = 4\nid = \"" + id + "\"\nversion = \"@VERSION@\"\n[info]\nname = \"Demo\"\n"
                + "[[variants.\"\"]]\nside = \"client\"\nplatform = \"" + PackageService.rid() + "\"\n"
                + (deps.isEmpty() ? "" : "deps = { " + deps + " }\n") + SELF + "\n";
    }

    /** Runs the main looper until the condition holds (work on the package executor posts back to it). */
    static void until(BooleanSupplier condition) {
        until(null, condition);
    }

    /** As until; a timeout reports the texts under shown. */
    static void until(View shown, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out" + (shown == null ? "" : " on " + texts(shown)), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null && type.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The last intent started for a result of the given activity class (the queue is the app's). */
    static Intent forResult(Activity from, Class<?> type) {
        Intent found = null;
        for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) found = next.intent;
        }
        assertTrue(type.getName(), found != null);
        return found;
    }

    /** Every TextView text under the view, in order, skipping hidden parts. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /** The first visible view under root whose text is text. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue(text + " in " + texts(root), view != null);
        // The click goes to the view or the nearest parent that takes clicks, as a tap would.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(text + " enabled", view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The window of the dialog shown last. */
    static View dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Picks the row with this label in the list popup shown last. */
    static void pick(String label) {
        ShadowLooper.idleMainLooper();
        ListView list = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(label)) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not in the popup");
    }
}
