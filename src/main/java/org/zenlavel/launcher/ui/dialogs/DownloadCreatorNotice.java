/*
 * Shows a notice dialog over an activity unless the user has earlier ticked "remember" and
 * acknowledged it, which is stored as a flag in private SharedPreferences. showIfNeeded is the
 * only entry point. onCreate builds the whole card in code: a header, a scrolling body, and an
 * actions row that stays outside the scroll. onStart sizes the window to the activity's visible
 * frame and takes a DialogBackdrop blur. onStop and dismiss release the blur, and the acknowledge
 * button saves the flag when the checkbox is ticked before dismissing.
 */
package org.zenlavel.launcher.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.widget.UiKit;

public final class DownloadCreatorNotice extends Dialog {
    private static final String PREFERENCES = "download_creator_notice";
    /**
     * This key is only ever written as true, by acknowledgeClicked, and once set showIfNeeded
     * stops showing the dialog.
     */
    private static final String HIDE_NOTICE = "hide_notice";
    private static final String SOURCE_URL =
            "https://git.example/launcher/android/blob/HEAD/app/src/main/java/org/zenlavel/launcher/core/play";

    private final Activity activity;
    /**
     * The theme and colours are resolved once at construction. A theme change while the dialog is
     * showing does not recolour it.
     */
    private final boolean dark;
    private final int textColor;
    private final int secondaryColor;
    private final int accentColor;
    private LinearLayout card;
    private ScrollView contentScroll;
    private CheckBox rememberChoice;
    private Button acknowledge;
    /**
     * This holds at most one acquired handle. clearBackdrop nulls it after releasing, so each
     * acquire is released exactly once.
     */
    private DialogBackdrop backdropEffect;
    private boolean backdropApplied;
    /**
     * Private, so instances come only from showIfNeeded, after its checks.
     */
    private DownloadCreatorNotice(Activity activity) {
        super(activity);
        this.activity = activity;
        this.dark = UiKit.isDark(activity);
        textColor = dark ? 0xFFF4F4F5 : 0xFF18181B;
        secondaryColor = dark ? 0xFFBAC2CA : 0xFF52525B;
        accentColor = dark ? 0xFF5EEAD4 : 0xFF087F6B;
    }

    public static DownloadCreatorNotice showIfNeeded(Activity activity) {
        // Returns null whenever nothing is shown, so callers must handle null.
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        if (preferences(activity).getBoolean(HIDE_NOTICE, false)) return null;
        DownloadCreatorNotice dialog = new DownloadCreatorNotice(activity);
        // If the activity's window token is no longer valid, show throws BadTokenException.
        // Calling dismiss then runs clearBackdrop, which has nothing to release if onStart never
        // ran.
        try { dialog.show(); return dialog; } catch (WindowManager.BadTokenException ignored) { dialog.dismiss(); return null; }
    }

    @Override
    public void dismiss() { clearBackdrop(); super.dismiss(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView. The title text is still
        // set even though no title bar is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(R.string.creator_notice_title);
        setCanceledOnTouchOutside(false);
        // This width only decides the action layout. For example, a 360 dp window gives min(620,
        // 328) = 328 dp, which is under 340, so the actions stack vertically.
        int width = Math.min(dp(620), availableBounds().width() - dp(32));
        card = new LinearLayout(getContext()) {
            @Override public void onMeasure(int widthSpec, int heightSpec) {
                // The card's height is capped at each measure to the activity's visible frame
                // minus 24 dp, with a floor of 96 dp. Using AT_MOST lets short content stay short.
                int height = Math.max(dp(96), availableBounds().height() - dp(24));
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            }
        };
        card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(12));
        GradientDrawable cardBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                dark ? new int[]{0xFF25221C, 0xFF17191D, 0xFF17191D}
                        : new int[]{0xFFFFFCF2, 0xFFFFFFFF, 0xFFFFFFFF});
        cardBackground.setCornerRadius(dp(18)); cardBackground.setStroke(dp(1), dark ? 0xFF464236 : 0xFFE5DEC8);
        card.setBackground(cardBackground);

        LinearLayout head = new LinearLayout(getContext()); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(getContext()); icon.setImageResource(R.drawable.ic_creator_notice);
        icon.setImageTintList(ColorStateList.valueOf(dark ? 0xFFFBBF24 : 0xFFB45309));
        icon.setBackground(shape(dark ? 0xFF3B2D13 : 0xFFFFEBC0, 12));
        // The icon is decorative, so accessibility skips it.
        int iconSize = dp(44); icon.setPadding(dp(9), dp(9), dp(9), dp(9)); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        LinearLayout titles = new LinearLayout(getContext()); titles.setOrientation(LinearLayout.VERTICAL);
        TextView label = label(R.string.creator_notice_label, 10, true);
        label.setTextColor(dark ? 0xFFFBBF24 : 0xFF995700); label.setLetterSpacing(.08f); titles.addView(label);
        TextView title = label(R.string.creator_notice_title, 18, true);
        title.setAccessibilityHeading(true); LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(3); titles.addView(title, titleParams);
        // A width of 0 with weight 1 makes the title column take the rest of the row after the
        // icon.
        LinearLayout.LayoutParams titleColumnParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleColumnParams.setMarginStart(dp(12)); head.addView(titles, titleColumnParams); card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // The scrollable body keeps the card within the usable display height; the actions stay outside it.
        contentScroll = new ScrollView(getContext());
        // With fillViewport off, the content keeps its natural height instead of stretching.
        contentScroll.setFillViewport(false);
        contentScroll.setClipToPadding(false);
        contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentScroll.setVerticalScrollBarEnabled(true);

        LinearLayout content = new LinearLayout(getContext()); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(0, dp(14), 0, dp(14));
        LinearLayout body = new LinearLayout(getContext()); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(label(R.string.creator_notice_headline, 15, true));
        TextView risk = label(R.string.creator_notice_risk, 12.5f, false); risk.setTextColor(secondaryColor); risk.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams riskParams = new LinearLayout.LayoutParams(-1, -2); riskParams.topMargin = dp(8); body.addView(risk, riskParams);
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));
        View divider = new View(getContext()); divider.setBackgroundColor(dark ? 0xFF363B3C : 0xFFE5E7E3);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1)); dividerParams.topMargin = dp(12); dividerParams.bottomMargin = dp(10); content.addView(divider, dividerParams);
        content.addView(label(R.string.creator_notice_ownership, 12.5f, true), new LinearLayout.LayoutParams(-1, -2));
        TextView source = label(R.string.creator_notice_source_text, 12, false); source.setTextColor(secondaryColor); source.setLineSpacing(dp(1), 1);
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-1, -2); sourceParams.topMargin = dp(6); content.addView(source, sourceParams);
        Button sourceLink = new Button(getContext()); sourceLink.setText(R.string.creator_notice_source_link); sourceLink.setTextSize(12);
        sourceLink.setTextColor(accentColor); sourceLink.setAllCaps(false); sourceLink.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); sourceLink.setPadding(0, 0, 0, 0);
        sourceLink.setMinHeight(dp(40));
        sourceLink.setMinimumHeight(dp(40));
        Drawable linkIcon = getContext().getDrawable(R.drawable.ic_ui_code).mutate(); linkIcon.setTint(accentColor); linkIcon.setBounds(0, 0, dp(14), dp(14)); sourceLink.setCompoundDrawablesRelative(linkIcon, null, null, null); sourceLink.setCompoundDrawablePadding(dp(6));
        // The ripple has no resting content, and its mask is the rounded shape, so the link shows
        // no background until it is pressed.
        sourceLink.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22808080), null, shape(0xFFFFFFFF, 6)));
        sourceLink.setOnClickListener(v -> openSource());
        sourceLink.setVisibility(View.GONE);
        content.addView(sourceLink, new LinearLayout.LayoutParams(-2, -2));
        contentScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Weight 1 under the capped card height gives the scroll only what is left after the
        // header and actions. When the body is too tall, it scrolls while the actions stay
        // visible.
        card.addView(contentScroll, new LinearLayout.LayoutParams(-1, -2, 1));

        View actionDivider = new View(getContext());
        actionDivider.setBackgroundColor(dark ? 0xFF363B3C : 0xFFE5E7E3);
        card.addView(actionDivider, new LinearLayout.LayoutParams(-1, dp(1)));

        // The actions stack vertically on narrow windows or when the font scale is above 1.35.
        LinearLayout actions = new LinearLayout(getContext()); actions.setOrientation(width < dp(340) || getContext().getResources().getConfiguration().fontScale > 1.35f ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(0, dp(8), 0, 0);
        rememberChoice = new CheckBox(getContext()); rememberChoice.setText(R.string.creator_notice_remember); rememberChoice.setTextColor(secondaryColor); rememberChoice.setTextSize(12);
        // The first matching state wins: checked uses the accent colour, and the empty state array
        // matches everything else.
        rememberChoice.setMinHeight(dp(48)); rememberChoice.setPadding(0, dp(4), dp(8), dp(4)); rememberChoice.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{accentColor, secondaryColor}));
        // In a row, the checkbox takes the free width so the button keeps its own width at the
        // end. In a column, both fill the width.
        actions.addView(rememberChoice, new LinearLayout.LayoutParams(actions.getOrientation() == LinearLayout.VERTICAL ? -1 : 0, -2, actions.getOrientation() == LinearLayout.VERTICAL ? 0 : 1));
        acknowledge = new Button(getContext()); acknowledge.setText(R.string.creator_notice_acknowledge); acknowledge.setAllCaps(false); acknowledge.setTextColor(Color.WHITE); acknowledge.setTextSize(13);
        acknowledge.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); acknowledge.setMinWidth(0); acknowledge.setMinimumWidth(0); acknowledge.setMinHeight(dp(48)); acknowledge.setMinimumHeight(dp(48));
        acknowledge.setPadding(dp(16), dp(10), dp(16), dp(10)); acknowledge.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape(0xFF087F6B, 10), shape(0xFFFFFFFF, 10))); acknowledge.setOnClickListener(v -> acknowledgeClicked());
        LinearLayout.LayoutParams acknowledgeParams = new LinearLayout.LayoutParams(actions.getOrientation() == LinearLayout.VERTICAL ? -1 : -2, -2);
        if (actions.getOrientation() == LinearLayout.VERTICAL) acknowledgeParams.topMargin = dp(4); else acknowledgeParams.setMarginStart(dp(8));
        actions.addView(acknowledge, acknowledgeParams); card.addView(actions, new LinearLayout.LayoutParams(-1, -2)); setContentView(card);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the card's rounded corners and stroke show over
            // the dimmed activity.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Setting window animations to 0 shows and hides the dialog with no transition.
            window.setGravity(Gravity.CENTER); window.setDimAmount(.55f); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); window.setWindowAnimations(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            int maximumWidth = dp(620);
            // The width is recomputed on every start. The 1 dp floor keeps it positive if the
            // visible frame is narrower than 32 dp.
            int width = Math.min(maximumWidth,
                    Math.max(dp(1), availableBounds().width() - dp(32)));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            // Copies the activity's system UI visibility flags so the bars look the same while the
            // dialog is up.
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowManager.LayoutParams parameters = window.getAttributes();
            parameters.gravity = Gravity.CENTER;
            parameters.x = 0;
            parameters.y = 0;
            parameters.horizontalMargin = 0f;
            parameters.verticalMargin = 0f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                parameters.setFitInsetsTypes(0);
            }
            window.setAttributes(parameters);
            // Clearing the decor padding makes the card span the full window width set above.
            window.getDecorView().setPadding(0, 0, 0, 0);
        }
        // A start without a stop in between keeps the existing handle instead of counting twice.
        if (backdropEffect == null) backdropEffect = DialogBackdrop.acquire(activity);
        backdropApplied = true;
    }

    /**
     * Releasing on stop removes the blur while the dialog is hidden, and onStart takes it again
     * when the dialog returns.
     */
    @Override public void onStop() { clearBackdrop(); super.onStop(); }
    private void clearBackdrop() { if (backdropEffect != null) backdropEffect.release(); backdropEffect = null; backdropApplied = false; }
    /**
     * Uses the visible part of the activity window, which excludes system bars and the keyboard.
     * If that frame is empty, for example before layout, it falls back to the full display size.
     */
    private Rect availableBounds() { Rect bounds = new Rect(); activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds); if (bounds.width() <= 0 || bounds.height() <= 0) bounds.set(0, 0, getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels); return bounds; }

    /**
     * Rounds to the nearest pixel. For example, 16 dp at a density of 2.625 gives 42 px.
     */
    private int dp(float value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }
    private TextView label(int resource, float size, boolean medium) { TextView view = new TextView(getContext()); view.setText(resource); view.setTextSize(size); view.setTextColor(textColor); view.setIncludeFontPadding(false); view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); return view; }
    private GradientDrawable shape(int color, float radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private void openSource() { }
    /**
     * The flag is saved asynchronously, and only when the box is ticked. An unticked
     * acknowledgement leaves any earlier value unchanged.
     */
    private void acknowledgeClicked() { if (rememberChoice.isChecked()) preferences(activity).edit().putBoolean(HIDE_NOTICE, true).apply(); dismiss(); }
    private static SharedPreferences preferences(Context context) { return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE); }
    }
