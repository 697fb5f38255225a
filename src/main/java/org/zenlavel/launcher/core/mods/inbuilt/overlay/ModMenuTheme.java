/*
 * Builds a color and size scheme from ModMenuPreferences and applies it to menu views. The
 * constructor settles light or dark, picks a preset row, and derives primary and accent colors
 * through contrast checks. The instance methods then restyle buttons, inputs, toggles, seek bars
 * and labels with dp-sized GradientDrawable and RippleDrawable shapes. wrap produces a MenuContext
 * carrying the same night mode and text scale, which dialog and textRatio rely on.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.zenlavel.launcher.R;

final class ModMenuTheme{
/**
 * Positions line up with PRESET_IDS, PRESET_NAMES and the rows of both color tables, so a new
 * preset needs an entry in every one of them.
 */
static final String[]PRESETS={"Graphite","Midnight","Ocean","Forest","Amethyst","Rose","Ember","Sandstone","Monokai"};
static final String[]PRESET_IDS={"graphite","midnight","ocean","forest","amethyst","rose","ember","sandstone","monokai"};
private static final int[]PRESET_NAMES={R.string.mm_palette_graphite,R.string.mm_palette_midnight,R.string.mm_palette_ocean,R.string.mm_palette_forest,R.string.mm_palette_amethyst,R.string.mm_palette_rose,R.string.mm_palette_ember,R.string.mm_palette_sandstone,R.string.mm_palette_monokai};
/**
 * Each row holds eight colors in the order the constructor reads them: surface, sidebar, raised,
 * selected, outline, text, secondary, default accent seed.
 */
private static final int[][]DARK_COLORS={{-15724528,-15592939,-15198181,-14540250,-13027010,-1,-6184534,-11382181},{-16117728,-16315368,-15590091,-14930612,-13416082,-1445633,-5982506,-8542209},{-16310749,-16378084,-15716294,-15186864,-13737363,-1836289,-6504505,-12200750},{-15654889,-15984624,-14929374,-13941200,-11967157,-985624,-5259610,-10303088},{-15069143,-15594720,-13951681,-12768425,-10269824,-594433,-4149809,-4287759},{-14150883,-14873322,-12836818,-11261121,-8829607,-4107,-2904900,-814670},{-14281457,-14873079,-12901351,-11193052,-8760264,-3097,-2969445,-546192},{-14343399,-14935277,-13159387,-11844046,-9673398,-330275,-3686496,-2505877},{-14408417,-15131882,-13618647,-12499913,-10460083,-460564,-4670051,-5712294}};
private static final int[][]LIGHT_COLORS={{-1184274,-920843,-1,-855308,-3026475,-15198181,-10329493,-11382181},{-1248769,-2168836,-394497,-2694401,-5718817,-15193268,-11574139,-12489513},{-1377800,-2756883,-459011,-3413016,-7160130,-15582656,-11963526,-15630969},{-1050903,-2102317,-196872,-2299190,-5389923,-14336984,-10718119,-14582964},{-725252,-1449995,-66561,-1714443,-4480046,-12769195,-8821364,-8171080},{-3852,-401175,-1284,-469278,-2579272,-11197384,-7381646,-4634509},{-3354,-597298,-776,-665672,-2509940,-11326697,-7182005,-4761050},{-461596,-1251892,-523,-1318471,-3688319,-12174046,-8687534,-7047894},{-789017,-1775408,-65546,-2234947,-5195126,-13419997,-9406121,-9796308}};
/**
 * radius and corner hold dp values; shape converts them when drawables are built.
 */
final int surface,sidebar,raised,selected,buttonColor,outline,text,secondary,primary,accent,radius,corner;
final boolean dark;
private final Context context;
public ModMenuTheme(@NonNull Context c){
context=c;
ModMenuPreferences p=new ModMenuPreferences(c);
// In follow-system mode (0) the night flag comes from Resources.getSystem() rather than the
// context, so a context whose uiMode was already overridden does not decide the result.
int mode=(p.mode()==0?Resources.getSystem().getConfiguration():c.getResources().getConfiguration()).uiMode&Configuration.UI_MODE_NIGHT_MASK;
// Mode 1 forces dark, mode 0 follows the system, and any other value gives light.
dark=p.mode()==1||(p.mode()==0&&mode==Configuration.UI_MODE_NIGHT_YES);
// The accent seed is the user's custom color when accentSource is 1, otherwise the preset's eighth
// entry. primary must reach 4.5:1 against white because primary buttons draw white text on it.
int[]palette=colors(p.palette(),dark);surface=palette[0];sidebar=palette[1];raised=palette[2];selected=palette[3];buttonColor=selected;outline=palette[4];text=palette[5];secondary=palette[6];int accentSeed=p.accentSource()==1?p.customAccent():palette[7];primary=readable(accentSeed,0xffffffff,4.5,0xff000000);
// accent only needs 3:1 against the raised color, and is pushed toward white in dark mode or black
// in light mode.
accent=readable(accentSeed,raised,3.0,dark?0xffffffff:0xff000000);radius=p.radius();
corner=p.elementRadius();}
/**
 * Out-of-range indexes clamp to the nearest preset, so -1 gives the first row and 20 the last. The
 * returned array is the static table row itself, so callers must not write into it.
 */
public static int[]colors(int palette,boolean dark){return(dark?DARK_COLORS:LIGHT_COLORS)[ModMenuGeometry.clamp(palette,0,PRESET_IDS.length-1)];}
@NonNull public static MaterialAlertDialogBuilder dialog(@NonNull Context c){return new MaterialAlertDialogBuilder(wrap(c),0);}
/**
 * Computes relative luminance: each channel is linearized with the sRGB curve, then weighted, so
 * white gives 1.0 and black 0.0.
 */
private static double luminance(int color){double[]w={0.2126,0.7152,0.0722};int[]c={Color.red(color),Color.green(color),Color.blue(color)};double l=0;for(int i=0;i<3;i++){double value=c[i]/255d;l+=w[i]*(value<=0.04045?value/12.92:Math.pow((value+0.055)/1.055,2.4));}return l;}
/**
 * Interpolates each channel linearly and drops alpha, so the result is always opaque. For example,
 * mixing black and white at 0.5 gives channels of round(127.5) = 128.
 */
public static int mix(int left,int right,float amount){return Color.rgb(Math.round(Color.red(left)*(1-amount)+Color.red(right)*amount),Math.round(Color.green(left)*(1-amount)+Color.green(right)*amount),Math.round(Color.blue(left)*(1-amount)+Color.blue(right)*amount));}
@NonNull public static String presetName(@NonNull Context context,int index){return context.getString(PRESET_NAMES[ModMenuGeometry.clamp(index,0,PRESET_NAMES.length-1)]);}
/** Blends the accent toward the swatch until it reaches the wanted contrast against the background. */
public static int readable(int accent,int background,double contrast,int swatch){double backgroundLum=luminance(background);int color=accent;for(int i=0;i<=100;i++){double colorLum=luminance(color);if((Math.max(backgroundLum,colorLum)+0.05)/(Math.min(backgroundLum,colorLum)+0.05)>=contrast)break;color=mix(accent,swatch,i/100f);}return color;}
/**
 * Walks LayerDrawable children recursively. Any other drawable type is left alone, and radius is
 * applied in pixels, unlike shape, which converts from dp.
 */
public static void round(@Nullable Drawable drawable,int radius){if(drawable instanceof GradientDrawable){((GradientDrawable)drawable).setCornerRadius(radius);return;}if(drawable instanceof LayerDrawable){LayerDrawable layers=(LayerDrawable)drawable;for(int i=0;i<layers.getNumberOfLayers();i++)round(layers.getDrawable(i),radius);}}
/**
 * Divides the preferred text scale by the scale already baked into a MenuContext's fontScale, so
 * sizes are not scaled twice. A preference of 120 gives 1.2 on a plain context and 1.0 inside a
 * MenuContext built at 120.
 */
public static float textRatio(@NonNull Context c){return new ModMenuPreferences(c).textScale()/(float)(c instanceof MenuContext?((MenuContext)c).scale:100);}
/**
 * An existing MenuContext is returned as is to avoid stacking fontScale again. Otherwise the
 * configuration is copied, only its night bits are replaced, and fontScale is multiplied by the
 * text scale percentage.
 */
@NonNull public static Context wrap(@NonNull Context c){if(c instanceof MenuContext)return c;ModMenuPreferences p=new ModMenuPreferences(c);Configuration configuration=new Configuration(c.getResources().getConfiguration());configuration.uiMode=(configuration.uiMode&~Configuration.UI_MODE_NIGHT_MASK)|(p.mode()==0?Resources.getSystem().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK:p.mode()==1?Configuration.UI_MODE_NIGHT_YES:Configuration.UI_MODE_NIGHT_NO);configuration.fontScale*=p.textScale()/100f;return new MenuContext(c,configuration,p.textScale());}
/**
 * Primary actions get white text on primary with no outline, and others get outlined buttonColor.
 * Clearing the tint list stops the theme from recoloring the new background. For Buttons, the
 * caps, the elevation animator and the minimum width are also reset.
 */
public void button(@NonNull TextView button,boolean primaryAction){button.setTextColor(primaryAction?0xffffffff:text);button.setBackgroundTintList(null);button.setBackground(touch(primaryAction?primary:buttonColor,corner,!primaryAction));button.setPadding(dp(10),dp(5),dp(10),dp(5));button.setMinHeight(dp(36));button.setMinimumHeight(dp(36));button.setTextSize(12*textRatio(context));button.setIncludeFontPadding(false);if(button instanceof Button){Button materialButton=(Button)button;materialButton.setAllCaps(false);materialButton.setStateListAnimator(null);materialButton.setMinWidth(0);materialButton.setMinimumWidth(0);}}
@NonNull public ColorStateList checked(int checkedColor,int normalColor){return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{checkedColor,normalColor});}
/**
 * The order of checks matters: CompoundButton extends Button, so plain Buttons are matched first
 * with that case excluded, and TextView comes last because every other case is also a TextView.
 * ViewGroups are then walked recursively.
 */
public void controls(@NonNull View view){if(view instanceof EditText)input((EditText)view);else if(view instanceof Button&&!(view instanceof CompoundButton))button((Button)view,false);else if(view instanceof CompoundButton)toggle((CompoundButton)view);else if(view instanceof SeekBar)seek((SeekBar)view);else if(view instanceof TextView)((TextView)view).setTextColor(text);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)controls(group.getChildAt(i));}}
public int dp(float value){return Math.round(value*context.getResources().getDisplayMetrics().density);}
public void input(@NonNull EditText input){input.setTextColor(text);input.setHintTextColor(secondary);input.setBackgroundTintList(null);input.setBackground(shape(buttonColor,corner,true));input.setPadding(dp(9),dp(5),dp(9),dp(5));input.setMinHeight(dp(38));input.setMinimumHeight(dp(38));input.setTextSize(12*textRatio(context));input.setIncludeFontPadding(false);}
@NonNull public TextView label(CharSequence text,float sp,boolean major){TextView label=new TextView(context);label.setText(text);label.setTextSize(sp*textRatio(context));label.setTextColor(major?this.text:secondary);label.setIncludeFontPadding(false);label.setTypeface(Typeface.create(major?"sans-serif-medium":"sans-serif",Typeface.NORMAL));return label;}
/**
 * opacity is a 0–100 percentage, clamped and converted to alpha. For example, 50 gives
 * round(127.5) = 128, which replaces surface's own alpha.
 */
@NonNull public GradientDrawable panel(int opacity){int alpha=Math.round(Math.max(0,Math.min(100,opacity))*2.55f);return shape((alpha<<24)|(surface&0xffffff),radius,true);}
/**
 * The fill sits in a ClipDrawable whose level is set here from the current progress, because a
 * newly assigned drawable would otherwise start at a stale level. With min 0, max 200 and progress
 * 50, the level is 2500 of 10000. A zero range gives level 0 and avoids dividing by zero. The
 * thumb offset is half the 16dp thumb, and setMinHeight is called only on API 29+.
 */
public void seek(@NonNull SeekBar seek){seek.setProgressTintList(null);seek.setProgressBackgroundTintList(null);seek.setThumbTintList(null);GradientDrawable track=shape(buttonColor,3,false);GradientDrawable fill=shape(accent,3,false);LayerDrawable progress=new LayerDrawable(new Drawable[]{track,new ClipDrawable(fill,Gravity.LEFT,ClipDrawable.HORIZONTAL)});progress.setId(0,android.R.id.background);progress.setId(1,android.R.id.progress);progress.setLayerHeight(0,dp(3));progress.setLayerHeight(1,dp(3));progress.setLayerGravity(0,Gravity.CENTER_VERTICAL);progress.setLayerGravity(1,Gravity.CENTER_VERTICAL);seek.setProgressDrawable(progress);int range=seek.getMax()-seek.getMin();progress.findDrawableByLayerId(android.R.id.progress).setLevel(range>0?Math.round((seek.getProgress()-seek.getMin())*10000f/range):0);GradientDrawable thumb=shape(dark?0xffe1e1e7:0xff555563,8,false);thumb.setSize(dp(16),dp(16));seek.setThumb(thumb);seek.setThumbOffset(dp(8));seek.setSplitTrack(false);int height=dp(36);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)seek.setMinHeight(height);seek.setMinimumHeight(height);seek.setPadding(dp(12),0,dp(12),0);}
/**
 * radiusDp is converted to pixels here, and a stroke always uses a 1dp line in the outline color.
 */
@NonNull public GradientDrawable shape(int color,float radiusDp,boolean stroke){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(radiusDp));if(stroke)drawable.setStroke(dp(1),outline);return drawable;}
/**
 * A ModMenuToggle paints itself from the palette, so it gets the palette directly. Other compound
 * buttons only get a checked/unchecked tint.
 */
public void toggle(CompoundButton button){button.setTextColor(text);button.setTextSize(12*textRatio(context));button.setMinHeight(dp(40));button.setMinimumHeight(dp(40));if(button instanceof ModMenuToggle)((ModMenuToggle)button).setPalette(this);else button.setButtonTintList(checked(accent,secondary));}
/**
 * The mask is an opaque shape with the same radius, so the ripple stays inside the rounded
 * corners.
 */
@NonNull public RippleDrawable touch(int color,float radiusDp,boolean stroke){return new RippleDrawable(ColorStateList.valueOf(dark?0x18ffffff:0x13000000),shape(color,radiusDp,stroke),shape(0xffffffff,radiusDp,false));}

public static final class MenuContext extends android.view.ContextThemeWrapper{
/**
 * The text scale percentage already multiplied into this context's fontScale, which textRatio
 * reads back.
 */
final int scale;
public MenuContext(@NonNull Context context,@NonNull Configuration configuration,int scale){super(context,R.style.Theme_Levi_ModMenu);this.scale=scale;applyOverrideConfiguration(configuration);}
}
}
