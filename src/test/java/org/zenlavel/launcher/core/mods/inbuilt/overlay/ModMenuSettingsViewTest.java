/*
 * Drives the mod menu's settings panel inside a Robolectric MainActivity by clicks, slider key
 * presses, touch drags and key events, then checks both what is stored in the
 * mod_menu_wind_appearance preferences and the live effect on the menu view. The helpers take the
 * menu window as the content view's last child and a popover as the window's last child, find
 * views by text or content description, and idle the main looper after each input so posted work
 * has run before any assertion.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mojang.minecraftpe.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.mods.inbuilt.manager.InbuiltModManager;

/**
 * A 720 by 400 dp landscape screen keeps the window size fixed, so the width and layout checks do
 * not depend on the default device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h400dp-land")
public class ModMenuSettingsViewTest {
    private MainActivity game;
    private SharedPreferences prefs;

    @Before
    public void openGame() {
        // setup() takes the activity through create, start and resume; the reopen test calls this
        // method again to rebuild the views over the same stored preferences.
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = game.getSharedPreferences("mod_menu_wind_appearance", 0);
    }

    @Test
    public void settingsPanelStoresEachChoiceAndAppliesItLive() {
        click(find(window(), "Layout"));
        assertEquals(1, prefs.getInt("settings_page", 0));
        assertEquals(press(find(window(), "Menu width", SeekBar.class)), prefs.getInt("width", 0));
        assertTrue(menu().getLayoutParams().width < window().getWidth());

        click(find(window(), "Appearance"));
        click(game.findViewById(R.id.menu_mode_light));
        assertEquals(2, prefs.getInt("theme", 0));
        assertTrue(game.findViewById(R.id.menu_mode_light).isSelected());
        // Picking a preset accent stores the color with full alpha and records accent_source as 1.
        click(find(window(), "#487CE8"));
        assertEquals(0xFF487CE8, prefs.getInt("accent", 0));
        assertEquals(1, prefs.getInt("accent_source", 0));
        float textSize = find(window(), "Text size", TextView.class).getTextSize();
        // The drag ends at the slider's left end, which stores a text scale of 85 and shrinks the
        // label.
        drag(find(window(), "Text size", SeekBar.class));
        assertEquals(85, prefs.getInt("text_scale", 0));
        assertTrue(find(window(), "Text size", TextView.class).getTextSize() < textSize);
        int radius = press(find(window(), "Window corners", SeekBar.class));
        assertEquals(radius, prefs.getInt("radius", 0));
        assertEquals(new ModMenuTheme(game).dp(radius), ((GradientDrawable) menu().getBackground()).getCornerRadius(), 0);
        int opacity = press(game.findViewById(R.id.seekbar_mod_menu_opacity));
        assertEquals(opacity, InbuiltModManager.getInstance(game).getModMenuOpacity());
        // Opacity is scaled to the background alpha by 2.55, so 100 gives 255 and 40 gives 102 in
        // the color's top byte.
        assertEquals(Math.round(opacity * 2.55f), ((GradientDrawable) menu().getBackground()).getColor().getDefaultColor() >>> 24);
    }

    @Test
    public void pauseMenuOnlyAndNotificationsKeepTheirStateAcrossAReopen() {
        // Each switch is flipped once from its stored state; the checks after the reopen expect
        // pause-menu-only on and notifications off.
        click(find(window(), "Floating button"));
        click(game.findViewById(R.id.switch_pause_menu_only));
        click(find(window(), "Notifications"));
        click(game.findViewById(R.id.switch_notifications));
        click(find(window(), "Show sample"));
        assertEquals(1, window().getChildCount());
        // Rebuilding the activity recreates every view, so the switch states below can only come
        // from what was stored.
        openGame();
        assertTrue(((CompoundButton) game.findViewById(R.id.switch_pause_menu_only)).isChecked());
        assertFalse(((CompoundButton) game.findViewById(R.id.switch_notifications)).isChecked());
    }

    @Test
    public void popoversOpenOverTheMenuAndTakeRoutedKeys() {
        click(game.findViewById(R.id.setting_menu_palette));
        click(popover().findViewWithTag("palette:ocean"));
        assertEquals("ocean", prefs.getString("palette_id", null));
        assertEquals("Ocean", ((TextView) game.findViewById(R.id.menu_palette_value)).getText().toString());

        // A five-digit hex sets an error on the field; a six-digit one is stored with full alpha,
        // giving 0xFF123456.
        click(find(window(), "#737380"));
        EditText hex = first(popover(), EditText.class);
        hex.setText("#12345");
        click(find(popover(), "OK"));
        assertNotNull(hex.getError());
        hex.setText("#123456");
        click(find(popover(), "OK"));
        assertEquals(0xFF123456, prefs.getInt("accent", 0));

        AtomicInteger picked = new AtomicInteger(-1);
        String[] options = {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliett"};
        // Filtering by ho leaves Echo and Hotel and hides Alpha; the listener gets Echo's index in
        // the full array, 4, not its position 0 in the filtered list.
        ModMenuDialogs.choices(menu(), "Pick", options, 0, null, picked::set);
        ShadowLooper.idleMainLooper();
        first(popover(), EditText.class).setText("ho");
        assertTrue(found(popover(), "Alpha").isEmpty());
        click(find(popover(), "Echo"));
        assertEquals(4, picked.get());

        click(find(window(), "Controls"));
        // The keybind row captures the next key sent through the activity: K is stored, its name
        // is shown in the row, and the capture popover is gone.
        click(game.findViewById(R.id.setting_mod_menu_keybind));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K));
        assertEquals(KeyEvent.KEYCODE_K, InbuiltModManager.getInstance(game).getModMenuKeybind());
        assertEquals(ModMenuDialogs.keyName(KeyEvent.KEYCODE_K), ((TextView) game.findViewById(R.id.mod_menu_keybind_value)).getText().toString());
        assertEquals(1, window().getChildCount());
        ModMenuDialogs.choices(menu(), "Pick", options, 0, null, picked::set);
        // A back press while the list is open closes only that popover and does not finish the
        // activity.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, window().getChildCount());
        assertFalse(game.isFinishing());
    }

    private ViewGroup window() {
        ViewGroup content = game.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private View menu() {
        return game.findViewById(R.id.mod_menu_container);
    }

    /**
     * Popovers are added after the menu, so the last child is the newest; the assertion fails when
     * none is open.
     */
    private ViewGroup popover() {
        assertTrue(window().getChildCount() > 1);
        return (ViewGroup) window().getChildAt(window().getChildCount() - 1);
    }

    private static ArrayList<View> found(ViewGroup in, String text) {
        ArrayList<View> found = new ArrayList<>();
        in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    private static View find(ViewGroup in, String text) {
        return find(in, text, View.class);
    }

    private static <T extends View> T find(ViewGroup in, String text, Class<T> type) {
        for (View view : found(in, text)) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError(text);
    }

    /**
     * Depth-first in child order, testing the view itself before its children; null when nothing
     * in the tree matches.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Drags the slider's thumb right, then to its left end, and lifts, as a finger would. */
    private void drag(SeekBar seek) {
        // Scrolls the slider into view first so the touch coordinates computed from its window
        // location fall on it.
        seek.requestRectangleOnScreen(new Rect(0, 0, seek.getWidth(), seek.getHeight()), true);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        seek.getLocationInWindow(at);
        float y = at[1] + seek.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, at[0] + seek.getWidth() / 2f, y);
        touch(MotionEvent.ACTION_MOVE, at[0] + seek.getWidth() * 3 / 4f, y);
        touch(MotionEvent.ACTION_MOVE, at[0], y);
        touch(MotionEvent.ACTION_UP, at[0], y);
    }

    private void touch(int action, float x, float y) {
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Moves the slider one step down as a user would; returns its new value. */
    private static int press(SeekBar seek) {
        int before = seek.getProgress();
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ShadowLooper.idleMainLooper();
        assertTrue(seek.getProgress() < before);
        return seek.getProgress();
    }
}
