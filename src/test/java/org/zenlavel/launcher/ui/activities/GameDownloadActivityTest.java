package org.zenlavel.launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.play.GameDownloads;
import org.zenlavel.launcher.core.play.PlayClient;
import org.zenlavel.launcher.core.play.PlayStore;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.dialogs.DownloadCreatorNotice;
import org.zenlavel.launcher.ui.dialogs.LauncherDialogLayout;
import org.zenlavel.standin.HttpsStandIn;

/** The download screen's jobs, driven through its views against the app store and version history stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class GameDownloadActivityTest {
    private static final String DB = "minecraft-linux/mcpelauncher-versiondb/master/versions.arm64-v8a.json.min";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application context outlives each activity, so preferences and files written through it
     * are what each launched screen reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File served;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // VersionManager keeps the first test's app context; each test has its own files.
        ReflectionHelpers.setStaticField(VersionManager.class, "instance", null);
        served = tmp.newFolder("served");
        HttpsStandIn.start(served);
        // The single store release used by the sign-in, download, install and delete tests.
        PlayStore.serve(served, 972109003, "1.21.90.3", true);
        // Three history rows: 950 is beta, and 900 and 940 are releases;
        // theThreeListsSearchAndFilters reads its counts and order from these.
        write(DB, "[[900,\"1.21.80.3\",0],[950,\"1.21.130.20\",1],[940,\"1.21.120.1\",0]]");
        // Hides the creator notice so it does not cover the screen;
        // theCreatorNoticeShowsUntilRemembered clears this again.
        context.getSharedPreferences("download_creator_notice", 0).edit().putBoolean("hide_notice", true).commit();
    }

    @After
    public void tearDown() {
        HttpsStandIn.stop();
    }

    @Test
    public void theThreeListsSearchAndFilters() throws Exception {
        // Seeds 940 as already downloaded, so it appears in the downloaded list and drops out of
        // the "Not downloaded" filter.
        downloaded(940, "1.21.120.1");
        launch();
        // Signed out, the store list shows the sign-in empty state.
        assertEquals(context.getString(R.string.game_download_empty_title_sign_in), text(R.id.game_download_empty_title));
        // Segment 1 is the version history; the wait covers its load and row 1, code 940, turning
        // to Install because its file is on disk.
        segment(1);
        PlayStore.await(() -> text(R.id.game_download_count).equals("3 versions")
                && rowText(1, R.id.game_release_action).equals("Install"));
        assertEquals("1.21.130.20", rowText(0, R.id.game_release_name));
        assertEquals("Beta", rowText(0, R.id.game_release_type));
        screenshot("target/download-history.png");

        ((EditText) activity.findViewById(R.id.game_download_search)).setText("80");
        assertEquals("1 version", text(R.id.game_download_count));
        assertEquals("1.21.80.3", rowText(0, R.id.game_release_name));
        ((EditText) activity.findViewById(R.id.game_download_search)).setText("");
        filter("Release");
        assertEquals("2 versions", text(R.id.game_download_count));
        filter("Not downloaded");
        assertEquals("1.21.80.3", rowText(0, R.id.game_release_name));
        assertEquals("Filters (2)", text(R.id.game_download_filters));
        // Clears both filters before switching lists.
        filter("Clear filters");

        // Segment 2 lists downloaded files, where only the seeded 940 is.
        segment(2);
        assertEquals("1 version", text(R.id.game_download_count));
        assertEquals("1.21.120.1", rowText(0, R.id.game_release_name));
    }

    @Test
    public void signInThenDownloadsAreRefusedByThePurchaseCheck() throws Exception {
        // Reaches the screen through the main screen's download tab, so the intent that tab sends
        // is the one under test.
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        start.findViewById(R.id.nav_tab_download).performClick();
        Intent tab = shadowOf(start).getNextStartedActivity();
        activity = Robolectric.buildActivity(GameDownloadActivity.class, tab).setup().get();
        PlayStore.await(() -> true);
        // Signed out, the account button starts the login activity.
        activity.findViewById(R.id.game_download_account).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleLoginActivity.class.getName(), login.getComponent().getClassName());
        // Stores a session as if sign-in had succeeded, then returns RESULT_OK so the screen
        // reloads the store list.
        PlayStore.signIn(context);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        PlayStore.await(() -> text(R.id.game_download_count).equals("1 version"));
        assertEquals("1.21.90.3", rowText(0, R.id.game_release_name));
        // The only store release carries the latest marker.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.game_release_latest).getVisibility());
        // Signed in, the account button is outlined: the shape it draws takes the clear fill set on it.
        LayerDrawable account = (LayerDrawable) activity.findViewById(R.id.game_download_account).getBackground();
        assertEquals(Color.TRANSPARENT, ((GradientDrawable) account.getDrawable(0)).getColor().getDefaultColor());

        row(0).findViewById(R.id.game_release_action).performClick();
        PlayStore.await(() -> rowText(0, R.id.game_release_action).equals("Retry"));
        assertEquals(context.getString(R.string.game_download_error_not_purchased), rowText(0, R.id.game_release_error));
        screenshot("target/downloads.png");
        // Dismissing the error from the row menu returns the row to Download and hides the
        // message.
        row(0).findViewById(R.id.game_release_menu).performClick();
        choose("Dismiss error");
        PlayStore.await(() -> rowText(0, R.id.game_release_action).equals("Download"));
        assertEquals(View.GONE, row(0).findViewById(R.id.game_release_error).getVisibility());

        // Download by code: "0" is refused with a field error and the dialog stays open. 972100000
        // closes it and adds a second row, named by its code, that fails the same purchase check.
        activity.findViewById(R.id.game_download_by_code).performClick();
        CustomAlertDialog byCode = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        EditText code = find(byCode.getWindow().getDecorView(), EditText.class);
        code.setText("0");
        byCode.getPositiveButton().performClick();
        assertNotNull(code.getError());
        code.setText("972100000");
        byCode.getPositiveButton().performClick();
        assertFalse(byCode.isShowing());
        PlayStore.await(() -> text(R.id.game_download_count).equals("2 versions")
                && rowText(1, R.id.game_release_action).equals("Retry"));
        assertEquals("972100000", rowText(1, R.id.game_release_name));

        // Holds the purchase request open until the latch is released, so the row stays running
        // long enough to be cancelled.
        CountDownLatch held = new CountDownLatch(1);
        HttpsStandIn.handle("/fdfe/purchase", exchange -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // While the request hangs, the action reads Cancel; clicking it again returns the row to
        // Download with the task in state CANCELLED.
        row(0).findViewById(R.id.game_release_action).performClick();
        assertEquals("Cancel", rowText(0, R.id.game_release_action));
        row(0).findViewById(R.id.game_release_action).performClick();
        PlayStore.await(() -> rowText(0, R.id.game_release_action).equals("Download"));
        assertEquals(GameDownloads.State.CANCELLED, GameDownloads.get(context).task(972109003).state);
        // Releases the held handler so it answers 500 and closes instead of waiting past the test.
        held.countDown();

        // Signed in, the account button asks to sign out in a launcher dialog dimmed to 0.5.
        // Confirming clears the session and brings back the sign-in empty state.
        activity.findViewById(R.id.game_download_account).performClick();
        PlayStore.await(() -> true);
        CustomAlertDialog signOut = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0.5f, signOut.getWindow().getAttributes().dimAmount, 0f);
        assertTrue(((ViewGroup) signOut.findViewById(android.R.id.content)).getChildAt(0) instanceof LauncherDialogLayout);
        signOut.getPositiveButton().performClick();
        assertFalse(PlayClient.isSignedIn(context));
        assertEquals(context.getString(R.string.game_download_empty_title_sign_in), text(R.id.game_download_empty_title));
    }

    @Test
    public void aSessionTheStoreNoLongerAcceptsIsSignedOut() throws Exception {
        // Starts signed in, with a store that answers every details request with 401.
        PlayStore.signIn(context);
        HttpsStandIn.handle("/fdfe/details", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        launch();
        // The 401 ends the session: the screen signs out and shows the unauthorized message under
        // the sign-in title.
        PlayStore.await(() -> !PlayClient.isSignedIn(context)
                && text(R.id.game_download_empty_text).equals(context.getString(R.string.game_download_error_unauthorized)));
        assertEquals(context.getString(R.string.game_download_empty_title_sign_in), text(R.id.game_download_empty_title));
    }

    @Test
    public void installDownloadedFilesImportAnApkAndDelete() throws Exception {
        // Seeds the store release as downloaded, so the downloaded list holds one row whose action
        // installs it.
        downloaded(972109003, "1.21.90.3");
        launch();
        segment(2);
        PlayStore.await(() -> text(R.id.game_download_count).equals("1 version"));
        row(0).findViewById(R.id.game_release_action).performClick();
        // An install writes version.json into an instance folder named after the version under
        // this directory.
        File instances = new File(context.getFilesDir(), "minecraft");
        PlayStore.await(() -> new File(instances, "1.21.90.3/version.json").isFile()
                && rowText(0, R.id.game_release_state).equals("Installed"));

        activity.findViewById(R.id.game_download_import_apk).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File apk = PlayStore.gameApk(tmp.getRoot());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
        PlayStore.await(() -> new File(instances, "1.21.90.3_2/base.apk").isFile()
                && ShadowToast.getTextOfLatestToast().contains("1.21.90.3_2"));
        // A freshly built main screen lists the imported instance by that name.
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(labelled(start.getWindow().getDecorView(), "1.21.90.3_2"));

        // Delete from the row menu asks for confirmation; afterwards the downloaded list is empty
        // and the download record for that code is gone.
        row(0).findViewById(R.id.game_release_menu).performClick();
        choose("Delete");
        ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        PlayStore.await(() -> text(R.id.game_download_count).equals("0 versions"));
        assertNull(GameDownloads.get(context).downloaded(972109003));
    }

    @Test
    public void theBetaSwitchJoinsTheTestingProgram() throws Exception {
        // Signed in with the testing program offered, the beta row appears unchecked, and
        // switching it on shows the joined toast.
        PlayStore.signIn(context);
        PlayStore.testingProgram(served, true);
        launch();
        View betaRow = activity.findViewById(R.id.game_download_beta_row);
        PlayStore.await(() -> betaRow.getVisibility() == View.VISIBLE);
        Switch beta = activity.findViewById(R.id.game_download_beta_switch);
        assertFalse(beta.isChecked());
        beta.performClick();
        PlayStore.await(() -> context.getString(R.string.game_download_beta_joined).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theCreatorNoticeShowsUntilRemembered() throws Exception {
        // Clearing the preference makes the notice show again on launch.
        context.getSharedPreferences("download_creator_notice", 0).edit().clear().commit();
        launch();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof DownloadCreatorNotice && notice.isShowing());
        // Checking the box before acknowledging remembers the choice, so the second launch opens
        // no new dialog and the latest dialog is still the first notice.
        find(notice.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true);
        labelled(notice.getWindow().getDecorView(), context.getString(R.string.creator_notice_acknowledge)).performClick();
        assertFalse(notice.isShowing());

        launch();
        assertTrue(ShadowDialog.getLatestDialog() == notice);
    }

    /** Written when drawing is real (DownloadTab runs these jobs in native graphics mode). */
    private void screenshot(String path) throws Exception {
        // The check is on the runtime class, so an annotated subclass writes the file while this
        // class alone returns early.
        if (!getClass().isAnnotationPresent(GraphicsMode.class)) return;
        View decor = activity.getWindow().getDecorView();
        // Needs a laid-out decor view; the @Config qualifiers give it a 1280 by 720 dp landscape
        // window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void launch() throws Exception {
        // setup runs create, start and resume, so the views exist before the wait.
        ActivityController<GameDownloadActivity> controller = Robolectric.buildActivity(GameDownloadActivity.class).setup();
        activity = controller.get();
        PlayStore.await(() -> true);
    }

    private void write(String path, String text) throws Exception {
        File file = new File(served, path);
        // mkdirs is needed because DB lies several folders deep under served.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private void downloaded(long code, String name) throws Exception {
        // Fakes a finished download under files/play/downloads/<code>: the game APK plus a
        // download.json holding its name and a size.
        File dir = new File(context.getFilesDir(), "play/downloads/" + code);
        dir.mkdirs();
        Files.copy(PlayStore.gameApk(tmp.getRoot()).toPath(), new File(dir, "base.apk").toPath());
        Files.write(new File(dir, "download.json").toPath(), ("{\"versionName\":\"" + name + "\",\"size\":541}").getBytes());
    }

    private String text(int id) {
        // String.valueOf turns the TextView's CharSequence into a plain String so equals compares
        // text.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private View row(int position) {
        // Positions are child indexes of the recycler, so only rows currently laid out can be
        // reached.
        return ((ViewGroup) activity.findViewById(R.id.game_download_recycler)).getChildAt(position);
    }

    private String rowText(int position, int id) {
        return String.valueOf(((TextView) row(position).findViewById(id)).getText());
    }

    private void segment(int index) {
        ((ViewGroup) activity.findViewById(R.id.game_download_sources)).getChildAt(index).performClick();
    }

    private void filter(String label) throws Exception {
        // Opens the filters popup, then picks label from it.
        activity.findViewById(R.id.game_download_filters).performClick();
        choose(label);
    }

    /** Picks the row (or group option) labelled label in the popup menu just shown. */
    private void choose(String label) throws Exception {
        // Each row is built again through the adapter, and the label is searched inside that built
        // view.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            View option = labelled(item, label);
            if (option == null) continue;
            while (option != item && !option.hasOnClickListeners()) option = (View) option.getParent();
            if (option != item) option.performClick();
            else list.performItemClick(item, i, i);
            PlayStore.await(() -> true);
            return;
        }
        // No row holds label, so the popup does not offer it.
        throw new AssertionError("no " + label);
    }

    private static View labelled(View view, String label) {
        // Depth-first search that checks the view before its children and returns the first
        // TextView whose text equals label; contentEquals compares against any CharSequence.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of type, the starting view included, or
        // null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
