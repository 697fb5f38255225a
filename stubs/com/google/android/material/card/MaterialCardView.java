// Stand-in for Material Components' com.google.android.material.card.MaterialCardView (not served
// as a jar): a FrameLayout with a rounded card background.
package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {
    public MaterialCardView(Context context) {
        this(context, null);
    }

    /**
     * Card attributes in attrs are not read and no elevation or stroke is set, unlike
     * MaterialCardView, whose style gives it an elevation.
     */
    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            GradientDrawable card = new GradientDrawable();
            android.util.TypedValue surface = new android.util.TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorBackground, surface, true);
            card.setColor(surface.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT
                    && surface.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT ? surface.data : 0xFFFFFFFF);
            card.setCornerRadius(12 * context.getResources().getDisplayMetrics().density);
            setBackground(card);
        }
        setClipToOutline(true);
    }
}
