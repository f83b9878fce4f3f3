// Maps the camelCase view names the screens use (ViewIds.x) to the layouts' R.id values.
package com.alveto.lockdown;

public final class ViewIds {
    /**
     * Each constant copies one R.id value once, when the class initializes; a layout id that is
     * renamed or removed makes this file fail to compile.
     */
    public static final int accessibilityStatusIcon = R.id.accessibility_status_icon;
    public static final int batteryLayout = R.id.battery_layout;
    public static final int feedbackLayout = R.id.feedback_layout;
    public static final int homeButton = R.id.home_button;
    public static final int itemAbout = R.id.item_about;
    public static final int itemDialer = R.id.item_dialer;
    /**
     * Five item ids here (enable, home button, home screen, pick phone, volume button) each have a
     * switch id with the same suffix further down.
     */
    public static final int itemEnable = R.id.item_enable;
    public static final int itemHomeButton = R.id.item_home_button;
    public static final int itemHomeScreen = R.id.item_home_screen;
    public static final int itemLockType = R.id.item_lock_type;
    public static final int itemMenu = R.id.item_menu;
    public static final int itemPersonalize = R.id.item_personalize;
    public static final int itemPickPhone = R.id.item_pick_phone;
    public static final int itemVolumeButton = R.id.item_volume_button;
    public static final int languageLayout = R.id.language_layout;
    public static final int languageList = R.id.language_list;
    public static final int languageText = R.id.language_text;
    public static final int licenseLayout = R.id.license_layout;
    public static final int lockTypeValue = R.id.lock_type_value;
    public static final int overlayLayout = R.id.overlay_layout;
    public static final int overlayStatusIcon = R.id.overlay_status_icon;
    public static final int privacyLayout = R.id.privacy_layout;
    public static final int rateLayout = R.id.rate_layout;
    public static final int shareLayout = R.id.share_layout;
    public static final int switchEnable = R.id.switch_enable;
    public static final int switchHomeButton = R.id.switch_home_button;
    public static final int switchHomeScreen = R.id.switch_home_screen;
    public static final int switchPickPhone = R.id.switch_pick_phone;
    public static final int switchVolumeButton = R.id.switch_volume_button;
    /**
     * Tap delay and vibration each get a seek bar id and a value text id.
     */
    public static final int tapDelaySeekBar = R.id.tap_delay_seek_bar;
    public static final int tapDelayValueText = R.id.tap_delay_value_text;
    public static final int termsLayout = R.id.terms_layout;
    public static final int versionText = R.id.version_text;
    public static final int vibrationSeekBar = R.id.vibration_seek_bar;
    public static final int vibrationValueText = R.id.vibration_value_text;

    /**
     * The class holds only static constants, so the private constructor keeps it from being
     * instantiated.
     */
    private ViewIds() {
    }
}
