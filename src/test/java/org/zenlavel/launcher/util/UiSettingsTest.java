/*
 * Checks under Robolectric that UiSettings.setBase keeps a separate base mode, color and opacity
 * for each appearance, and that the getters apply defaults and limits. It also checks that the
 * stored opacity becomes the alpha PersonalizationManager gives a view's glass background. The
 * boolean argument picks the appearance: true is the set stored under keys such as
 * base_opacity_dark, and writing the false set leaves it at its defaults.
 */
package org.zenlavel.launcher.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fresh view with a plain GradientDrawable is built on each call, so the alpha read back
     * depends only on the settings stored at that moment.
     */
    private int glassAlpha() {
        View view = new View(context);
        view.setBackground(new GradientDrawable());
        new PersonalizationManager(context).applyGlassToView(view);
        return view.getBackground().getAlpha();
    }

    @Test
    public void baseLayerIsKeptPerAppearanceAndReachesTheGlass() {
        UiSettings.setBase(context, false, UiSettings.BASE_COLOR, 0x123456, 40);
        assertEquals(UiSettings.BASE_COLOR, UiSettings.getBaseMode(context, false));
        // The color was stored as 0x123456 with no alpha byte and reads back as fully opaque.
        assertEquals(0xff123456, UiSettings.getBaseColor(context, false));
        assertEquals(40, UiSettings.getBaseOpacity(context, false));
        // 40 percent of 255 is 102.
        assertEquals(102, glassAlpha());
        UiSettings.setBase(context, false, UiSettings.BASE_THEME, 0x123456, 80);
        // In BASE_THEME mode at 80 the alpha is 80 percent of 255 = 204, so the glass alpha
        // follows the stored opacity in this mode too.
        assertEquals(204, glassAlpha());

        // These are the defaults of the untouched true set.
        assertEquals(UiSettings.BASE_NONE, UiSettings.getBaseMode(context, true));
        assertEquals(0xff18181b, UiSettings.getBaseColor(context, true));
        assertEquals(50, UiSettings.getBaseOpacity(context, true));
    }

    @Test
    public void unknownModeReadsAsNoneAndOpacityIsClamped() {
        // "glass" is not one of the BASE_ constants and 130 is above the range, so this checks
        // what the getters make of both.
        UiSettings.setBase(context, true, "glass", 0, 130);
        assertEquals(UiSettings.BASE_NONE, UiSettings.getBaseMode(context, true));
        assertEquals(100, UiSettings.getBaseOpacity(context, true));
        // Writing -5 straight into the "ui_prefs" file bypasses setBase, which shows that reading
        // also clamps the value, here to 0.
        context.getSharedPreferences("ui_prefs", Context.MODE_PRIVATE).edit().putInt("base_opacity_dark", -5).commit();
        assertEquals(0, UiSettings.getBaseOpacity(context, true));
    }
}
