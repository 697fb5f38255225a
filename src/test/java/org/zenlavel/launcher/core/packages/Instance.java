package org.zenlavel.launcher.core.packages;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.util.LauncherStorage;

/** Starts the package service as the app does and makes an instance folder on disk. */
final class Instance {
    static final String PACK_UUID = "0f4b4ad6-5d3c-4e55-9bd8-5a53b3a0c6a1";

    final Context context = RuntimeEnvironment.getApplication();
    final PackageService service;
    final GameVersion version;
    final File dir;
    final File data;

    Instance(String gameVersion) throws Exception {
        FeatureSettings.init(context);
        PackageService.set(null);
        clear(Catalog.class, "instance");
        Field db = LeviLamina.DbClient.class.getDeclaredField("memory");
        db.setAccessible(true);
        db.set(LeviLamina.DbClient.get(), null);
        PackageService.init(context);
        service = PackageService.get();
        // Tests reach GitHub directly, whatever region the machine is set to.
        PackageService.setMirrorMode(PackageService.MirrorMode.OFF);
        write(new File(LauncherStorage.getVersionDir(context, "pack"), "version.json"),
                "{\"versionName\": \"" + gameVersion + "\"}");
        version = VersionManager.get(context).getCustomVersions().get(0);
        dir = version.versionDir;
        data = new File(dir, "games/com.mojang");
    }

    /** The process-wide caches live as long as the test JVM. */
    static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip of name/content pairs. */
    static File zip(File file, String... pairs) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < pairs.length; i += 2) {
                out.putNextEntry(new ZipEntry(pairs[i]));
                out.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    static String packManifest(String uuid, String name) {
        return "{\"format_version\":2,\"header\":{\"uuid\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"version\":[1,0,0]},\"modules\":[{\"type\":\"data\"}]}";
    }

    /** A lip.toml with one client entry for this device. */
    static String lipToml(String id, String version, String deps, String assets) {
        return "format = 4\nid = \"" + id + "\"\nversion = \"" + version + "\"\n[info]\nname = \"Demo\"\n"
                + "[[variants.\"\"]]\nside = \"client\"\nplatform = \"" + PackageService.rid() + "\"\n"
                + (deps.isEmpty() ? "" : "deps = { " + deps + " }\n") + assets + "\n";
    }
}
