/*
 * Inflates or wraps the item_game_download layout and exposes twelve named children as final
 * fields, alongside the LinearLayout root. Both inflate overloads inflate without attaching,
 * optionally add the root to a parent, and then call bind. bind tries each child id in turn,
 * keeping the last id tried. If any result is null, it throws a NullPointerException whose message
 * carries that id's resource name; otherwise it builds the binding through the private
 * constructor.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;

/** Viewbinding. */
public final class ItemGameDownloadBinding {
    /**
     * Set from the root passed to bind. Unlike the other bindings, no public field aliases it, so
     * getRoot is the only way to reach it.
     */
    private final LinearLayout rootView;

    public final MaterialButton gameReleaseAction;

    /**
     * Typed as plain View, so bind stores the result with no cast. The layout may use any view
     * class for this id.
     */
    public final View gameReleaseDivider;

    public final TextView gameReleaseError;

    public final TextView gameReleaseLatest;

    public final MaterialButton gameReleaseMenu;

    public final TextView gameReleaseMeta;

    public final TextView gameReleaseName;

    /**
     * The bar and its row and text fields are separate views, so hiding the row does not by itself
     * reset the bar or the text.
     */
    public final ProgressBar gameReleaseProgress;

    public final LinearLayout gameReleaseProgressRow;

    public final TextView gameReleaseProgressText;

    public final TextView gameReleaseState;

    public final TextView gameReleaseType;

    private ItemGameDownloadBinding(LinearLayout rootView, MaterialButton gameReleaseAction,
            View gameReleaseDivider, TextView gameReleaseError, TextView gameReleaseLatest,
            MaterialButton gameReleaseMenu, TextView gameReleaseMeta, TextView gameReleaseName,
            ProgressBar gameReleaseProgress, LinearLayout gameReleaseProgressRow,
            TextView gameReleaseProgressText, TextView gameReleaseState, TextView gameReleaseType) {
        this.rootView = rootView;
        this.gameReleaseAction = gameReleaseAction;
        this.gameReleaseDivider = gameReleaseDivider;
        this.gameReleaseError = gameReleaseError;
        this.gameReleaseLatest = gameReleaseLatest;
        this.gameReleaseMenu = gameReleaseMenu;
        this.gameReleaseMeta = gameReleaseMeta;
        this.gameReleaseName = gameReleaseName;
        this.gameReleaseProgress = gameReleaseProgress;
        this.gameReleaseProgressRow = gameReleaseProgressRow;
        this.gameReleaseProgressText = gameReleaseProgressText;
        this.gameReleaseState = gameReleaseState;
        this.gameReleaseType = gameReleaseType;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Uses a null parent and no attach, so the returned root has no container layout parameters.
     */
    public static ItemGameDownloadBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemGameDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attach is passed as false so that the inflater returns the item's own root. With true,
        // it would return the parent, and bind would search the wrong view.
        View root = inflater.inflate(R.layout.item_game_download, parent, false);
        // A true attachToParent with a null parent fails at addView, so callers pass a parent
        // whenever they ask to attach.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemGameDownloadBinding bind(View rootView) {
        // Each required child is looked up in turn; a missing one breaks out with its id.
        int id;
        // Each break leaves id at the child just tried. For example, if game_release_action and
        // game_release_divider resolve but game_release_error does not, the exception names
        // game_release_error and the remaining nine ids are never tried.
        missingId: {
            id = R.id.game_release_action;
            MaterialButton gameReleaseAction = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseAction == null) {
                break missingId;
            }

            id = R.id.game_release_divider;
            // No cast is needed because the field type is View; the null check still applies.
            View gameReleaseDivider = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseDivider == null) {
                break missingId;
            }

            id = R.id.game_release_error;
            TextView gameReleaseError = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseError == null) {
                break missingId;
            }

            id = R.id.game_release_latest;
            TextView gameReleaseLatest = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseLatest == null) {
                break missingId;
            }

            id = R.id.game_release_menu;
            MaterialButton gameReleaseMenu = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseMenu == null) {
                break missingId;
            }

            id = R.id.game_release_meta;
            TextView gameReleaseMeta = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseMeta == null) {
                break missingId;
            }

            id = R.id.game_release_name;
            TextView gameReleaseName = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseName == null) {
                break missingId;
            }

            id = R.id.game_release_progress;
            ProgressBar gameReleaseProgress = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseProgress == null) {
                break missingId;
            }

            id = R.id.game_release_progress_row;
            // This LinearLayout is a child found by id, not the root. The root is cast separately
            // when the binding is built.
            LinearLayout gameReleaseProgressRow = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseProgressRow == null) {
                break missingId;
            }

            id = R.id.game_release_progress_text;
            TextView gameReleaseProgressText = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseProgressText == null) {
                break missingId;
            }

            id = R.id.game_release_state;
            TextView gameReleaseState = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseState == null) {
                break missingId;
            }

            id = R.id.game_release_type;
            TextView gameReleaseType = ViewBindings.findChildViewById(rootView, id);
            if (gameReleaseType == null) {
                break missingId;
            }

            // Only reached with all twelve children non-null. The root cast here throws a
            // ClassCastException if the layout's top-level view is not a LinearLayout.
            return new ItemGameDownloadBinding((LinearLayout) rootView, gameReleaseAction,
                    gameReleaseDivider, gameReleaseError, gameReleaseLatest, gameReleaseMenu,
                    gameReleaseMeta, gameReleaseName, gameReleaseProgress, gameReleaseProgressRow,
                    gameReleaseProgressText, gameReleaseState, gameReleaseType);
        }
        // Builds the message from the full resource name, not the bare integer, so the failing
        // child can be identified.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
