/*
 * Sizes and places a floating menu inside a window. fit turns percentage size and per-thousand
 * position settings into pixel width, height and offset. columns picks a grid column count from
 * the body width. fraction converts a pixel offset back into the per-thousand scale that fit
 * reads.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

final class ModMenuGeometry {
    final int width;
    final int height;
    final int x;
    final int y;

    private ModMenuGeometry(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public static ModMenuGeometry fit(int windowWidth, int windowHeight, float density, int widthPercent, int heightPercent,
                               int positionXPermille, int positionYPermille) {
        // Window sizes below 1 become 1, so the later clamps never get an empty range.
        int safeWindowWidth = Math.max(1, windowWidth);
        int safeWindowHeight = Math.max(1, windowHeight);
        int idealWidth = Math.round(safeWindowWidth * clamp(widthPercent, 35, 100) / 100f);
        int idealHeight = Math.round(safeWindowHeight * clamp(heightPercent, 55, 100) / 100f);
        // The minimum is 320 by 210 scaled by density, capped at the window size: at density 2 in
        // a 600-wide window the minimum is min(600, 640) = 600, so the menu fills the width.
        int minimumWidth = Math.min(safeWindowWidth, Math.round(320f * density));
        int minimumHeight = Math.min(safeWindowHeight, Math.round(210f * density));
        int width = clamp(idealWidth, minimumWidth, safeWindowWidth);
        int height = clamp(idealHeight, minimumHeight, safeWindowHeight);
        // Position spreads over the leftover space: a 1000-wide window, width 400 and position 500
        // give round(600 * 0.5) = 300, which centres the menu.
        int x = Math.round((safeWindowWidth - width) * clamp(positionXPermille, 0, 1000) / 1000f);
        int y = Math.round((safeWindowHeight - height) * clamp(positionYPermille, 0, 1000) / 1000f);
        return new ModMenuGeometry(width, height, x, y);
    }

    public static int columns(int bodyWidth, float density, boolean compact) {
        // For example, body 800 at density 1.5 gives 800 / 381 = 2 columns.
        return compact ? 1 : clamp((int) (bodyWidth / Math.max(1f, 254f * density)), 1, 4);
    }

    public static int fraction(int value, int span) {
        // Zero or negative spans return the centre value 500; value 300 over span 600 gives 500.
        return span <= 0 ? 500 : clamp(Math.round(value * 1000f / span), 0, 1000);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
