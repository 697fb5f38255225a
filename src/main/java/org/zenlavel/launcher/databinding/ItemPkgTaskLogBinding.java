/*
 * Wraps the item_pkg_task_log layout, whose root is a single TextView, so bind needs no child
 * lookups and only checks and casts the root.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zenlavel.launcher.R;

public final class ItemPkgTaskLogBinding {
    private final TextView rootView;

    private ItemPkgTaskLogBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    /**
     * Gives the root as a TextView so its text can be set directly; getRoot returns the same
     * object widened to View.
     */
    @NonNull
    public TextView getRootLayout() {
        return rootView;
    }

    @NonNull
    public static ItemPkgTaskLogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgTaskLogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_pkg_task_log, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgTaskLogBinding bind(@NonNull View rootView) {
        // A null root fails here with the message "rootView"; a root that is not a TextView fails
        // on the cast below with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new ItemPkgTaskLogBinding((TextView) rootView);
    }
}
