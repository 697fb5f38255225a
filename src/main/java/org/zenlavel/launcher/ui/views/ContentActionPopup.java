/*
 * The action menu of one content row: a heading with the row's name, then one entry per action
 * (destructive ones in the danger colour). Backed by LauncherPopup.
 */
package org.zenlavel.launcher.ui.views;

import android.view.View;

import java.util.List;

import org.zenlavel.launcher.ui.widget.LauncherPopup;

public final class ContentActionPopup {
    private ContentActionPopup() {}

    public static final class Action {
        final int iconRes;
        final int labelRes;
        final boolean destructive;
        final Runnable onClick;

        public Action(int iconRes, int labelRes, boolean destructive, Runnable onClick) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.destructive = destructive;
            this.onClick = onClick;
        }
    }

    public static void show(View anchor, String title, List<Action> actions) {
        LauncherPopup popup = new LauncherPopup(anchor).section(title);
        for (int i = 0; i < actions.size(); i++) {
            Action a = actions.get(i);
            String label = anchor.getContext().getString(a.labelRes);
            if (a.destructive) popup.destructiveAction(i, label, a.iconRes);
            else popup.action(i, label, a.iconRes);
        }
        popup.onSelect(id -> actions.get(id).onClick.run()).show();
    }
}
