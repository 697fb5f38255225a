/*
 * Keeps content clear of display cutouts by adding padding. Each attach method stores the views'
 * resting padding in a Base, listens for window insets, turns the cutout into hole rects and, when
 * the relevant state changes, restores the resting padding. It then asks for a layout, and just
 * before the next draw pads whichever side faces each hole. Because padding is restored first,
 * nudges never pile up across changes.
 */
package org.zenlavel.launcher.ui.widget;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.zenlavel.launcher.R;

public final class CutoutAvoider {

  private static final float GAP_DP = 4f;

  /**
   * Used only by the shell page: padding is added only once the hole plus gap reaches this far
   * past the page's padded edge.
   */
  private static final float PAGE_CLEARANCE_DP = 30f;

  private CutoutAvoider() {
  }

  public static void attachToControls(View stage, View... touchControls) {
    Base base = new Base(touchControls);
    AtomicReference<List<Rect>> holes = new AtomicReference<>(new ArrayList<>());
    String[] applied = {null};
    Runnable apply = () -> {
      if (!stage.isAttachedToWindow() || stage.getWidth() == 0) return;
      // The key covers the holes plus each control's shown state and window rect, so a control
      // that moves or hides is checked again.
      StringBuilder sig = new StringBuilder(holes.get().toString());
      for (View c : touchControls) if (c != null) sig.append(c.isShown()).append(windowRect(c));
      String key = sig.toString();
      if (key.equals(applied[0])) return;
      applied[0] = key;
      // Only the controls' own padding changes, not their window rects, so the layout that follows
      // produces the same key and returns early.
      base.restore();
      beforeNextDraw(stage, () -> {
        int gap = Math.round(GAP_DP * stage.getResources().getDisplayMetrics().density);
        boolean moved = false;
        for (View c : touchControls) {
          if (c == null || !c.isShown() || c.getWidth() == 0) continue;
          for (Rect h : holes.get()) {
            // The hole's side is judged against the middle of the stage; the padding goes on that
            // side of each control.
            boolean left = h.centerX() < stage.getWidth() / 2;
            moved |= avoidInPage(c, h, left, gap, 0);
          }
        }
        return moved;
      });
    };
    ViewTreeObserver.OnGlobalLayoutListener sizeListener = apply::run;
    stage.getViewTreeObserver().addOnGlobalLayoutListener(sizeListener);
    stage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewDetachedFromWindow(View v) {
        if (v.getViewTreeObserver().isAlive()) {
          // Removed on detach so the observer stops calling apply for a view that has left the
          // window.
          v.getViewTreeObserver().removeOnGlobalLayoutListener(sizeListener);
        }
      }

      @Override
      public void onViewAttachedToWindow(View v) {
      }
    });
    stage.setOnApplyWindowInsetsListener((view, insets) -> {
      holes.set(holes(insets));
      // Clearing the key makes fresh insets always re-run, even when the computed key would match.
      applied[0] = null;
      apply.run();
      // Insets are passed on unchanged, not consumed.
      return insets;
    });
    stage.requestApplyInsets();
  }

  public static void attachToPage(View page) {
    Base base = new Base(null, page);
    String[] applied = {null};
    page.setOnApplyWindowInsetsListener((view, insets) -> {
      // Pages are checked only when the hole list changes, not when the page moves.
      List<Rect> holes = holes(insets);
      String key = holes.toString();
      if (key.equals(applied[0])) return insets;
      applied[0] = key;
      base.restore();
      beforeNextDraw(view, () -> {
        int gap = Math.round(GAP_DP * view.getResources().getDisplayMetrics().density);
        boolean moved = false;
        for (Rect h : holes) {
          boolean left = h.centerX() < view.getWidth() / 2;
          moved |= avoidInPage(view, h, left, gap, 0);
        }
        return moved;
      });
      return insets;
    });
    page.requestApplyInsets();
  }

  public static void attachToShell(View host) {
    View bar = host.findViewById(R.id.nav_bar_root);
    View page = host.findViewById(R.id.shell_content);
    // Either view may be missing; Base skips nulls and the checks below skip them too.
    Base base = new Base(bar, page);
    String[] applied = {null};

    host.setOnApplyWindowInsetsListener((view, insets) -> {
      List<Rect> holes = holes(insets);
      String key = holes.toString();
      if (key.equals(applied[0])) return insets;
      applied[0] = key;
      base.restore();
      beforeNextDraw(view, () -> {
        float density = view.getResources().getDisplayMetrics().density;
        int gap = Math.round(GAP_DP * density);
        int cushion = Math.round(PAGE_CLEARANCE_DP * density);
        boolean moved = false;
        for (Rect h : holes) {
          boolean left = h.centerX() < view.getWidth() / 2;
          if (bar != null) moved |= avoidInBar(bar, h, left, gap);
          if (page != null) moved |= avoidInPage(page, h, left, gap, cushion);
        }
        return moved;
      });
      return insets;
    });
    host.requestApplyInsets();
  }

  private static boolean avoidInBar(View bar, Rect hole, boolean leftSide, int gap) {
    Rect e = windowRect(bar);
    // The bar is only padded when the hole actually intersects it.
    if (!overlapsVertically(hole, e, 0) || !Rect.intersects(hole, e)) return false;
    if (leftSide) {
      // Example: hole right 120, gap 10, bar left 0 with padding 40 gives need 90, so the left
      // padding becomes 130.
      int need = (hole.right + gap) - (e.left + bar.getPaddingLeft());
      if (need <= 0) return false;
      bar.setPadding(bar.getPaddingLeft() + need, bar.getPaddingTop(), bar.getPaddingRight(), bar.getPaddingBottom());
    } else {
      int need = (e.right - bar.getPaddingRight()) - (hole.left - gap);
      if (need <= 0) return false;
      bar.setPadding(bar.getPaddingLeft(), bar.getPaddingTop(), bar.getPaddingRight() + need, bar.getPaddingBottom());
    }
    return true;
  }

  private static boolean avoidInPage(View page, Rect hole, boolean leftSide, int gap, int cushion) {
    Rect e = windowRect(page);
    // Only a vertical overlap is needed, so a hole beside the page in its band still pads it.
    if (!overlapsVertically(hole, e, 0)) return false;
    if (leftSide) {
      int need = (hole.right + gap) - (e.left + page.getPaddingLeft() + cushion);
      if (need <= 0) return false;
      page.setPadding(page.getPaddingLeft() + need, page.getPaddingTop(), page.getPaddingRight(), page.getPaddingBottom());
    } else {
      // Example at density 2 in the shell (gap 8, cushion 60): page right 2400, right padding 0,
      // hole left 2300 gives (2340) - (2292) = 48 of right padding.
      int need = (e.right - page.getPaddingRight() - cushion) - (hole.left - gap);
      if (need <= 0) return false;
      page.setPadding(page.getPaddingLeft(), page.getPaddingTop(), page.getPaddingRight() + need, page.getPaddingBottom());
    }
    return true;
  }

  /**
   * Runs a padding nudge just before the next frame draws. The nudge returns true when it changed
   * padding; that frame is then cancelled so the new layout is drawn instead. When it returns false
   * the frame draws as usual.
   */
  private static void beforeNextDraw(View view, BooleanSupplier nudge) {
    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // Removed first, so the nudge runs for one frame only.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return !nudge.getAsBoolean();
      }
    });
    // The layout request makes sure a frame follows, so the listener runs after the restored
    // padding is applied.
    view.requestLayout();
  }

  /**
   * The display's cutout hole regions, each narrowed to the bounds of the cutout path inside its
   * bounding rect where the path is available, else the plain bounding rect.
   */
  public static List<Rect> holes(WindowInsets insets) {
    List<Rect> holes = new ArrayList<>();
    DisplayCutout cutout = insets.getDisplayCutout();
    if (cutout == null) return holes;
    // getCutoutPath exists only from Android S, so older versions keep the plain bounding rects.
    Path slopedPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? cutout.getCutoutPath() : null;
    for (Rect bounds : cutout.getBoundingRects()) {
      if (bounds.isEmpty()) continue;
      Rect hole = new Rect(bounds);
      if (slopedPath != null) {
        Region region = new Region();
        // The path is clipped to this one rect, so each hole gets only its own part of the path.
        if (region.setPath(slopedPath, new Region(bounds)) && !region.isEmpty()) {
          hole = region.getBounds();
        }
      }
      holes.add(hole);
    }
    return holes;
  }

  private static boolean overlapsVertically(Rect hole, Rect zone, int breathing) {
    // Strict comparisons, so edges that only touch do not count; breathing widens the zone at both
    // ends.
    return hole.top < zone.bottom + breathing && hole.bottom + breathing > zone.top;
  }

  private static Rect windowRect(View view) {
    int[] loc = new int[2];
    view.getLocationInWindow(loc);
    // Uses window coordinates, the same frame the hole rects are compared in.
    return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
  }

  public static final class Base {

    /**
     * Resting padding per view, in left, top, right, bottom order.
     */
    private final Map<View, int[]> paddings = new HashMap<>();

    public Base(View first, View second) {
      this(new View[]{first, second});
    }

    /**
     * Captures the at-rest padding of the given views as the restore baseline.
     */
    public Base(View... views) {
      for (View v : views) {
        if (v != null) {
          paddings.put(v, new int[]{v.getPaddingLeft(), v.getPaddingTop(),
                  v.getPaddingRight(), v.getPaddingBottom()});
        }
      }
    }


    /**
     * Puts back the padding captured at construction, undoing every nudge made since.
     */
    public void restore() {
      for (Map.Entry<View, int[]> e : paddings.entrySet()) {
        int[] p = e.getValue();
        e.getKey().setPadding(p[0], p[1], p[2], p[3]);
      }
    }
  }
}
