// Stand-in for Material Components' com.google.android.material.shape.CornerSize (not served as
// a jar): the size of a shape's corner for given bounds.
package com.google.android.material.shape;

import android.graphics.RectF;

public interface CornerSize {
    float getCornerSize(RectF bounds);
}
