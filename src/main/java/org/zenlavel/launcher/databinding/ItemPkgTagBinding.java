/*
 * Wraps the item_pkg_tag layout, whose root is itself a single TextView with no child lookups;
 * inflate creates it and bind wraps the root after a null check.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zenlavel.launcher.R;

public final class ItemPkgTagBinding {
    private final TextView rootView;

    private ItemPkgTagBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    /**
     * Returns the root typed as TextView, so callers can set its text without casting; getRoot
     * returns the same object as a View.
     */
    @NonNull
    public TextView getRootLayout() {
        return rootView;
    }

    @NonNull
    public static ItemPkgTagBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgTagBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_pkg_tag, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgTagBinding bind(@NonNull View rootView) {
        // An explicit check is needed here because there are no child lookups that would otherwise
        // fail first; a root that is not a TextView still throws ClassCastException on the cast
        // below.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new ItemPkgTagBinding((TextView) rootView);
    }
}
