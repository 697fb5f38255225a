/*
 * Works out accent colours and checks them for contrast. `mix` blends channels linearly, and
 * `shade` uses it for fixed light and dark steps. `luminance` and `contrast` follow the WCAG
 * formulas. `readable` uses them to push an accent toward white or black until it clears a target
 * ratio, and `foreground` and `heading` apply that to fixed surfaces with the two thresholds.
 */
package org.zenlavel.launcher.util;

import android.graphics.Color;

/**
 * Accent color arithmetic: preset swatches, shades, WCAG luminance/contrast and
 * contrast-driven adjustment of accent-colored text.
 */
public final class ThemePalette {

    private ThemePalette() {
    }

    // ── contrast targets ──

    /** Background that accent text is checked against in dark mode. */
    private static final int SURFACE_DARK = 0xff27272a;
    /** Background that accent text is checked against in light mode. */
    private static final int SURFACE_LIGHT = 0xfff4f4f5;
    /**
     * Minimum contrast ratios passed to `readable`: the higher one is for body text, the lower for
     * headings.
     */
    private static final double ACCENT_TEXT = 4.6;
    private static final double ACCENT_HEADING = 3.1;

    /** The preset accents, FIRST = the default. */
    public static final int DEFAULT_ACCENT = 0xff10b981;
    public static final int[] PRESETS = {
            DEFAULT_ACCENT, 0xff3b82f6, 0xff8b5cf6, 0xfff59e0b, 0xffff6b8b,
            0xff06b6d4, 0xffffb900, 0xffff8c00, 0xffd13438, 0xff0078d7,
            0xff10893e, 0xff6b69d6, 0xff0099bc, 0xffe74856
    };

    /** Additional accent swatches shown beside {@link #PRESETS}. */
    public static final int[] MORE = {
            0xfff7630c,
            0xffca5010,
            0xffda3b01,
            0xffef6950,
            0xffff4343,
            0xffe81123,
            0xffea005e,
            0xffc30052,
            0xffe3008c,
            0xffbf0077,
            0xffc239b3,
            0xff9a0089,
            0xff0063b1,
            0xff8e8cd8,
            0xff8764b8,
            0xff744da9,
            0xffb146c2,
            0xff881798,
            0xff2d7d9a,
            0xff00b7c3,
            0xff038387,
            0xff00b294,
            0xff018574,
            0xff00cc6a,
            0xff7a7574,
            0xff5d5a58,
            0xff68768a,
            0xff515c6b,
            0xff567c73,
            0xff486860,
            0xff498205,
            0xff107c10,
            0xff767676,
            0xff4c4a48,
            0xff69797e
    };

    public static int mix(int a, int b, float t) {
        // `t` is clamped to 0..1. Alpha is dropped and `Color.rgb` makes the result opaque. For
        // example, a red channel of 0 mixed toward 255 at 0.5 gives 127.5, which rounds to 128.
        t = Math.max(0f, Math.min(1f, t));
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** Tailwind-style shades — mix toward white below 500, toward black above. */
    public static int shade(int base, int percent) {
        // 50–400 mix toward white and 600–950 toward black, with larger fractions further from
        // 500.
        return switch (percent) {
            case 50 -> mix(base, 0xffffff, 0.95f);
            case 100 -> mix(base, 0xffffff, 0.90f);
            case 200 -> mix(base, 0xffffff, 0.75f);
            case 300 -> mix(base, 0xffffff, 0.50f);
            case 400 -> mix(base, 0xffffff, 0.25f);
            case 600 -> mix(base, 0x000000, 0.15f);
            case 700 -> mix(base, 0x000000, 0.30f);
            case 800 -> mix(base, 0x000000, 0.50f);
            case 900 -> mix(base, 0x000000, 0.70f);
            case 950 -> mix(base, 0x000000, 0.85f);
            default -> base | 0xff000000; // any other level (500) is the base itself, opaque
        };
    }

    private static double channel(int rgb888) {
        final double c = rgb888 / 255.0;
        // Turns an 8-bit sRGB channel into linear light; 0.03928 is where the linear part of the
        // curve meets the power part.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** WCAG relative luminance, 0..1. */
    public static double luminance(int argb) {
        return 0.2126 * channel(Color.red(argb))
                + 0.7152 * channel(Color.green(argb))
                + 0.0722 * channel(Color.blue(argb));
    }

    public static double contrast(int a, int b) {
        final double la = luminance(a);
        final double lb = luminance(b);
        // Ratio from 1 to 21, the same whichever colour comes first; for example black on white
        // gives 1.05 / 0.05 = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /** Text color on accent fills: always white. */
    public static int onAccent(int accent) {
        return 0xFFFFFFFF;
    }

    /**
     * Lerp {@code accent} toward white (dark) or black (light) in 5% steps until it
     * clears {@code minRatio} against {@code background}. Returns the opaque accent
     * itself when it already qualifies, and the pole when no step does.
     */
    public static int readable(int accent, int background, boolean dark, double minRatio) {
        final int pole = dark ? 0xffffffff : 0xff000000;
        // The accent is made opaque before the first check, so an input without alpha is tested as
        // a full colour.
        int candidate = 0xff000000 | accent;
        for (int i = 0; i <= 20; i++) {
            // On pass i, the check sees the mix set on pass i-1, so the fractions tested run from
            // 0% to 95%. The 100% mix set on the last pass is the pole and is returned without a
            // check.
            if (contrast(candidate, background) >= minRatio) return candidate;
            candidate = mix(accent, pole, i * 0.05f);
        }
        return candidate;
    }

    /** Accent-colored body text, checked at {@value #ACCENT_TEXT}:1. */
    public static int foreground(int accent, boolean dark) {
        // Dark mode checks against the dark surface and lightens toward white; light mode checks
        // against the light surface and darkens toward black.
        return readable(accent, dark ? SURFACE_DARK : SURFACE_LIGHT, dark, ACCENT_TEXT);
    }

    /** Accent-colored headings (large text), checked at {@value #ACCENT_HEADING}:1. */
    public static int heading(int accent, boolean dark) {
        return readable(accent, dark ? SURFACE_DARK : SURFACE_LIGHT, dark, ACCENT_HEADING);
    }

    public static int withAlpha(int color, float alpha) {
        // Alpha is clamped to 0..1 and scaled to 0..255, so 0.5 becomes 128. Any alpha the colour
        // already had is replaced.
        return Color.argb(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
