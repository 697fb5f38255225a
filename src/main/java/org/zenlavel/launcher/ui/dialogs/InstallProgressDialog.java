/*
 * A launcher dialog for a long step: a title, a status line and a 0..100 progress bar. Whether it
 * can be cancelled and what a cancel does are the caller's (Dialog.setCancelable and
 * setOnCancelListener).
 */
package org.zenlavel.launcher.ui.dialogs;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class InstallProgressDialog extends CustomAlertDialog {
    private final TextView status;
    private final ProgressBar bar;

    public InstallProgressDialog(Activity activity) {
        super(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(activity);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        body.addView(status);
        body.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setCustomView(body);
        setCancelable(false);
    }

    public void setStatusText(String text) {
        status.setText(text);
    }

    public void setProgress(int percent) {
        bar.setProgress(Math.max(0, Math.min(100, percent)));
    }
}
