/*
 * Keeps a rounded-rectangle path matching the view's current size and clips all child drawing to
 * it. The path is rebuilt whenever the size or the radius changes, so dispatchDraw always clips to
 * the latest bounds.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**Clips the menu root to its measured rounded-rectangle shape.*/
public final class ModMenuSurface extends FrameLayout{
@NonNull
private final Path clip=new Path();
/**
 * Passed straight to addRoundRect, so it is in pixels; it stays zero, giving square corners, until
 * setRadius is called.
 */
private float radius;
/** @noinspection unused*/
public ModMenuSurface(@NonNull Context c,@Nullable AttributeSet a){super(c,a);}
private void updateClip(){
clip.reset();
clip.addRoundRect(new RectF(0,0,getWidth(),getHeight()),radius,radius,Path.Direction.CW);
}
@Override
public void dispatchDraw(@NonNull Canvas canvas){
// Saving and restoring to this count keeps the clip limited to the children's drawing.
int save=canvas.save();
canvas.clipPath(clip);
super.dispatchDraw(canvas);
canvas.restoreToCount(save);
}
@Override
public void onSizeChanged(int w,int h,int oldw,int oldh){
super.onSizeChanged(w,h,oldw,oldh);
updateClip();
}
public void setRadius(float r){
radius=r;
updateClip();
invalidate();
}
}
