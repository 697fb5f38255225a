/*
 * Collects typed references to every view in the settings-sections layout, so screen code can
 * reach them without doing its own id lookups. A caller gets an instance in one of two ways: from
 * inflate, which builds R.layout.view_settings_sections and then binds it, or from bind, when the
 * view tree already exists. bind looks up each id against the root and stops at the first one that
 * gives null, throwing with that id's resource name. If every lookup succeeds, it passes all the
 * results to the private constructor. The fields point at the same view objects that sit in the
 * tree, so a change made through a field shows on screen.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.widget.SegmentedControl;
import org.zenlavel.launcher.ui.widget.SettingsNavigationView;

/**
 * Nothing changes after construction, because every field is final and set once. The constructor
 * is private, so bind is the only way to build an instance. That means every view field has passed
 * bind's null check, except settingsScrollContent, which is the root itself.
 */
public final class ViewSettingsSectionsBinding {

    /**
     * This is the top of the bound tree. bind casts the view it is given to LinearLayout, so the
     * layout's outermost element must be a LinearLayout. The field is private and is exposed only
     * through getRoot and getRootLayout.
     */
    private final LinearLayout rootView;

    /**
     * Three lists must stay aligned: the field declarations, the constructor parameters and the
     * argument list in bind. All three use alphabetical id order. The constructor is purely
     * positional and many neighbours share a type, so two swapped arguments would still compile
     * and would wire the wrong view to a field.
     */
    @NonNull public final MaterialButton baseColorApply;

    @NonNull public final LinearLayout baseColorBox;

    @NonNull public final EditText baseColorInput;

    /**
     * This is the only view stored as a plain View. bind applies no cast to it, so any View
     * subclass placed under base_color_swatch is accepted.
     */
    @NonNull public final View baseColorSwatch;

    @NonNull public final TextView baseColorValue;

    /**
     * SegmentedControl comes from the launcher's own ui.widget package. bind's cast requires the
     * view under base_mode_tabs to be that class or a subclass of it, and the same holds for the
     * other three SegmentedControl fields.
     */
    @NonNull public final SegmentedControl baseModeTabs;

    @NonNull public final LinearLayout baseOpacityBox;

    @NonNull public final SeekBar baseOpacitySeek;

    @NonNull public final TextView baseOpacityValue;

    @NonNull public final TextView bgFitMode;

    @NonNull public final TextView bgFolderName;

    @NonNull public final TextView bgImageBlurValue;

    @NonNull public final TextView bgImageBrightnessValue;

    @NonNull public final TextView bgImageCount;

    @NonNull public final MaterialCardView bgImageEffectControls;

    @NonNull public final TextView bgImageOpacityValue;

    @NonNull public final ImageView bgImagePreview;

    @NonNull public final TextView bgImageStatus;

    @NonNull public final SegmentedControl bgPlayOrder;

    @NonNull public final LinearLayout bgPlayOrderRow;

    @NonNull public final MaterialButton btnCheckUpdate;

    @NonNull public final MaterialButton btnClearBgImage;

    @NonNull public final MaterialButton btnNextBgImage;

    @NonNull public final MaterialButton btnSelectBgFolder;

    @NonNull public final MaterialButton btnSelectBgImage;

    @NonNull public final MaterialButton btnUpdatePreloaderSigs;

    @NonNull public final LinearLayout colorMoreGrid;

    @NonNull public final LinearLayout colorPresetGrid;

    @NonNull public final ImageView editModeIcon;

    @NonNull public final SegmentedControl editModeTabs;

    @NonNull public final TextView editModeTitle;

    @NonNull public final MaterialButton languageChange;

    @NonNull public final TextView languageCurrent;

    @NonNull public final MaterialCardView personalizeSeasonalGroup;

    /**
     * The type is SettingsNavigationView from the ui.widget package, and the cast in bind requires
     * that exact class or a subclass under personalize_tabs.
     */
    @NonNull public final SettingsNavigationView personalizeTabs;

    @NonNull public final LinearLayout personalizeThemeGroup;

    @NonNull public final LinearLayout personalizeWallpaperGroup;

    @NonNull public final TextView preloaderSigsLastUpdate;

    /**
     * This is the first of six section containers, sectionAbout through sectionUpdates. Each is a
     * LinearLayout found by its own id, and a layout missing any one of them makes bind fail
     * before any binding is returned.
     */
    @NonNull public final LinearLayout sectionAbout;

    @NonNull public final LinearLayout sectionBasic;

    @NonNull public final LinearLayout sectionComponents;

    @NonNull public final LinearLayout sectionPersonalize;

    @NonNull public final LinearLayout sectionPrivacy;

    @NonNull public final LinearLayout sectionUpdates;

    @NonNull public final SeekBar seekBgImageBlur;

    @NonNull public final SeekBar seekBgImageBrightness;

    @NonNull public final SeekBar seekBgImageOpacity;

    @NonNull public final MaterialButton settingsBtnDiscord;

    @NonNull public final MaterialButton settingsBtnGithub;

    /**
     * This view is found by id inside the root, so it is a different object from
     * settingsScrollContent, which is the root itself.
     */
    @NonNull public final FrameLayout settingsContent;

    /**
     * This view is not found by id. bind assigns the root view itself here, so this field and
     * getRootLayout always return the same LinearLayout object.
     */
    @NonNull public final LinearLayout settingsScrollContent;

    /**
     * Eight SwitchMaterial toggles follow. The binding only holds references to them; their
     * checked state lives in the widgets, and this class neither stores nor restores it.
     */
    @NonNull public final SwitchMaterial switchBetaUpdates;

    @NonNull public final SwitchMaterial switchCrashUpload;

    @NonNull public final SwitchMaterial switchDiscordPresence;

    @NonNull public final SwitchMaterial switchForegroundService;

    @NonNull public final SwitchMaterial switchLogcat;

    @NonNull public final SwitchMaterial switchLowerTouchLatency;

    @NonNull public final SwitchMaterial switchManagedLogin;

    @NonNull public final SwitchMaterial switchSeasonalSnowfall;

    @NonNull public final LinearLayout themeModePanel;

    @NonNull public final TextView themeModePanelDesc;

    @NonNull public final LinearLayout themeModeRow;

    @NonNull public final SegmentedControl themeModeTabs;

    /**
     * themeScheduleBox and themeSunBox are the two HorizontalScrollView fields. Both ids are
     * required by bind, so a layout must contain both.
     */
    @NonNull public final HorizontalScrollView themeScheduleBox;

    @NonNull public final TextView themeScheduleEnd;

    @NonNull public final TextView themeScheduleStart;

    @NonNull public final HorizontalScrollView themeSunBox;

    @NonNull public final MaterialButton themeSunRefresh;

    @NonNull public final FrameLayout themeSunriseChip;

    @NonNull public final ImageView themeSunriseIcon;

    @NonNull public final TextView themeSunriseTime;

    @NonNull public final FrameLayout themeSunsetChip;

    @NonNull public final ImageView themeSunsetIcon;

    @NonNull public final TextView themeSunsetTime;

    @NonNull public final TextView versionText;

    /**
     * The constructor is private, and bind is its only caller. It receives the root followed by 75
     * views in declaration order and stores each one unchanged. It does no checks of its own and
     * relies on bind to have rejected nulls first.
     */
    private ViewSettingsSectionsBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton baseColorApply, @NonNull LinearLayout baseColorBox,
            @NonNull EditText baseColorInput, @NonNull View baseColorSwatch,
            @NonNull TextView baseColorValue, @NonNull SegmentedControl baseModeTabs,
            @NonNull LinearLayout baseOpacityBox, @NonNull SeekBar baseOpacitySeek,
            @NonNull TextView baseOpacityValue, @NonNull TextView bgFitMode,
            @NonNull TextView bgFolderName, @NonNull TextView bgImageBlurValue,
            @NonNull TextView bgImageBrightnessValue, @NonNull TextView bgImageCount,
            @NonNull MaterialCardView bgImageEffectControls,
            @NonNull TextView bgImageOpacityValue, @NonNull ImageView bgImagePreview,
            @NonNull TextView bgImageStatus, @NonNull SegmentedControl bgPlayOrder,
            @NonNull LinearLayout bgPlayOrderRow, @NonNull MaterialButton btnCheckUpdate,
            @NonNull MaterialButton btnClearBgImage, @NonNull MaterialButton btnNextBgImage,
            @NonNull MaterialButton btnSelectBgFolder,
            @NonNull MaterialButton btnSelectBgImage,
            @NonNull MaterialButton btnUpdatePreloaderSigs,
            @NonNull LinearLayout colorMoreGrid, @NonNull LinearLayout colorPresetGrid,
            @NonNull ImageView editModeIcon, @NonNull SegmentedControl editModeTabs,
            @NonNull TextView editModeTitle, @NonNull MaterialButton languageChange,
            @NonNull TextView languageCurrent,
            @NonNull MaterialCardView personalizeSeasonalGroup,
            @NonNull SettingsNavigationView personalizeTabs,
            @NonNull LinearLayout personalizeThemeGroup,
            @NonNull LinearLayout personalizeWallpaperGroup,
            @NonNull TextView preloaderSigsLastUpdate, @NonNull LinearLayout sectionAbout,
            @NonNull LinearLayout sectionBasic, @NonNull LinearLayout sectionComponents,
            @NonNull LinearLayout sectionPersonalize, @NonNull LinearLayout sectionPrivacy,
            @NonNull LinearLayout sectionUpdates, @NonNull SeekBar seekBgImageBlur,
            @NonNull SeekBar seekBgImageBrightness, @NonNull SeekBar seekBgImageOpacity,
            @NonNull MaterialButton settingsBtnDiscord,
            @NonNull MaterialButton settingsBtnGithub,
            @NonNull FrameLayout settingsContent,
            @NonNull LinearLayout settingsScrollContent,
            @NonNull SwitchMaterial switchBetaUpdates,
            @NonNull SwitchMaterial switchCrashUpload,
            @NonNull SwitchMaterial switchDiscordPresence,
            @NonNull SwitchMaterial switchForegroundService,
            @NonNull SwitchMaterial switchLogcat,
            @NonNull SwitchMaterial switchLowerTouchLatency,
            @NonNull SwitchMaterial switchManagedLogin,
            @NonNull SwitchMaterial switchSeasonalSnowfall,
            @NonNull LinearLayout themeModePanel, @NonNull TextView themeModePanelDesc,
            @NonNull LinearLayout themeModeRow, @NonNull SegmentedControl themeModeTabs,
            @NonNull HorizontalScrollView themeScheduleBox,
            @NonNull TextView themeScheduleEnd, @NonNull TextView themeScheduleStart,
            @NonNull HorizontalScrollView themeSunBox,
            @NonNull MaterialButton themeSunRefresh,
            @NonNull FrameLayout themeSunriseChip, @NonNull ImageView themeSunriseIcon,
            @NonNull TextView themeSunriseTime, @NonNull FrameLayout themeSunsetChip,
            @NonNull ImageView themeSunsetIcon, @NonNull TextView themeSunsetTime,
            @NonNull TextView versionText) {
        // Only assignments happen here. Because the fields are final, they cannot be pointed at
        // other views later, so a freshly inflated layout needs a new binding from bind.
        this.rootView = rootView;
        this.baseColorApply = baseColorApply;
        this.baseColorBox = baseColorBox;
        this.baseColorInput = baseColorInput;
        this.baseColorSwatch = baseColorSwatch;
        this.baseColorValue = baseColorValue;
        this.baseModeTabs = baseModeTabs;
        this.baseOpacityBox = baseOpacityBox;
        this.baseOpacitySeek = baseOpacitySeek;
        this.baseOpacityValue = baseOpacityValue;
        this.bgFitMode = bgFitMode;
        this.bgFolderName = bgFolderName;
        this.bgImageBlurValue = bgImageBlurValue;
        this.bgImageBrightnessValue = bgImageBrightnessValue;
        this.bgImageCount = bgImageCount;
        this.bgImageEffectControls = bgImageEffectControls;
        this.bgImageOpacityValue = bgImageOpacityValue;
        this.bgImagePreview = bgImagePreview;
        this.bgImageStatus = bgImageStatus;
        this.bgPlayOrder = bgPlayOrder;
        this.bgPlayOrderRow = bgPlayOrderRow;
        this.btnCheckUpdate = btnCheckUpdate;
        this.btnClearBgImage = btnClearBgImage;
        this.btnNextBgImage = btnNextBgImage;
        this.btnSelectBgFolder = btnSelectBgFolder;
        this.btnSelectBgImage = btnSelectBgImage;
        this.btnUpdatePreloaderSigs = btnUpdatePreloaderSigs;
        this.colorMoreGrid = colorMoreGrid;
        this.colorPresetGrid = colorPresetGrid;
        this.editModeIcon = editModeIcon;
        this.editModeTabs = editModeTabs;
        this.editModeTitle = editModeTitle;
        this.languageChange = languageChange;
        this.languageCurrent = languageCurrent;
        this.personalizeSeasonalGroup = personalizeSeasonalGroup;
        this.personalizeTabs = personalizeTabs;
        this.personalizeThemeGroup = personalizeThemeGroup;
        this.personalizeWallpaperGroup = personalizeWallpaperGroup;
        this.preloaderSigsLastUpdate = preloaderSigsLastUpdate;
        this.sectionAbout = sectionAbout;
        this.sectionBasic = sectionBasic;
        this.sectionComponents = sectionComponents;
        this.sectionPersonalize = sectionPersonalize;
        this.sectionPrivacy = sectionPrivacy;
        this.sectionUpdates = sectionUpdates;
        this.seekBgImageBlur = seekBgImageBlur;
        this.seekBgImageBrightness = seekBgImageBrightness;
        this.seekBgImageOpacity = seekBgImageOpacity;
        this.settingsBtnDiscord = settingsBtnDiscord;
        this.settingsBtnGithub = settingsBtnGithub;
        this.settingsContent = settingsContent;
        this.settingsScrollContent = settingsScrollContent;
        this.switchBetaUpdates = switchBetaUpdates;
        this.switchCrashUpload = switchCrashUpload;
        this.switchDiscordPresence = switchDiscordPresence;
        this.switchForegroundService = switchForegroundService;
        this.switchLogcat = switchLogcat;
        this.switchLowerTouchLatency = switchLowerTouchLatency;
        this.switchManagedLogin = switchManagedLogin;
        this.switchSeasonalSnowfall = switchSeasonalSnowfall;
        this.themeModePanel = themeModePanel;
        this.themeModePanelDesc = themeModePanelDesc;
        this.themeModeRow = themeModeRow;
        this.themeModeTabs = themeModeTabs;
        this.themeScheduleBox = themeScheduleBox;
        this.themeScheduleEnd = themeScheduleEnd;
        this.themeScheduleStart = themeScheduleStart;
        this.themeSunBox = themeSunBox;
        this.themeSunRefresh = themeSunRefresh;
        this.themeSunriseChip = themeSunriseChip;
        this.themeSunriseIcon = themeSunriseIcon;
        this.themeSunriseTime = themeSunriseTime;
        this.themeSunsetChip = themeSunsetChip;
        this.themeSunsetIcon = themeSunsetIcon;
        this.themeSunsetTime = themeSunsetTime;
        this.versionText = versionText;
    }

    /**
     * Returns the same object as getRootLayout, widened to View for callers that only need a
     * generic root.
     */
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    /**
     * Keeps the LinearLayout type, so callers can use LinearLayout members without casting the
     * result of getRoot.
     */
    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * This is the no-parent form. Because LayoutInflater has no container to build layout
     * parameters for the root, the root's own layout attributes from the XML are not applied. The
     * returned tree is detached, and the caller must add it somewhere.
     */
    @NonNull
    public static ViewSettingsSectionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because it is the target
     * of addView. When attachToParent is false, parent only serves the inflater.
     */
    @NonNull
    public static ViewSettingsSectionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always called with attachToRoot false, even when attaching is wanted.
        // That way inflate returns the layout's own root rather than parent, which bind needs.
        // Passing parent still lets LayoutInflater build matching layout parameters for that root.
        View root = inflater.inflate(R.layout.view_settings_sections, parent, false);
        if (attachToParent) {
            // The root is appended as parent's last child. This replaces the attaching the
            // inflater was told not to do.
            parent.addView(root);
        }
        // Binding runs after attaching. If a required id is missing, the exception is thrown while
        // the root is already inside parent.
        return bind(root);
    }

    /**
     * Works on any tree that has already been built, as long as its root is a LinearLayout that
     * holds all 74 looked-up ids.
     */
    @NonNull
    public static ViewSettingsSectionsBinding bind(@NonNull View rootView) {
        // id is declared outside the labeled block so that after a break it still holds the id
        // whose lookup failed, for the message built below the block.
        int id;
        // The labeled block acts as a forward jump. Each failed lookup breaks out of it, skipping
        // the remaining lookups and the return, and control falls through to the exception code.
        // Only a complete pass reaches the return inside the block.
        missingId: {
            // Every step sets id first and does the lookup second. Reversing that order would
            // leave id holding the previous view's id, and the error message would blame the wrong
            // view.
            id = R.id.base_color_apply;
            MaterialButton baseColorApply = ViewBindings.findChildViewById(rootView, id);
            if (baseColorApply == null) {
                // Lookups run in alphabetical id order, so when several views are missing only the
                // first one in that order is reported. Example: if both bg_fit_mode and
                // version_text are absent, the message names bg_fit_mode, and version_text is
                // never searched.
                break missingId;
            }

            id = R.id.base_color_box;
            LinearLayout baseColorBox = ViewBindings.findChildViewById(rootView, id);
            if (baseColorBox == null) {
                break missingId;
            }

            id = R.id.base_color_input;
            EditText baseColorInput = ViewBindings.findChildViewById(rootView, id);
            if (baseColorInput == null) {
                break missingId;
            }

            id = R.id.base_color_swatch;
            // There is no cast here, so this step can never throw ClassCastException. The other
            // steps cast any non-null result, so a view of the wrong type under an id fails with
            // ClassCastException rather than the missing-view exception.
            View baseColorSwatch = ViewBindings.findChildViewById(rootView, id);
            if (baseColorSwatch == null) {
                break missingId;
            }

            id = R.id.base_color_value;
            TextView baseColorValue = ViewBindings.findChildViewById(rootView, id);
            if (baseColorValue == null) {
                break missingId;
            }

            id = R.id.base_mode_tabs;
            SegmentedControl baseModeTabs = ViewBindings.findChildViewById(rootView, id);
            if (baseModeTabs == null) {
                break missingId;
            }

            id = R.id.base_opacity_box;
            LinearLayout baseOpacityBox = ViewBindings.findChildViewById(rootView, id);
            if (baseOpacityBox == null) {
                break missingId;
            }

            id = R.id.base_opacity_seek;
            SeekBar baseOpacitySeek = ViewBindings.findChildViewById(rootView, id);
            if (baseOpacitySeek == null) {
                break missingId;
            }

            id = R.id.base_opacity_value;
            TextView baseOpacityValue = ViewBindings.findChildViewById(rootView, id);
            if (baseOpacityValue == null) {
                break missingId;
            }

            id = R.id.bg_fit_mode;
            TextView bgFitMode = ViewBindings.findChildViewById(rootView, id);
            if (bgFitMode == null) {
                break missingId;
            }

            id = R.id.bg_folder_name;
            TextView bgFolderName = ViewBindings.findChildViewById(rootView, id);
            if (bgFolderName == null) {
                break missingId;
            }

            id = R.id.bg_image_blur_value;
            TextView bgImageBlurValue = ViewBindings.findChildViewById(rootView, id);
            if (bgImageBlurValue == null) {
                break missingId;
            }

            id = R.id.bg_image_brightness_value;
            TextView bgImageBrightnessValue = ViewBindings.findChildViewById(rootView, id);
            if (bgImageBrightnessValue == null) {
                break missingId;
            }

            id = R.id.bg_image_count;
            TextView bgImageCount = ViewBindings.findChildViewById(rootView, id);
            if (bgImageCount == null) {
                break missingId;
            }

            id = R.id.bg_image_effect_controls;
            // Casting null does not throw in Java. That is why every step can cast first and test
            // for null afterwards; a missing view still reaches the null test and the break.
            MaterialCardView bgImageEffectControls = ViewBindings.findChildViewById(rootView, id);
            if (bgImageEffectControls == null) {
                break missingId;
            }

            id = R.id.bg_image_opacity_value;
            TextView bgImageOpacityValue = ViewBindings.findChildViewById(rootView, id);
            if (bgImageOpacityValue == null) {
                break missingId;
            }

            id = R.id.bg_image_preview;
            ImageView bgImagePreview = ViewBindings.findChildViewById(rootView, id);
            if (bgImagePreview == null) {
                break missingId;
            }

            id = R.id.bg_image_status;
            TextView bgImageStatus = ViewBindings.findChildViewById(rootView, id);
            if (bgImageStatus == null) {
                break missingId;
            }

            id = R.id.bg_play_order;
            SegmentedControl bgPlayOrder = ViewBindings.findChildViewById(rootView, id);
            if (bgPlayOrder == null) {
                break missingId;
            }

            id = R.id.bg_play_order_row;
            LinearLayout bgPlayOrderRow = ViewBindings.findChildViewById(rootView, id);
            if (bgPlayOrderRow == null) {
                break missingId;
            }

            id = R.id.btn_check_update;
            MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnCheckUpdate == null) {
                break missingId;
            }

            id = R.id.btn_clear_bg_image;
            MaterialButton btnClearBgImage = ViewBindings.findChildViewById(rootView, id);
            if (btnClearBgImage == null) {
                break missingId;
            }

            id = R.id.btn_next_bg_image;
            MaterialButton btnNextBgImage = ViewBindings.findChildViewById(rootView, id);
            if (btnNextBgImage == null) {
                break missingId;
            }

            id = R.id.btn_select_bg_folder;
            MaterialButton btnSelectBgFolder = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectBgFolder == null) {
                break missingId;
            }

            id = R.id.btn_select_bg_image;
            MaterialButton btnSelectBgImage = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectBgImage == null) {
                break missingId;
            }

            id = R.id.btn_update_preloader_sigs;
            MaterialButton btnUpdatePreloaderSigs = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdatePreloaderSigs == null) {
                break missingId;
            }

            id = R.id.color_more_grid;
            LinearLayout colorMoreGrid = ViewBindings.findChildViewById(rootView, id);
            if (colorMoreGrid == null) {
                break missingId;
            }

            id = R.id.color_preset_grid;
            LinearLayout colorPresetGrid = ViewBindings.findChildViewById(rootView, id);
            if (colorPresetGrid == null) {
                break missingId;
            }

            id = R.id.edit_mode_icon;
            ImageView editModeIcon = ViewBindings.findChildViewById(rootView, id);
            if (editModeIcon == null) {
                break missingId;
            }

            id = R.id.edit_mode_tabs;
            SegmentedControl editModeTabs = ViewBindings.findChildViewById(rootView, id);
            if (editModeTabs == null) {
                break missingId;
            }

            id = R.id.edit_mode_title;
            TextView editModeTitle = ViewBindings.findChildViewById(rootView, id);
            if (editModeTitle == null) {
                break missingId;
            }

            id = R.id.language_change;
            MaterialButton languageChange = ViewBindings.findChildViewById(rootView, id);
            if (languageChange == null) {
                break missingId;
            }

            id = R.id.language_current;
            TextView languageCurrent = ViewBindings.findChildViewById(rootView, id);
            if (languageCurrent == null) {
                break missingId;
            }

            id = R.id.personalize_seasonal_group;
            MaterialCardView personalizeSeasonalGroup = ViewBindings.findChildViewById(rootView, id);
            if (personalizeSeasonalGroup == null) {
                break missingId;
            }

            id = R.id.personalize_tabs;
            SettingsNavigationView personalizeTabs = ViewBindings.findChildViewById(rootView, id);
            if (personalizeTabs == null) {
                break missingId;
            }

            id = R.id.personalize_theme_group;
            LinearLayout personalizeThemeGroup = ViewBindings.findChildViewById(rootView, id);
            if (personalizeThemeGroup == null) {
                break missingId;
            }

            id = R.id.personalize_wallpaper_group;
            LinearLayout personalizeWallpaperGroup = ViewBindings.findChildViewById(rootView, id);
            if (personalizeWallpaperGroup == null) {
                break missingId;
            }

            id = R.id.preloader_sigs_last_update;
            TextView preloaderSigsLastUpdate = ViewBindings.findChildViewById(rootView, id);
            if (preloaderSigsLastUpdate == null) {
                break missingId;
            }

            id = R.id.section_about;
            LinearLayout sectionAbout = ViewBindings.findChildViewById(rootView, id);
            if (sectionAbout == null) {
                break missingId;
            }

            id = R.id.section_basic;
            LinearLayout sectionBasic = ViewBindings.findChildViewById(rootView, id);
            if (sectionBasic == null) {
                break missingId;
            }

            id = R.id.section_components;
            LinearLayout sectionComponents = ViewBindings.findChildViewById(rootView, id);
            if (sectionComponents == null) {
                break missingId;
            }

            id = R.id.section_personalize;
            LinearLayout sectionPersonalize = ViewBindings.findChildViewById(rootView, id);
            if (sectionPersonalize == null) {
                break missingId;
            }

            id = R.id.section_privacy;
            LinearLayout sectionPrivacy = ViewBindings.findChildViewById(rootView, id);
            if (sectionPrivacy == null) {
                break missingId;
            }

            id = R.id.section_updates;
            LinearLayout sectionUpdates = ViewBindings.findChildViewById(rootView, id);
            if (sectionUpdates == null) {
                break missingId;
            }

            id = R.id.seek_bg_image_blur;
            SeekBar seekBgImageBlur = ViewBindings.findChildViewById(rootView, id);
            if (seekBgImageBlur == null) {
                break missingId;
            }

            id = R.id.seek_bg_image_brightness;
            SeekBar seekBgImageBrightness = ViewBindings.findChildViewById(rootView, id);
            if (seekBgImageBrightness == null) {
                break missingId;
            }

            id = R.id.seek_bg_image_opacity;
            SeekBar seekBgImageOpacity = ViewBindings.findChildViewById(rootView, id);
            if (seekBgImageOpacity == null) {
                break missingId;
            }

            id = R.id.settings_btn_discord;
            MaterialButton settingsBtnDiscord = ViewBindings.findChildViewById(rootView, id);
            if (settingsBtnDiscord == null) {
                break missingId;
            }

            id = R.id.settings_btn_github;
            MaterialButton settingsBtnGithub = ViewBindings.findChildViewById(rootView, id);
            if (settingsBtnGithub == null) {
                break missingId;
            }

            id = R.id.settings_content;
            FrameLayout settingsContent = ViewBindings.findChildViewById(rootView, id);
            if (settingsContent == null) {
                break missingId;
            }

            // This is the one view taken without a lookup: the root is cast directly. If the root
            // is not a LinearLayout, the cast throws ClassCastException here, but only after all
            // 50 earlier lookups have succeeded. id still holds settings_content at this point,
            // which does no harm because no break happens before id is reassigned.
            LinearLayout settingsScrollContent = (LinearLayout) rootView;

            id = R.id.switch_beta_updates;
            SwitchMaterial switchBetaUpdates = ViewBindings.findChildViewById(rootView, id);
            if (switchBetaUpdates == null) {
                break missingId;
            }

            id = R.id.switch_crash_upload;
            SwitchMaterial switchCrashUpload = ViewBindings.findChildViewById(rootView, id);
            if (switchCrashUpload == null) {
                break missingId;
            }

            id = R.id.switch_discord_presence;
            SwitchMaterial switchDiscordPresence = ViewBindings.findChildViewById(rootView, id);
            if (switchDiscordPresence == null) {
                break missingId;
            }

            id = R.id.switch_foreground_service;
            SwitchMaterial switchForegroundService = ViewBindings.findChildViewById(rootView, id);
            if (switchForegroundService == null) {
                break missingId;
            }

            id = R.id.switch_logcat;
            SwitchMaterial switchLogcat = ViewBindings.findChildViewById(rootView, id);
            if (switchLogcat == null) {
                break missingId;
            }

            id = R.id.switch_lower_touch_latency;
            SwitchMaterial switchLowerTouchLatency = ViewBindings.findChildViewById(rootView, id);
            if (switchLowerTouchLatency == null) {
                break missingId;
            }

            id = R.id.switch_managed_login;
            SwitchMaterial switchManagedLogin = ViewBindings.findChildViewById(rootView, id);
            if (switchManagedLogin == null) {
                break missingId;
            }

            id = R.id.switch_seasonal_snowfall;
            SwitchMaterial switchSeasonalSnowfall = ViewBindings.findChildViewById(rootView, id);
            if (switchSeasonalSnowfall == null) {
                break missingId;
            }

            id = R.id.theme_mode_panel;
            LinearLayout themeModePanel = ViewBindings.findChildViewById(rootView, id);
            if (themeModePanel == null) {
                break missingId;
            }

            id = R.id.theme_mode_panel_desc;
            TextView themeModePanelDesc = ViewBindings.findChildViewById(rootView, id);
            if (themeModePanelDesc == null) {
                break missingId;
            }

            id = R.id.theme_mode_row;
            LinearLayout themeModeRow = ViewBindings.findChildViewById(rootView, id);
            if (themeModeRow == null) {
                break missingId;
            }

            id = R.id.theme_mode_tabs;
            SegmentedControl themeModeTabs = ViewBindings.findChildViewById(rootView, id);
            if (themeModeTabs == null) {
                break missingId;
            }

            // Both the schedule and the sun containers are looked up unconditionally. bind has no
            // optional views, so any id the screen code leaves unused must still exist in the
            // layout.
            id = R.id.theme_schedule_box;
            HorizontalScrollView themeScheduleBox = ViewBindings.findChildViewById(rootView, id);
            if (themeScheduleBox == null) {
                break missingId;
            }

            id = R.id.theme_schedule_end;
            TextView themeScheduleEnd = ViewBindings.findChildViewById(rootView, id);
            if (themeScheduleEnd == null) {
                break missingId;
            }

            id = R.id.theme_schedule_start;
            TextView themeScheduleStart = ViewBindings.findChildViewById(rootView, id);
            if (themeScheduleStart == null) {
                break missingId;
            }

            id = R.id.theme_sun_box;
            HorizontalScrollView themeSunBox = ViewBindings.findChildViewById(rootView, id);
            if (themeSunBox == null) {
                break missingId;
            }

            id = R.id.theme_sun_refresh;
            MaterialButton themeSunRefresh = ViewBindings.findChildViewById(rootView, id);
            if (themeSunRefresh == null) {
                break missingId;
            }

            id = R.id.theme_sunrise_chip;
            FrameLayout themeSunriseChip = ViewBindings.findChildViewById(rootView, id);
            if (themeSunriseChip == null) {
                break missingId;
            }

            id = R.id.theme_sunrise_icon;
            ImageView themeSunriseIcon = ViewBindings.findChildViewById(rootView, id);
            if (themeSunriseIcon == null) {
                break missingId;
            }

            id = R.id.theme_sunrise_time;
            TextView themeSunriseTime = ViewBindings.findChildViewById(rootView, id);
            if (themeSunriseTime == null) {
                break missingId;
            }

            id = R.id.theme_sunset_chip;
            FrameLayout themeSunsetChip = ViewBindings.findChildViewById(rootView, id);
            if (themeSunsetChip == null) {
                break missingId;
            }

            id = R.id.theme_sunset_icon;
            ImageView themeSunsetIcon = ViewBindings.findChildViewById(rootView, id);
            if (themeSunsetIcon == null) {
                break missingId;
            }

            id = R.id.theme_sunset_time;
            TextView themeSunsetTime = ViewBindings.findChildViewById(rootView, id);
            if (themeSunsetTime == null) {
                break missingId;
            }

            // This is the last lookup. Reaching the return below means all 74 lookups gave
            // non-null views.
            id = R.id.version_text;
            TextView versionText = ViewBindings.findChildViewById(rootView, id);
            if (versionText == null) {
                break missingId;
            }

            // The root is cast to LinearLayout again for the constructor. This cannot fail here,
            // because the same cast already succeeded when settingsScrollContent was assigned. The
            // argument order must match the constructor's parameter list exactly.
            return new ViewSettingsSectionsBinding((LinearLayout) rootView, baseColorApply,
                    baseColorBox, baseColorInput, baseColorSwatch, baseColorValue, baseModeTabs,
                    baseOpacityBox, baseOpacitySeek, baseOpacityValue, bgFitMode, bgFolderName,
                    bgImageBlurValue, bgImageBrightnessValue, bgImageCount, bgImageEffectControls,
                    bgImageOpacityValue, bgImagePreview, bgImageStatus, bgPlayOrder, bgPlayOrderRow,
                    btnCheckUpdate, btnClearBgImage, btnNextBgImage, btnSelectBgFolder,
                    btnSelectBgImage, btnUpdatePreloaderSigs, colorMoreGrid, colorPresetGrid,
                    editModeIcon, editModeTabs, editModeTitle, languageChange, languageCurrent,
                    personalizeSeasonalGroup, personalizeTabs, personalizeThemeGroup,
                    personalizeWallpaperGroup, preloaderSigsLastUpdate, sectionAbout, sectionBasic,
                    sectionComponents, sectionPersonalize, sectionPrivacy, sectionUpdates,
                    seekBgImageBlur, seekBgImageBrightness, seekBgImageOpacity, settingsBtnDiscord,
                    settingsBtnGithub, settingsContent, settingsScrollContent, switchBetaUpdates,
                    switchCrashUpload, switchDiscordPresence, switchForegroundService, switchLogcat,
                    switchLowerTouchLatency, switchManagedLogin, switchSeasonalSnowfall,
                    themeModePanel, themeModePanelDesc, themeModeRow, themeModeTabs,
                    themeScheduleBox, themeScheduleEnd, themeScheduleStart, themeSunBox,
                    themeSunRefresh, themeSunriseChip, themeSunriseIcon, themeSunriseTime,
                    themeSunsetChip, themeSunsetIcon, themeSunsetTime, versionText);
        }
        // This line is reached only through a break. getResourceName turns the numeric id into its
        // full resource name, made of package, type and entry, so the message points at a layout
        // id rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        // The thrown NullPointerException is unchecked, so callers are not forced to catch it. A
        // layout missing any required id fails at bind time instead of leaving a null field for
        // later code to trip over.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
