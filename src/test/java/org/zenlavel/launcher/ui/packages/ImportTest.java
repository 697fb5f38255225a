package org.zenlavel.launcher.ui.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zenlavel.launcher.ui.packages.Served.click;
import static org.zenlavel.launcher.ui.packages.Served.texts;
import static org.zenlavel.launcher.ui.packages.Served.until;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.activities.MainActivity;
import org.zenlavel.standin.HttpsStandIn;

/** Installing what is not picked from the catalogue: by id, GitHub URL or https source, and from a picked zip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ImportTest {
    Served s;
    PackagesActivity packages;

    @Before
    public void serve() throws Exception {
        s = new Served();
        s.pkg("github.com/demo/tool", 5, 100, "demo", "[]", "{}", "# Tool", "1.2.0@1.21.50", "1.1.0@1.21.50");
        s.repo("demo/tool", Served.lipToml("github.com/demo/tool", ""), "1.2.0", "1.1.0");
        s.repo("acme/maps", Served.lipToml("github.com/acme/maps", ""), "2.0.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.instance_list)).getChildAt(0).findViewById(R.id.instance_packages).performClick();
        packages = Served.next(main, PackagesActivity.class);
    }

    @After
    public void stop() {
        HttpsStandIn.stop();
    }

    static File zip(File file, String id, String name) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("lip.toml"));
            out.write(Served.lipToml(id, "").replace("@VERSION@", "1.0.0").replace("@NAME@", name).getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("mod/manifest.json"));
            out.write(("{\"name\": \"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    boolean installed(String folder) {
        return new File(VersionManager.get(s.context).getSelectedVersion().versionDir, "mods/" + folder + "/manifest.json").isFile();
    }

    /** Waits for the task dialog to finish and closes it. */
    static void taskDone() {
        View task = Served.dialog();
        until(task, () -> texts(task).contains("Done"));
        click(task, "Close");
    }

    void installById(String text) {
        packages.findViewById(R.id.pkg_inst_btn_id).performClick();
        View dialog = Served.dialog();
        ((EditText) dialog.findViewById(R.id.pkg_install_id_input)).setText(text);
        dialog.findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void installByIdRefusesAMalformedIdAndInstallsIdUrlAndSource() throws Exception {
        zip(new File(s.root, "downloads/pkg.zip"), "example.com/demo/url", "url");
        packages.findViewById(R.id.pkg_inst_btn_id).performClick();
        View dialog = Served.dialog();
        EditText input = dialog.findViewById(R.id.pkg_install_id_input);
        input.setText("not an id!");
        assertTrue(texts(dialog).toString(), texts(dialog.findViewById(R.id.pkg_install_id_status)).get(0).startsWith("Enter an identifier"));
        assertFalse(dialog.findViewById(R.id.btn_positive).isEnabled());
        input.setText("github.com/demo/tool");
        assertTrue(texts(dialog.findViewById(R.id.pkg_install_id_status)).get(0).startsWith("Add @version"));
        input.setText("github.com/demo/tool@1.1.0");
        assertEquals("Install github.com/demo/tool@1.1.0 into Pack", texts(dialog.findViewById(R.id.pkg_install_id_status)).get(0));
        dialog.findViewById(R.id.btn_positive).performClick();
        taskDone();
        assertTrue(installed("tool"));

        installById("https://github.com/acme/maps@2.0.0");
        taskDone();
        assertTrue(installed("maps"));
        installById("https://packages.example/downloads/pkg.zip");
        taskDone();
        assertTrue(installed("url"));
    }

    /** The system picker's intent, answered with this file. */
    void answerPicker(String action, Uri picked) {
        Intent asked = null;
        for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(packages).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) asked = next.intent;
        }
        assertTrue(action, asked != null);
        Shadows.shadowOf(packages).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void installFromAPickedZip() throws Exception {
        // A mod folder zipped (no lip.toml: a zip with one goes to ModpackImport) is wrapped as a package.
        File picked = new File(s.context.getCacheDir(), "picked/local.zip");
        picked.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(picked))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"name\": \"local\"}".getBytes(StandardCharsets.UTF_8));
        }
        packages.findViewById(R.id.pkg_inst_btn_file).performClick();
        click(Served.dialog(), "Zip file");
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(picked));
        taskDone();
        assertTrue(installed("local"));
    }
}
