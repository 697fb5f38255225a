package org.zenlavel.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.zenlavel.launcher.util.LauncherStorage;
import org.zenlavel.standin.HttpsStandIn;

/**
 * Starts the app under Robolectric, its host here: the sample instances go into the app's version
 * folder, the HTTPS stand-in serves src/test/resources/sample/served, the manifest's launcher
 * activity is launched, and the screen it shows is written to target/start.png; with
 * -Dstart.screen=browse the first instance's packages screen is opened and its Browse tab drawn.
 * Run: mvn -B -q test -Dtest=StartApp [-Dstart.screen=browse]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class StartApp {
    private static final Path SAMPLE = Paths.get("src/test/resources/sample");

    @After
    public void stop() {
        HttpsStandIn.stop();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path instances = SAMPLE.resolve("instances");
        Path root = LauncherStorage.getMinecraftRoot(context).toPath();
        try (Stream<Path> files = Files.walk(instances)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(instances.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        HttpsStandIn.start(SAMPLE.resolve("served").toFile());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        android.app.Activity shown = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), launch)
                .setup().get();
        if ("browse".equals(System.getProperty("start.screen"))) shown = browse(shown);
        View decor = shown.getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps the first instance's packages button and waits for the Browse tab's list of the served catalogue. */
    private static android.app.Activity browse(android.app.Activity start) throws Exception {
        ((ViewGroup) start.findViewById(R.id.instance_list)).getChildAt(0).findViewById(R.id.instance_packages).performClick();
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        android.app.Activity packages = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        View results = packages.findViewById(R.id.pkg_results);
        for (int i = 0; i < 1000 && results.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return packages;
    }
}
