// Stand-in for Material Components' com.google.android.material.shape.ShapeAppearanceModel (not
// served as a jar): the corner treatments and sizes of a shape, built through its Builder.
package com.google.android.material.shape;

import android.graphics.RectF;

/**
 * Holds four corner treatments and sizes set through the Builder, square with zero size by
 * default; cornerRadii, which Material's class lacks, turns them into GradientDrawable radii,
 * where only a RoundedCornerTreatment corner gets its size and any other treatment gets 0, so a
 * rounded top left of 12 on square corners gives {12, 12, 0, 0, 0, 0, 0, 0}.
 */
public class ShapeAppearanceModel {
    final CornerTreatment topLeftCorner, topRightCorner, bottomRightCorner, bottomLeftCorner;
    final CornerSize topLeftCornerSize, topRightCornerSize, bottomRightCornerSize, bottomLeftCornerSize;

    private ShapeAppearanceModel(Builder b) {
        topLeftCorner = b.topLeftCorner;
        topRightCorner = b.topRightCorner;
        bottomRightCorner = b.bottomRightCorner;
        bottomLeftCorner = b.bottomLeftCorner;
        topLeftCornerSize = b.topLeftCornerSize;
        topRightCornerSize = b.topRightCornerSize;
        bottomRightCornerSize = b.bottomRightCornerSize;
        bottomLeftCornerSize = b.bottomLeftCornerSize;
    }

    public ShapeAppearanceModel() {
        this(new Builder());
    }

    public Builder toBuilder() {
        Builder b = new Builder();
        b.topLeftCorner = topLeftCorner;
        b.topRightCorner = topRightCorner;
        b.bottomRightCorner = bottomRightCorner;
        b.bottomLeftCorner = bottomLeftCorner;
        b.topLeftCornerSize = topLeftCornerSize;
        b.topRightCornerSize = topRightCornerSize;
        b.bottomRightCornerSize = bottomRightCornerSize;
        b.bottomLeftCornerSize = bottomLeftCornerSize;
        return b;
    }

    /**
     * The eight radii (x, y per corner, clockwise from the top left) for the bounds, as
     * GradientDrawable.setCornerRadii takes them; square corners are 0.
     */
    public float[] cornerRadii(RectF bounds) {
        float tl = radius(topLeftCorner, topLeftCornerSize, bounds);
        float tr = radius(topRightCorner, topRightCornerSize, bounds);
        float br = radius(bottomRightCorner, bottomRightCornerSize, bounds);
        float bl = radius(bottomLeftCorner, bottomLeftCornerSize, bounds);
        return new float[]{tl, tl, tr, tr, br, br, bl, bl};
    }

    private static float radius(CornerTreatment corner, CornerSize size, RectF bounds) {
        return corner instanceof RoundedCornerTreatment ? size.getCornerSize(bounds) : 0f;
    }

    public static final class Builder {
        private CornerTreatment topLeftCorner = new CornerTreatment();
        private CornerTreatment topRightCorner = new CornerTreatment();
        private CornerTreatment bottomRightCorner = new CornerTreatment();
        private CornerTreatment bottomLeftCorner = new CornerTreatment();
        private CornerSize topLeftCornerSize = new AbsoluteCornerSize(0f);
        private CornerSize topRightCornerSize = new AbsoluteCornerSize(0f);
        private CornerSize bottomRightCornerSize = new AbsoluteCornerSize(0f);
        private CornerSize bottomLeftCornerSize = new AbsoluteCornerSize(0f);

        public Builder setTopLeftCorner(CornerTreatment corner) { topLeftCorner = corner; return this; }
        public Builder setTopRightCorner(CornerTreatment corner) { topRightCorner = corner; return this; }
        public Builder setBottomRightCorner(CornerTreatment corner) { bottomRightCorner = corner; return this; }
        public Builder setBottomLeftCorner(CornerTreatment corner) { bottomLeftCorner = corner; return this; }
        public Builder setTopLeftCornerSize(CornerSize size) { topLeftCornerSize = size; return this; }
        public Builder setTopRightCornerSize(CornerSize size) { topRightCornerSize = size; return this; }
        public Builder setBottomRightCornerSize(CornerSize size) { bottomRightCornerSize = size; return this; }
        public Builder setBottomLeftCornerSize(CornerSize size) { bottomLeftCornerSize = size; return this; }

        public ShapeAppearanceModel build() {
            return new ShapeAppearanceModel(this);
        }
    }
}
