/*
 * Robolectric tests of the selection widgets, each inflated from its real layout through show().
 * They cover SegmentedControl and SettingsNavigationView marking one segment and reporting taps.
 * They also cover CatalogSelect's popup of choices and LauncherPopup's search-filtered list.
 * Clicks and text changes are driven directly, and the newest popup is fetched from the
 * application shadow.
 */
package org.zenlavel.launcher.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.util.ThemePalette;

@RunWith(RobolectricTestRunner.class)
public class SelectionWidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Inflates into a fresh host, makes it the content view and runs pending main-looper work so
     * the views are attached before lookup.
     */
    private View show(int layout) {
        FrameLayout host = new FrameLayout(activity);
        activity.getLayoutInflater().inflate(layout, host);
        activity.setContentView(host);
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void segmentedControlSelectsOneSegmentAndReportsTaps() {
        SegmentedControl tabs = show(R.layout.view_pkg_catalog_header).findViewById(R.id.pkg_header_tabs);
        List<Integer> picked = new ArrayList<>();
        // Every reported index is appended, so a repeat report would show as a second entry.
        tabs.setOnSegmentSelectedListener(picked::add);
        tabs.setItems("Browse", "Installed", "Updates");
        // setItems selects the first segment without reporting it, since picked holds only the
        // later 2.
        assertEquals(0, tabs.getSelectedIndex());
        // Tapping the already-selected segment again must not report a second time.
        tabs.getSegment(2).performClick();
        tabs.getSegment(2).performClick();
        assertEquals(Arrays.asList(2), picked);
        assertTrue(tabs.getSegment(2).isSelected());
        assertFalse(tabs.getSegment(0).isSelected());
        // The selected segment's text is expected in opaque white.
        assertEquals(0xffffffff, tabs.getSegment(2).getCurrentTextColor());
        // Re-building keeps the selection in range without a report.
        tabs.setItems("A", "B");
        // Index 2 does not exist among two items and ends at 1, the last one, while picked still
        // has one entry.
        assertEquals(1, tabs.getSelectedIndex());
        assertEquals(1, picked.size());
    }

    @Test
    public void settingsNavigationMarksTheChosenSectionAndNotifiesOnlyOnChange() {
        SettingsNavigationView nav = show(R.layout.view_settings_sections).findViewById(R.id.personalize_tabs);
        List<Integer> picked = new ArrayList<>();
        nav.setOnSegmentSelectedListener(picked::add);
        nav.setItems("Theme", "Wallpaper", "Seasonal");
        // Choosing 0 with false is not reported, as picked later holds only 1.
        nav.setSelectedIndex(0, false);
        nav.getSegment(1).performClick();
        nav.getSegment(1).performClick();
        assertEquals(Arrays.asList(1), picked);
        assertTrue(nav.getSegment(1).isSelected());
        assertFalse(nav.getSegment(0).isSelected());
        // The selected text colour must equal the palette foreground of the current accent with
        // the false flag.
        assertEquals(ThemePalette.foreground(UiKit.accent(activity), false), nav.getSegment(1).getCurrentTextColor());
        nav.setVertical(true);
        // In vertical mode each segment spans the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, nav.getSegment(0).getLayoutParams().width);
    }

    /**
     * Finds the popup's ListView when it is the content view itself or a direct child of it;
     * anything nested deeper ends in the AssertionError.
     */
    private static ListView list(PopupWindow window) {
        View content = window.getContentView();
        if (content instanceof ListView) return (ListView) content;
        ViewGroup group = (ViewGroup) content;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) return (ListView) group.getChildAt(i);
        }
        throw new AssertionError("no list in the popup");
    }

    @Test
    public void selectFieldOpensAPopupOfChoicesAndTakesThePick() {
        TextView trigger = show(R.layout.view_pkg_browse_filters).findViewById(R.id.pkg_spinner_sort);
        CatalogSelect select = new CatalogSelect(trigger, "Sort by");
        select.setItems(Arrays.asList("Popular", "Newest", "Updated"), 0);
        int[] picked = {-1};
        select.setOnPick(position -> picked[0] = position);
        trigger.performClick();
        // Taken as the newest popup the application shadow has recorded after the click.
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ListView rows = list(window);
        // A heading, then one row per value.
        assertEquals(4, rows.getAdapter().getCount());
        // The heading row is disabled and so cannot be picked.
        assertFalse(rows.getAdapter().isEnabled(0));
        // Adapter row 3 holds the third value; the heading shifts positions by one, so the pick
        // reported is value index 2.
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
        assertEquals(2, picked[0]);
        assertEquals("Updated", trigger.getText().toString());
        // A pick writes the chosen value into the trigger and dismisses the popup.
        assertFalse(window.isShowing());
    }

    @Test
    public void longPopupsFilterTheirRowsThroughASearchField() {
        TextView trigger = show(R.layout.view_pkg_browse_filters).findViewById(R.id.pkg_spinner_game);
        List<String> versions = new ArrayList<>();
        for (int i = 0; i < 12; i++) versions.add("1.21." + i);
        LauncherPopup.select(trigger, "Game version", versions, 0, id -> { });
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView rows = list(window);
        // All 12 values are rows, with no heading counted, and this length brings a search field.
        assertEquals(12, rows.getAdapter().getCount());
        // The search field is found by position: the second child of the first child of the
        // popup's content view.
        EditText search = (EditText) ((ViewGroup) ((ViewGroup) window.getContentView()).getChildAt(0)).getChildAt(1);
        // Surrounding spaces in the query are ignored when matching.
        search.setText("  1.21.1");
        // 1.21.1, 1.21.10, 1.21.11
        assertEquals(3, rows.getAdapter().getCount());
        search.setText("zzz");
        // With no match the list keeps one placeholder row whose text is the no-matches string.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(activity.getString(R.string.popup_no_matches),
                ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
    }
}
