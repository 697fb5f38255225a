/*
 * Covers installs that do not start from the catalogue list: typed ids, GitHub URLs and https zip
 * sources, install links opened as intents, package scripts that need consent, and zips or folders
 * returned by the system pickers. serve builds a Served catalogue with repositories for tool and
 * maps, opens PackagesActivity from the first instance row and keeps it in packages. Installs run
 * in a task dialog that taskDone waits on and closes. installed then looks for the result on disk
 * under the selected version's mods folder. Folders answers document-tree queries from a plain
 * directory so the folder picker can be driven without a real documents provider.
 */
package org.zenlavel.launcher.ui.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zenlavel.launcher.ui.packages.Served.click;
import static org.zenlavel.launcher.ui.packages.Served.texts;
import static org.zenlavel.launcher.ui.packages.Served.until;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenlavel.launcher.core.packages.engine.LocalPackagesTest;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.settings.FeatureSettings;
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
        // Each repository gets the tags listed after the lip.toml text from lipToml, which holds
        // @VERSION@ and @NAME@ placeholders.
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
        // Creates the parent folders so the zip can go under a fresh path such as the served
        // downloads folder.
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
        // True only when mods, then the folder, then manifest.json exists as a file under the
        // selected version's directory.
        return new File(VersionManager.get(s.context).getSelectedVersion().versionDir, "mods/" + folder + "/manifest.json").isFile();
    }

    /** Waits for the task dialog to finish and closes it. */
    static void taskDone() {
        taskDone(Served.dialog());
    }

    /**
     * Waits for "Done", checks the title was laid out with a width, then closes the dialog so the
     * next install opens a new one.
     */
    static void taskDone(View task) {
        until(task, () -> texts(task).contains("Done"));
        assertTrue(task.findViewById(R.id.pkg_task_title).getWidth() > 0);
        click(task, "Close");
    }

    /**
     * Opens the id dialog, types text and confirms; it assumes the text passes validation so the
     * button is enabled.
     */
    void installById(String text) {
        packages.findViewById(R.id.pkg_inst_btn_id).performClick();
        View dialog = Served.dialog();
        ((EditText) dialog.findViewById(R.id.pkg_install_id_input)).setText(text);
        dialog.findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void installByIdRefusesAMalformedIdAndInstallsIdUrlAndSource() throws Exception {
        // The zip sits under the served downloads folder, which the https source install fetches.
        zip(new File(s.root, "downloads/pkg.zip"), "example.com/demo/url", "url");
        packages.findViewById(R.id.pkg_inst_btn_id).performClick();
        View dialog = Served.dialog();
        EditText input = dialog.findViewById(R.id.pkg_install_id_input);
        // Input is checked as it is typed: a malformed id disables the confirm button, an id
        // without a version asks for one, and id@version names the target instance Pack.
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

        // The same dialog takes a GitHub URL with @version and a direct https link to a zip; each
        // lands in its own mods folder.
        installById("https://github.com/acme/maps@2.0.0");
        taskDone();
        assertTrue(installed("maps"));
        installById("https://packages.example/downloads/pkg.zip");
        taskDone();
        assertTrue(installed("url"));
    }

    @Test
    public void installLinksInstallIntoTheSelectedInstanceAndMalformedOnesAreRefused() throws Exception {
        // An install link with the version as a query parameter; as a browsable VIEW intent it
        // must resolve to PackagesActivity through the manifest.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zenlavel://install/github.com/acme/maps?version=2.0.0"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(PackagesActivity.class.getName(), s.context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Opening the activity with the link starts the install straight away, without the id
        // dialog.
        Robolectric.buildActivity(PackagesActivity.class, link.setClass(s.context, PackagesActivity.class)).setup();
        taskDone();
        assertTrue(installed("maps"));

        // A two-part version such as "2.0" is not full SemVer, so the link is refused with a
        // toast.
        Robolectric.buildActivity(PackagesActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("zenlavel://install/github.com/acme/maps?version=2.0")).setClass(s.context, PackagesActivity.class)).setup();
        assertEquals("This install link is not valid: its version \"2.0\" is not a SemVer version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageScriptsRunOnlyAfterTheUserAgrees() throws Exception {
        // The manifest gets a post_install hook; with scripts enabled the install asks before
        // running it.
        s.repo("demo/hooked", Served.lipToml("github.com/demo/hooked", "") + "hooks = { post_install = [\"true\"] }\n", "1.0.0");
        FeatureSettings.getInstance().setPkgRunScripts(true);
        installById("github.com/demo/hooked@1.0.0");
        until(() -> texts(Served.dialog()).contains("Package scripts"));
        View ask = Served.dialog();
        assertTrue(texts(ask).toString(), texts(ask).toString().contains("github.com/demo/hooked"));
        click(ask, "Run");
        // Several dialogs have been shown, so the task dialog is the last one holding
        // pkg_task_btn_main, found by reducing to the final match.
        taskDone(ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.pkg_task_btn_main) != null)
                .reduce((a, b) -> b).get().getWindow().getDecorView());
        assertTrue(installed("hooked"));
    }

    /** The system picker's intent, answered with this file. */
    void answerPicker(String action, Uri picked) {
        // Drains every start-for-result the activity queued, keeps the last one with the given
        // action, and answers it with RESULT_OK and the picked uri as data; it fails when no
        // request had that action.
        Intent asked = null;
        for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(packages).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) asked = next.intent;
        }
        assertTrue(action, asked != null);
        Shadows.shadowOf(packages).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * A minimal behaviour pack manifest whose header uuid names its install folder under
     * behavior_packs.
     */
    static final String PACK = "{\"format_version\":2,\"header\":{\"uuid\":\"0f4b4ad6-5d3c-4e55-9bd8-5a53b3a0c6a1\","
            + "\"name\":\"BP\",\"version\":[1,0,0]},\"modules\":[{\"type\":\"data\"}]}";

    @Test
    public void installFromAPickedZip() throws Exception {
        // The space in the name and the mcaddon extension must not stop the file being read as a
        // zip.
        File picked = new File(s.context.getCacheDir(), "picked/My Addon.mcaddon");
        picked.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(picked))) {
            out.putNextEntry(new ZipEntry("bp/manifest.json"));
            out.write(PACK.getBytes(StandardCharsets.UTF_8));
        }
        packages.findViewById(R.id.pkg_inst_btn_file).performClick();
        click(Served.dialog(), "Zip file");
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(picked));
        taskDone();
        // Packs go under games/com.mojang in the version directory, not under mods.
        File data = new File(VersionManager.get(s.context).getSelectedVersion().versionDir, "games/com.mojang");
        assertTrue(new File(data, "behavior_packs/0f4b4ad6-5d3c-4e55-9bd8-5a53b3a0c6a1/manifest.json").isFile());
    }

    @Test
    public void installFromAPickedFolder() throws Exception {
        File tree = new File(s.context.getCacheDir(), "trees");
        LocalPackagesTest.write(new File(tree, "Cool Mod/manifest.json"), "{\"name\": \"cool\", \"version\": \"2.0.0\"}");
        LocalPackagesTest.write(new File(tree, "Cool Mod/lib/cool.so"), "elf");
        // Set before the provider is created, since each query reads it.
        Folders.root = tree;
        // Registers Folders under test.folders, the authority the tree uri names.
        Robolectric.setupContentProvider(Folders.class, "test.folders");
        Uri picked = DocumentsContract.buildTreeDocumentUri("test.folders", "Cool Mod");
        // The files' bytes come as the documents UI hands them out (Robolectric's resolver streams).
        for (String file : new String[] {"Cool Mod/manifest.json", "Cool Mod/lib/cool.so"}) {
            // Each document uri built from the tree gets a supplier that opens the matching file
            // under tree; the IOException is wrapped because the supplier may not throw checked
            // exceptions.
            Shadows.shadowOf(s.context.getContentResolver()).registerInputStreamSupplier(
                    DocumentsContract.buildDocumentUriUsingTree(picked, file),
                    () -> { try { return new FileInputStream(new File(tree, file)); } catch (IOException e) { throw new UncheckedIOException(e); } });
        }
        packages.findViewById(R.id.pkg_inst_btn_file).performClick();
        click(Served.dialog(), "Folder");
        answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, picked);
        taskDone();
        // The folder's display name is "Cool Mod", but installed("cool") expects the name from its
        // manifest.
        assertTrue(installed("cool"));
    }

    /** The listing of a document tree over a folder, as a system documents provider answers it: ids are paths under root. */
    public static final class Folders extends ContentProvider {
        /**
         * Static, so the test sets it before Robolectric creates the provider.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A tree document uri has the segments tree, tree id, document and document id; a
            // children query adds a fifth, children. Index 3 is the document id, a path under
            // root.
            List<String> path = uri.getPathSegments();
            File doc = new File(root, path.get(3));
            MatrixCursor out = new MatrixCursor(projection);
            // More than four segments means a children listing, answered with the folder's
            // entries; otherwise one row for the document itself.
            File[] rows = path.size() > 4 ? doc.listFiles() : new File[] {doc};
            for (File f : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Each requested column is filled in turn. The id joins the queried id and the
                    // file name, so manifest.json in "Cool Mod" becomes "Cool Mod/manifest.json",
                    // matching the registered stream uris. The display name is the file name, and
                    // any other column gets the MIME type for a directory or a plain file.
                    row[i] = projection[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? path.get(3) + "/" + f.getName()
                            : projection[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? f.getName()
                            : f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                }
                out.addRow(row);
            }
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
