// Stand-in for Material Components' com.google.android.material.chip.Chip (not served as a jar):
// a compound button drawn as a pill with a fill, a stroke, an optional start icon and an optional
// close icon at the end that reports its own clicks.
package com.google.android.material.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.CheckBox;

public class Chip extends CheckBox {
    private final GradientDrawable shape = new GradientDrawable();
    /**
     * Chips start checkable here, whereas a Chip in its default action style is not checkable.
     */
    private boolean checkable = true;
    private Drawable chipIcon;
    private int chipIconSize = -1;
    private boolean chipIconVisible = true;
    private Drawable closeIcon;
    private OnClickListener closeListener;
    private float strokeWidth;
    private ColorStateList strokeColor = ColorStateList.valueOf(0);

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setButtonDrawable(null);
        setGravity(Gravity.CENTER_VERTICAL);
        shape.setCornerRadius(16 * density);
        shape.setColor(0x1F000000);
        setBackground(shape);
        int h = Math.round(12 * density);
        setPadding(h, Math.round(6 * density), h, Math.round(6 * density));
        setMinHeight(Math.round(32 * density));
        setCompoundDrawablePadding(Math.round(6 * density));
    }

    /**
     * This raises the chip's own minimum height, so the pill itself grows, whereas Chip keeps the
     * visible pill at its size and adds a transparent inset to reach the 48dp touch target.
     */
    public void setEnsureMinTouchTargetSize(boolean ensure) {
        float density = getResources().getDisplayMetrics().density;
        setMinHeight(Math.round((ensure ? 48 : 32) * density));
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        if (!checkable) setChecked(false);
    }

    @Override
    public void toggle() {
        if (checkable) super.toggle();
    }

    public void setChipBackgroundColor(ColorStateList color) {
        shape.setColor(color);
    }

    public void setChipStrokeWidth(float width) {
        strokeWidth = width;
        shape.setStroke(Math.round(width), strokeColor);
    }

    public void setChipStrokeColor(ColorStateList color) {
        strokeColor = color;
        shape.setStroke(Math.round(strokeWidth), color);
    }

    public void setChipIcon(Drawable icon) {
        chipIcon = icon;
        updateIcons();
    }

    public void setChipIconSize(float size) {
        chipIconSize = Math.round(size);
        updateIcons();
    }

    public void setChipIconVisible(boolean visible) {
        chipIconVisible = visible;
        updateIcons();
    }

    public void setCloseIconVisible(boolean visible) {
        closeIcon = visible ? getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel) : null;
        updateIcons();
    }

    public void setOnCloseIconClickListener(OnClickListener listener) {
        closeListener = listener;
    }

    private void updateIcons() {
        Drawable start = chipIconVisible ? chipIcon : null;
        float density = getResources().getDisplayMetrics().density;
        if (start != null) {
            int size = chipIconSize >= 0 ? chipIconSize : Math.round(18 * density);
            start.setBounds(0, 0, size, size);
        }
        if (closeIcon != null) {
            int size = Math.round(18 * density);
            closeIcon.setBounds(0, 0, size, size);
            closeIcon.setTintList(getTextColors());
        }
        setCompoundDrawablesRelative(start, null, closeIcon, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closeIcon != null && closeListener != null && onCloseIcon(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                closeListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean onCloseIcon(MotionEvent event) {
        int iconRight = getWidth() - getPaddingEnd();
        int iconLeft = iconRight - closeIcon.getBounds().width();
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            iconLeft = getPaddingStart();
            iconRight = iconLeft + closeIcon.getBounds().width();
        }
        return event.getX() >= iconLeft && event.getX() <= iconRight;
    }
}
