// Stand-in for Material Components' com.google.android.material.button.MaterialButton (not served
// as a jar): a Button whose background is a rounded shape with a fill tint and a stroke, and whose
// icon sits at the start of the text with its own tint.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.google.android.material.shape.ShapeAppearanceModel;

public class MaterialButton extends Button {
    private GradientDrawable shape = new GradientDrawable();
    private ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel();
    private ColorStateList fill;
    private ColorStateList iconTint;
    private Drawable icon;
    private int insetTop;
    private int insetBottom;
    private int strokeWidth;
    private ColorStateList strokeColor = ColorStateList.valueOf(0);

    public MaterialButton(Context context) {
        this(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    /**
     * The app attributes in attrs, such as cornerRadius, strokeWidth, icon and insets, are not
     * read, insets start at zero and the fill falls back to colorAccent, whereas MaterialButton's
     * default style gives a colorPrimary fill and 6dp top and bottom insets.
     */
    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fill = super.getBackgroundTintList();
        if (fill == null) {
            TypedValue accent = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
            fill = ColorStateList.valueOf(accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && accent.type <= TypedValue.TYPE_LAST_COLOR_INT ? accent.data : 0xFF6200EE);
        }
        shape.setColor(fill);
        shape.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        Drawable[] drawables = getCompoundDrawablesRelative();
        icon = drawables[0];
        updateBackground();
    }

    private void updateBackground() {
        super.setBackgroundTintList(null);
        // Mutating a RippleDrawable draws copies of its layers, and setBackground mutates a tinted
        // background after handing it the button's state; mutated here, the copy is the shape the
        // setters change and it gets the button's state.
        Drawable background = new RippleDrawable(ColorStateList.valueOf(0x33808080),
                insetTop == 0 && insetBottom == 0 ? shape : new InsetDrawable(shape, 0, insetTop, 0, insetBottom),
                null).mutate();
        Drawable layer = ((RippleDrawable) background).getDrawable(0);
        shape = (GradientDrawable) (layer instanceof InsetDrawable ? ((InsetDrawable) layer).getDrawable() : layer);
        setBackground(background);
    }

    /** The fill colour of the button's shape. */
    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        fill = tint;
        shape.setColor(tint);
    }

    @Override
    public ColorStateList getBackgroundTintList() {
        return fill;
    }

    public void setCornerRadius(int radius) {
        shape.setCornerRadius(radius);
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        shape.setStroke(width, strokeColor);
    }

    public void setStrokeColor(ColorStateList color) {
        strokeColor = color;
        shape.setStroke(strokeWidth, color);
    }

    public void setInsetTop(int inset) {
        insetTop = inset;
        updateBackground();
    }

    public void setInsetBottom(int inset) {
        insetBottom = inset;
        updateBackground();
    }

    public ShapeAppearanceModel getShapeAppearanceModel() {
        return shapeAppearanceModel;
    }

    /**
     * The radii come from the button's size at the moment of the call and are not recomputed when
     * the button resizes, whereas MaterialButton's shape follows its bounds.
     */
    public void setShapeAppearanceModel(ShapeAppearanceModel model) {
        shapeAppearanceModel = model;
        shape.setCornerRadii(model.cornerRadii(new RectF(0, 0, getWidth(), getHeight())));
    }

    public void setIcon(Drawable drawable) {
        icon = drawable == null ? null : drawable.mutate();
        if (icon != null) {
            if (icon.getBounds().isEmpty()) {
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }
            if (iconTint != null) icon.setTintList(iconTint);
        }
        Drawable[] drawables = getCompoundDrawablesRelative();
        setCompoundDrawablesRelative(icon, drawables[1], drawables[2], drawables[3]);
    }

    public void setIconResource(int id) {
        setIcon(id == 0 ? null : getContext().getDrawable(id));
    }

    public void setIconPadding(int padding) {
        setCompoundDrawablePadding(padding);
    }

    public void setIconTint(ColorStateList tint) {
        iconTint = tint;
        if (icon != null) setIcon(icon);
    }
}
