/*
 * Holds typed references to the item_pkg_page_footer layout: an info TextView, previous and next
 * MaterialButtons, and a LinearLayout container for numbers. inflate builds the tree and delegates
 * to bind. bind checks the four children in the order info, next, numbers, prev, then either
 * returns the holder or throws a NullPointerException naming the first one absent.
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

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;

public final class ItemPkgPageFooterBinding {
    private final LinearLayout rootView;

    public final TextView pkgPageInfo;

    public final MaterialButton pkgPageNext;

    public final LinearLayout pkgPageNumbers;

    public final MaterialButton pkgPagePrev;

    /**
     * Private; bind is the only caller and supplies children it has already found to be non-null.
     */
    private ItemPkgPageFooterBinding(@NonNull LinearLayout rootView,
            @NonNull TextView pkgPageInfo, @NonNull MaterialButton pkgPageNext,
            @NonNull LinearLayout pkgPageNumbers, @NonNull MaterialButton pkgPagePrev) {
        this.rootView = rootView;
        this.pkgPageInfo = pkgPageInfo;
        this.pkgPageNext = pkgPageNext;
        this.pkgPageNumbers = pkgPageNumbers;
        this.pkgPagePrev = pkgPagePrev;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static ItemPkgPageFooterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgPageFooterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets the parent shape the layout parameters, while
        // the explicit addView below does the attaching. A true flag with a null parent fails with
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.item_pkg_page_footer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgPageFooterBinding bind(@NonNull View rootView) {
        // Looks up each required child; on the first missing one, reports its resource name.
        int id;
        // If both next and prev are absent, only next is reported, because the checks run in
        // declaration order and stop at the first null.
        missingId: {
            id = R.id.pkg_page_info;
            TextView pkgPageInfo = ViewBindings.findChildViewById(rootView, id);
            if (pkgPageInfo == null) {
                break missingId;
            }

            id = R.id.pkg_page_next;
            MaterialButton pkgPageNext = ViewBindings.findChildViewById(rootView, id);
            if (pkgPageNext == null) {
                break missingId;
            }

            id = R.id.pkg_page_numbers;
            LinearLayout pkgPageNumbers = ViewBindings.findChildViewById(rootView, id);
            if (pkgPageNumbers == null) {
                break missingId;
            }

            id = R.id.pkg_page_prev;
            MaterialButton pkgPagePrev = ViewBindings.findChildViewById(rootView, id);
            if (pkgPagePrev == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so a layout whose root is another type throws
            // ClassCastException here rather than producing a missing-ID message.
            return new ItemPkgPageFooterBinding((LinearLayout) rootView, pkgPageInfo, pkgPageNext,
                    pkgPageNumbers, pkgPagePrev);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
