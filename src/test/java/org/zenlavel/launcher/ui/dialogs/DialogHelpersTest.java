/*
 * Checks the dialog helpers against a plain Robolectric Activity: DialogBackdrop's holder
 * counting, the styling and width LauncherDialogs.bind applies, the surface LauncherDialogBuilder
 * gives, and the DownloadCreatorNotice flow. Whether the activity is blurred is read from
 * DialogBackdrop's private static STATES map, keyed by the activity's content view. The tests that
 * blur assert that the entry is gone once the last dialog or holder lets go. Shows and dismisses
 * take effect only after the main looper is idled.
 */
package org.zenlavel.launcher.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.zenlavel.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class DialogHelpersTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own created, started and
     * resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs the main looper's queued messages, where shown dialogs attach and dismiss callbacks
     * run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    /** Whether a backdrop holder still keeps the activity's content blurred. */
    private boolean blurred() {
        // Reads STATES through reflection; a key for the content view exists while at least one
        // holder has not been released.
        Map<?, ?> states = ReflectionHelpers.getStaticField(DialogBackdrop.class, "STATES");
        return states.containsKey(content());
    }

    /**
     * Depth-first walk that adds the root and every descendant of the given type to found in tree
     * order, and returns found so a call can start with a new list.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void backdropBlursTheActivityWhileAnyHolderRemains() {
        // Two holders on one activity: releasing the first twice must not release the second's
        // share, so the blur stays until the second releases.
        DialogBackdrop first = DialogBackdrop.acquire(activity);
        DialogBackdrop second = DialogBackdrop.acquire(activity);
        assertTrue(blurred());
        first.release();
        first.release();
        assertTrue(blurred());
        second.release();
        assertFalse(blurred());
    }

    @Test
    public void boundDialogGetsTheLauncherSurfaceStyledFieldsAndABlurredBackdrop() {
        Dialog dialog = new Dialog(activity);
        View form = activity.getLayoutInflater().inflate(R.layout.dialog_pkg_modpack_export, null);
        dialog.setContentView(form);
        // With 400 the window width may not exceed 400 dp converted through LauncherDialogs.dp;
        // only a positive width up to that is required.
        LauncherDialogs.bind(dialog, 400);
        dialog.show();
        idle();
        ViewGroup frame = dialog.findViewById(android.R.id.content);
        // bind wraps the form in a LauncherDialogLayout, whose height cap LauncherDialogLayoutTest
        // covers.
        assertTrue(frame.getChildAt(0) instanceof LauncherDialogLayout);
        assertTrue(form.getBackground() instanceof GradientDrawable);
        EditText name = form.findViewById(R.id.pkg_modpack_export_name);
        assertTrue(name.getBackground() instanceof GradientDrawable);
        // 14 sp turned into pixels with scaledDensity; the 0.5 px tolerance allows for rounding.
        assertEquals(14f * activity.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.5f);
        int width = dialog.getWindow().getAttributes().width;
        assertTrue(width > 0 && width <= LauncherDialogs.dp(activity, 400));
        assertTrue(blurred());
        dialog.dismiss();
        // Dismiss takes effect once idled, which must release the backdrop taken when the dialog
        // was shown.
        idle();
        assertFalse(blurred());
    }

    @Test
    public void builderDialogsGetTheRoundedSurface() {
        AlertDialog dialog = new LauncherDialogBuilder(activity).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (d, which) -> { });
        dialog.show();
        idle();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getWindow().getDecorView().getBackground() instanceof GradientDrawable);
        // The enabled button's fill takes its state, so its tint is the enabled (not the faded) one.
        LayerDrawable positive = (LayerDrawable) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getBackground();
        // stateSetMatches passes when the first layer's state contains state_enabled.
        assertTrue(StateSet.stateSetMatches(new int[]{android.R.attr.state_enabled}, positive.getDrawable(0).getState()));
    }

    @Test
    public void creatorNoticeShowsUntilRememberedAndAcknowledged() {
        // A non-null result means the notice was shown, since hide_notice is not yet stored.
        DownloadCreatorNotice notice = DownloadCreatorNotice.showIfNeeded(activity);
        assertNotNull(notice);
        idle();
        assertTrue(notice.isShowing());
        assertTrue(blurred());
        View card = notice.getWindow().getDecorView();
        Button acknowledge = null;
        // The acknowledge button is found by its string among all buttons in the decor view, not
        // by id.
        for (Button button : all(card, Button.class, new ArrayList<>())) {
            if (activity.getString(R.string.creator_notice_acknowledge).contentEquals(button.getText())) acknowledge = button;
        }
        // Ticks the first checkbox before acknowledging; with it ticked, acknowledging stores
        // hide_notice as checked below.
        all(card, CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        acknowledge.performClick();
        idle();
        assertFalse(notice.isShowing());
        assertFalse(blurred());
        assertTrue(activity.getSharedPreferences("download_creator_notice", Context.MODE_PRIVATE)
                .getBoolean("hide_notice", false));
        // With hide_notice stored, showIfNeeded shows nothing and returns null.
        assertNull(DownloadCreatorNotice.showIfNeeded(activity));
    }
}
