// Stand-in for Material Components'
// com.google.android.material.progressindicator.LinearProgressIndicator (not served as a jar): a
// horizontal ProgressBar with an indicator colour and a track colour.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LinearProgressIndicator extends ProgressBar {
    public LinearProgressIndicator(Context context) {
        this(context, null);
    }

    public LinearProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /** Only the first colour is used: the stand-in draws a single-colour indicator. */
    public void setIndicatorColor(int... colors) {
        if (colors.length == 0) return;
        ColorStateList tint = ColorStateList.valueOf(colors[0]);
        setProgressTintList(tint);
        setIndeterminateTintList(tint);
    }

    public void setTrackColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setProgressCompat(int progress, boolean animated) {
        setProgress(progress, animated);
    }
}
