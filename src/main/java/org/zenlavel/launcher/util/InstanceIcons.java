/*
 * Shows an instance's saved icon in an `ImageView`. A Glide load for the saved icon path runs over
 * the cube drawable, which is set first and stays when there is no icon or the load cannot show
 * one.
 */
package org.zenlavel.launcher.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.GameVersion;

/**
 * Binds an instance's saved icon ({@link InstanceShortcutManager#getSavedIconUri}) onto
 * small icon ImageViews, falling back to the cube drawable when there is none.
 */
public final class InstanceIcons {

    private InstanceIcons() {
    }

    /**
     * @param target the instance whose icon to show, or null / no saved icon to show
     *               the cube badge.
     */
    public static void bind(ImageView into, GameVersion target) {
        // A null view is ignored, so callers may pass an optional view.
        if (into == null) return;
        // A null instance takes the same path as an instance with no saved icon and shows the
        // cube.
        bindUri(into, target == null
                ? null
                : InstanceShortcutManager.getSavedIconUri(into.getContext(), target));
    }

    /** {@link #bind} with the icon path already in hand. */
    public static void bindUri(ImageView into, String coverUri) {
        if (into == null) return;
        // Cancel any previous load into this view.
        Glide.with(into).clear(into);
        // Render the picture untinted.
        into.setImageTintList(null);
        into.clearColorFilter();
        // The cube is set before any load starts. The view shows it while the cover loads, and it
        // stays as the final image when there is no cover.
        into.setImageResource(R.drawable.ic_minecraft_cube);
        // Both null and empty paths count as no cover, so no request is made.
        boolean hasCover = coverUri != null && !coverUri.isEmpty();
        if (hasCover) {
            // The request loads the cover path into the view, and both fallback drawables on the
            // chain are the cube.
            RequestBuilder request = Glide.with(into).load(coverUri).circleCrop()
                    .placeholder(R.drawable.ic_minecraft_cube)
                    .error(R.drawable.ic_minecraft_cube);
            request.dontAnimate().into(into);
        }
    }
}
