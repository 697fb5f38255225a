/*
 * Draws a switch itself instead of using a button drawable. onDraw paints a pill track, its
 * outline and a round thumb, with colors and thumb position blended by position, which runs from 0
 * (off) to 1 (on). setChecked animates position when the view is attached and sets it directly
 * otherwise, and detaching cancels any animation and snaps to the checked state. setPalette
 * precomputes the off colors, and accessibility reports the view as a Switch.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ModMenuToggle extends CompoundButton{
private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
private final RectF track=new RectF();
private ModMenuTheme palette;
private float position;
private int offTrack,offThumb;
private ValueAnimator animator;
public ModMenuToggle(@NonNull Context context){this(context,null);}
public ModMenuToggle(@NonNull Context context,@Nullable AttributeSet attrs){
super(context,attrs);
setButtonDrawable(null);
setBackground(null);
setBackgroundTintList(null);
setPadding(0,0,0,0);
setMinWidth(dp(44));
setMinHeight(dp(40));
setFocusable(true);
setClickable(true);
// Gives the view a default palette straight away; ModMenuTheme.toggle later replaces it with the
// caller's theme.
setPalette(new ModMenuTheme(context));
position=isChecked()?1:0;
}
private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
/**
 * Snapping here keeps a reattached view from resuming at a half-animated position.
 */
@Override public void onDetachedFromWindow(){if(animator!=null)animator.cancel();position=isChecked()?1:0;super.onDetachedFromWindow();}
@Override public void onDraw(@NonNull Canvas canvas){
if(palette==null)return;
float width=dp(36),height=dp(21),left=(getWidth()-width)/2f,top=(getHeight()-height)/2f;
track.set(left,top,left+width,top+height);
paint.setStyle(Paint.Style.FILL);
paint.setColor(ModMenuTheme.mix(offTrack,palette.primary,position));
paint.setAlpha(isEnabled()?255:130);
canvas.drawRoundRect(track,height/2f,height/2f,paint);
paint.setStyle(Paint.Style.STROKE);
paint.setStrokeWidth(Math.max(1f,getResources().getDisplayMetrics().density));
paint.setColor(ModMenuTheme.mix(palette.outline,palette.primary,position));
canvas.drawRoundRect(track,height/2f,height/2f,paint);
paint.setStyle(Paint.Style.FILL);
paint.setColor(ModMenuTheme.mix(offThumb,0xfff8f8fa,position));
paint.setAlpha(isEnabled()?255:160);
// In RTL the thumb starts at the right end and travel is negative. With a 36dp by 21dp track, the
// thumb moves 15dp between its two end centers.
float travel=width-height;if(getLayoutDirection()==View.LAYOUT_DIRECTION_RTL)travel*=-1;float startX=getLayoutDirection()==View.LAYOUT_DIRECTION_RTL?left+width-height/2f:left+height/2f;
canvas.drawCircle(startX+travel*position,top+height/2f,dp(8),paint);
// The inset is negative, so the ring grows 2dp outside the track; track is set again at the start
// of every draw.
if(isFocused()){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(palette.accent);track.inset(-dp(2),-dp(2));canvas.drawRoundRect(track,dp(12),dp(12),paint);}
// The paint is shared across draws, so the disabled alpha must not carry over.
paint.setAlpha(255);
}
@Override public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);info.setClassName("android.widget.Switch");info.setCheckable(true);info.setChecked(isChecked());}
/**
 * Only a real change animates. Starting from the current position lets a reversal mid-animation
 * continue from where the thumb is, over 130 ms.
 */
@Override public void setChecked(boolean checked){boolean changed=checked!=isChecked();super.setChecked(checked);if(!changed)return;if(animator!=null)animator.cancel();float target=checked?1:0;if(!isAttachedToWindow()){position=target;invalidate();return;}animator=ValueAnimator.ofFloat(position,target);animator.setDuration(130);animator.addUpdateListener(animation->{position=(float)animation.getAnimatedValue();invalidate();});animator.start();}
/**
 * The off thumb must reach 3:1 contrast against the off track, a 65% blend of raised toward
 * outline.
 */
public void setPalette(@NonNull ModMenuTheme palette){this.palette=palette;offTrack=ModMenuTheme.mix(palette.raised,palette.outline,0.65f);offThumb=ModMenuTheme.readable(palette.secondary,offTrack,3,palette.dark?0xffffffff:0xff000000);invalidate();}
}
