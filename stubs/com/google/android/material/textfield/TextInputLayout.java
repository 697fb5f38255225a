// Stand-in for Material Components' com.google.android.material.textfield.TextInputLayout (not
// served as a jar): a vertical LinearLayout around an EditText that draws the text box (outlined,
// with corner radii and a stroke colour) and colours the EditText's hint.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Outlines only the first EditText added, by giving it a transparent stroked box as background in
 * outline mode; switching back to none leaves that box in place and the hint stays inside the
 * EditText, whereas Material's layout removes the outline and floats the hint as a label.
 */
public class TextInputLayout extends LinearLayout {
    public static final int BOX_BACKGROUND_NONE = 0;
    public static final int BOX_BACKGROUND_OUTLINE = 2;

    private final GradientDrawable box = new GradientDrawable();
    private int boxBackgroundMode = BOX_BACKGROUND_NONE;
    private int boxStrokeColor = 0xFF808080;
    private final int strokeWidth;
    private ColorStateList hintTextColor;
    private EditText editText;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        strokeWidth = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText && editText == null) {
            editText = (EditText) child;
            if (hintTextColor != null) editText.setHintTextColor(hintTextColor);
            applyBox();
        }
    }

    public void setBoxBackgroundMode(int mode) {
        boxBackgroundMode = mode;
        applyBox();
    }

    public void setBoxStrokeColor(int color) {
        boxStrokeColor = color;
        applyBox();
    }

    /** Radii of the box corners; start and end follow the layout direction. */
    public void setBoxCornerRadii(float topStart, float topEnd, float bottomStart, float bottomEnd) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float topLeft = rtl ? topEnd : topStart;
        float topRight = rtl ? topStart : topEnd;
        float bottomLeft = rtl ? bottomEnd : bottomStart;
        float bottomRight = rtl ? bottomStart : bottomEnd;
        box.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft});
        applyBox();
    }

    public void setDefaultHintTextColor(ColorStateList color) {
        hintTextColor = color;
        if (editText != null) editText.setHintTextColor(color);
    }

    private void applyBox() {
        if (editText == null || boxBackgroundMode != BOX_BACKGROUND_OUTLINE) return;
        box.setColor(0);
        box.setStroke(strokeWidth, boxStrokeColor);
        editText.setBackground(box);
    }
}
