package ru.welsavia.admodule;

public final class R {

    public static final class attr {
        public static final int adSize = 2130772031;
        public static final int adSizes = 2130772032;
        public static final int adUnitId = 2130772033;
        public static final int buttonSize = 2130772259;
        public static final int circleCrop = 2130772200;
        public static final int colorScheme = 2130772260;
        public static final int imageAspectRatio = 2130772199;
        public static final int imageAspectRatioAdjust = 2130772198;
        public static final int scopeUris = 2130772261;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558543;
        public static final int common_google_signin_btn_text_dark_default = 2131558426;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558427;
        public static final int common_google_signin_btn_text_dark_focused = 2131558428;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558429;
        public static final int common_google_signin_btn_text_light = 2131558544;
        public static final int common_google_signin_btn_text_light_default = 2131558430;
        public static final int common_google_signin_btn_text_light_disabled = 2131558431;
        public static final int common_google_signin_btn_text_light_focused = 2131558432;
        public static final int common_google_signin_btn_text_light_pressed = 2131558433;
        public static final int common_plus_signin_btn_text_dark = 2131558545;
        public static final int common_plus_signin_btn_text_dark_default = 2131558434;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131558435;
        public static final int common_plus_signin_btn_text_dark_focused = 2131558436;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131558437;
        public static final int common_plus_signin_btn_text_light = 2131558546;
        public static final int common_plus_signin_btn_text_light_default = 2131558438;
        public static final int common_plus_signin_btn_text_light_disabled = 2131558439;
        public static final int common_plus_signin_btn_text_light_focused = 2131558440;
        public static final int common_plus_signin_btn_text_light_pressed = 2131558441;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837587;
        public static final int common_google_signin_btn_icon_dark = 2130837588;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837589;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837590;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837591;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837592;
        public static final int common_google_signin_btn_icon_light = 2130837593;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837594;
        public static final int common_google_signin_btn_icon_light_focused = 2130837595;
        public static final int common_google_signin_btn_icon_light_normal = 2130837596;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837597;
        public static final int common_google_signin_btn_text_dark = 2130837598;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837599;
        public static final int common_google_signin_btn_text_dark_focused = 2130837600;
        public static final int common_google_signin_btn_text_dark_normal = 2130837601;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837602;
        public static final int common_google_signin_btn_text_light = 2130837603;
        public static final int common_google_signin_btn_text_light_disabled = 2130837604;
        public static final int common_google_signin_btn_text_light_focused = 2130837605;
        public static final int common_google_signin_btn_text_light_normal = 2130837606;
        public static final int common_google_signin_btn_text_light_pressed = 2130837607;
        public static final int common_ic_googleplayservices = 2130837608;
        public static final int common_plus_signin_btn_icon_dark = 2130837609;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837610;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837611;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837612;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837613;
        public static final int common_plus_signin_btn_icon_light = 2130837614;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837615;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837616;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837617;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837618;
        public static final int common_plus_signin_btn_text_dark = 2130837619;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837620;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837621;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837622;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837623;
        public static final int common_plus_signin_btn_text_light = 2130837624;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837625;
        public static final int common_plus_signin_btn_text_light_focused = 2130837626;
        public static final int common_plus_signin_btn_text_light_normal = 2130837627;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837628;
    }

    public static final class id {
        public static final int adjust_height = 2131623981;
        public static final int adjust_width = 2131623982;
        public static final int auto = 2131623995;
        public static final int dark = 2131623996;
        public static final int icon_only = 2131623992;
        public static final int light = 2131623997;
        public static final int none = 2131623963;
        public static final int standard = 2131623993;
        public static final int wide = 2131623994;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492870;
    }

    public static final class string {
        public static final int accept = 2131230782;
        public static final int app_name = 2131230790;
        public static final int common_google_play_services_enable_button = 2131230739;
        public static final int common_google_play_services_enable_text = 2131230740;
        public static final int common_google_play_services_enable_title = 2131230741;
        public static final int common_google_play_services_install_button = 2131230742;
        public static final int common_google_play_services_install_text_phone = 2131230743;
        public static final int common_google_play_services_install_text_tablet = 2131230744;
        public static final int common_google_play_services_install_title = 2131230745;
        public static final int common_google_play_services_notification_ticker = 2131230746;
        public static final int common_google_play_services_unknown_issue = 2131230747;
        public static final int common_google_play_services_unsupported_text = 2131230748;
        public static final int common_google_play_services_unsupported_title = 2131230749;
        public static final int common_google_play_services_update_button = 2131230750;
        public static final int common_google_play_services_update_text = 2131230751;
        public static final int common_google_play_services_update_title = 2131230752;
        public static final int common_google_play_services_updating_text = 2131230753;
        public static final int common_google_play_services_updating_title = 2131230754;
        public static final int common_google_play_services_wear_update_text = 2131230755;
        public static final int common_open_on_phone = 2131230756;
        public static final int common_signin_button_text = 2131230757;
        public static final int common_signin_button_text_long = 2131230758;
        public static final int create_calendar_message = 2131230796;
        public static final int create_calendar_title = 2131230797;
        public static final int decline = 2131230798;
        public static final int store_picture_message = 2131230886;
        public static final int store_picture_title = 2131230887;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131362064;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
