/*
 * Holds typed references to the item_pkg_task_bar layout: five TextViews for amount, detail, item,
 * label and percent, and a LinearProgressIndicator, all under a LinearLayout root. inflate creates
 * the tree, optionally adds it to a parent, and hands the root to bind. bind resolves the six
 * children in a fixed order, then either returns the holder or throws a NullPointerException
 * naming the first absent ID.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.zenlavel.launcher.R;

public final class ItemPkgTaskBarBinding {
    private final LinearLayout rootView;

    public final TextView pkgBarAmount;

    public final TextView pkgBarDetail;

    public final TextView pkgBarItem;

    public final TextView pkgBarLabel;

    public final TextView pkgBarPercent;

    /**
     * The Material linear progress bar; bind casts the view found under pkg_bar_progress to this
     * type, so any other view type there throws ClassCastException.
     */
    public final LinearProgressIndicator pkgBarProgress;

    /**
     * Private and unchecked; bind passes only references it has already found to be non-null.
     */
    private ItemPkgTaskBarBinding(@NonNull LinearLayout rootView, @NonNull TextView pkgBarAmount,
            @NonNull TextView pkgBarDetail, @NonNull TextView pkgBarItem,
            @NonNull TextView pkgBarLabel, @NonNull TextView pkgBarPercent,
            @NonNull LinearProgressIndicator pkgBarProgress) {
        this.rootView = rootView;
        this.pkgBarAmount = pkgBarAmount;
        this.pkgBarDetail = pkgBarDetail;
        this.pkgBarItem = pkgBarItem;
        this.pkgBarLabel = pkgBarLabel;
        this.pkgBarPercent = pkgBarPercent;
        this.pkgBarProgress = pkgBarProgress;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attachment, so the returned root has no layout
     * parameters yet.
     */
    @NonNull
    public static ItemPkgTaskBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgTaskBarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false gives the root layout parameters from that parent
        // without adding it. The addView below does the adding once, and it needs parent to be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_pkg_task_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgTaskBarBinding bind(@NonNull View rootView) {
        // Looks up each required child; on the first missing one, reports its resource name.
        int id;
        // The block order fixes which ID is reported. For example, if both pkg_bar_label and
        // pkg_bar_progress are absent, the lookups stop at label and that name appears in the
        // exception.
        missingId: {
            id = R.id.pkg_bar_amount;
            TextView pkgBarAmount = ViewBindings.findChildViewById(rootView, id);
            if (pkgBarAmount == null) {
                break missingId;
            }

            id = R.id.pkg_bar_detail;
            TextView pkgBarDetail = ViewBindings.findChildViewById(rootView, id);
            if (pkgBarDetail == null) {
                break missingId;
            }

            id = R.id.pkg_bar_item;
            TextView pkgBarItem = ViewBindings.findChildViewById(rootView, id);
            if (pkgBarItem == null) {
                break missingId;
            }

            id = R.id.pkg_bar_label;
            TextView pkgBarLabel = ViewBindings.findChildViewById(rootView, id);
            if (pkgBarLabel == null) {
                break missingId;
            }

            id = R.id.pkg_bar_percent;
            TextView pkgBarPercent = ViewBindings.findChildViewById(rootView, id);
            if (pkgBarPercent == null) {
                break missingId;
            }

            id = R.id.pkg_bar_progress;
            LinearProgressIndicator pkgBarProgress = ViewBindings.findChildViewById(rootView, id);
            if (pkgBarProgress == null) {
                break missingId;
            }

            return new ItemPkgTaskBarBinding((LinearLayout) rootView, pkgBarAmount, pkgBarDetail,
                    pkgBarItem, pkgBarLabel, pkgBarPercent, pkgBarProgress);
        }
        // id here is the ID whose lookup returned null, because it is assigned before each lookup
        // and left unchanged by the break.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
