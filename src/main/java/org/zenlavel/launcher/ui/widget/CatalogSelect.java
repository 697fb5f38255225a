/*
 * Shows the selected entry of a private copy of a string list on a trigger TextView, and on click
 * opens LauncherPopup.select over a snapshot of that list. The pick callback maps the popup index
 * back onto the current list, stores it through setSelected and only then tells the listener, so
 * the listener always sees the new selection in place.
 */
package org.zenlavel.launcher.ui.widget;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list-backed select field rendered as an anchored LauncherPopup. */
public final class CatalogSelect {
    public interface OnPick {
        void onPick(int position);
    }

    private final TextView trigger;
    private CharSequence title;
    private List<String> items = Collections.emptyList();
    private int selected;
    private OnPick listener;

    public CatalogSelect(TextView trigger, CharSequence title) {
        this.trigger = trigger;
        this.title = title;
        trigger.setOnClickListener(v -> open());
    }

    private void open() {
        if (items.isEmpty() || !trigger.isEnabled()) return;
        // The popup indexes this snapshot, so a setItems while it is open cannot shift what the
        // index means; e.g. snapshot [a,b,c], items now [c,a], raw 1 is "b", indexOf gives -1 and
        // the pick is dropped.
        List<String> snapshot = new ArrayList<>(items);
        LauncherPopup.select(trigger, title, snapshot, selected, raw -> {
            if (!trigger.isEnabled() || raw < 0 || raw >= snapshot.size()) return;
            int position = snapshot.equals(items) ? raw : items.indexOf(snapshot.get(raw));
            // Picking the entry that is already selected fires no listener.
            if (position < 0 || position == selected) return;
            setSelected(position);
            if (listener != null) listener.onPick(position);
        });
    }

    public int getSelected() { return selected; }

    public void setEnabled(boolean enabled) {
        trigger.setEnabled(enabled);
        trigger.setAlpha(enabled ? 1f : .5f);
    }

    public void setItems(List<String> values, int position) {
        items = new ArrayList<>(values == null ? Collections.emptyList() : values);
        setSelected(position);
    }

    public void setOnPick(OnPick listener) { this.listener = listener; }

    public void setSelected(int position) {
        // Clamps into range: with 3 items, 7 becomes 2 and -1 becomes 0; an empty list keeps 0 and
        // blanks the text.
        selected = items.isEmpty() ? 0 : Math.max(0, Math.min(position, items.size() - 1));
        trigger.setText(items.isEmpty() ? "" : items.get(selected));
    }

    public void setTitle(CharSequence title) { this.title = title; }
}
