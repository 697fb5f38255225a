/*
 * The launcher's own alert dialog: a title with an optional icon, a message, an optional custom
 * view, an optional item list and up to three buttons, set up fluently before show(). A button
 * click or an item pick dismisses the dialog and then runs the caller's listener; callers that
 * must keep the dialog open replace the button's click listener after show(). LauncherDialogs
 * gives it the shared surface and window styling, while the buttons keep the style set here.
 */
package org.zenlavel.launcher.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.zenlavel.launcher.R;

public class CustomAlertDialog extends Dialog {
    private final TextView title;
    private final TextView message;
    private final ImageView icon;
    private final FrameLayout custom;
    private final ListView items;
    private final Button positive;
    private final Button negative;
    private final Button neutral;

    public CustomAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_alert);
        title = findViewById(R.id.tv_title);
        message = findViewById(R.id.tv_message);
        icon = findViewById(R.id.dialog_icon);
        custom = findViewById(R.id.dialog_custom_view);
        items = findViewById(R.id.dialog_items);
        positive = findViewById(R.id.btn_positive);
        negative = findViewById(R.id.btn_negative);
        neutral = findViewById(R.id.btn_neutral);
        LauncherDialogs.button(positive, true);
        LauncherDialogs.button(negative, false);
        LauncherDialogs.button(neutral, false);
        LauncherDialogs.bind(this, 480);
    }

    public CustomAlertDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    public CustomAlertDialog setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setIconResource(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setCustomView(View view) {
        custom.removeAllViews();
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        custom.addView(view);
        custom.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return button(positive, text, listener);
    }

    public CustomAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return button(negative, text, listener);
    }

    public CustomAlertDialog setNeutralButton(String text, View.OnClickListener listener) {
        return button(neutral, text, listener);
    }

    public CustomAlertDialog setItems(String[] labels, DialogInterface.OnClickListener listener) {
        items.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item, labels));
        items.setOnItemClickListener((parent, view, which, id) -> {
            dismiss();
            if (listener != null) listener.onClick(this, which);
        });
        items.setVisibility(View.VISIBLE);
        return this;
    }

    /** The positive button; its text and listener are those given to setPositiveButton. */
    public Button getPositiveButton() {
        return positive;
    }

    private CustomAlertDialog button(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onClick(v);
        });
        return this;
    }
}
