package com.google.android.gms.appindexing;

public final class R {

    public static final class style {

        public static final int Theme_IAPTheme = 2131624152;

    }

    public static final class raw {

        public static final int gtm_analytics = 2131099650;

    }

    public static final class integer {

        public static final int google_play_services_version = 2131492868;

    }

    public static final class id {

        public static final int adjust_height = 2131427367;
        public static final int adjust_width = 2131427368;
        public static final int cast_notification_id = 2131427335;
        public static final int none = 2131427359;
        public static final int normal = 2131427355;
        public static final int wrap_content = 2131427376;

    }

    public static final class drawable {

        public static final int cast_ic_notification_0 = 2130837565;
        public static final int cast_ic_notification_1 = 2130837566;
        public static final int cast_ic_notification_2 = 2130837567;
        public static final int cast_ic_notification_connecting = 2130837568;
        public static final int cast_ic_notification_on = 2130837569;
        public static final int common_full_open_on_phone = 2130837573;
        public static final int common_ic_googleplayservices = 2130837574;
        public static final int common_signin_btn_icon_dark = 2130837575;
        public static final int common_signin_btn_icon_disabled_dark = 2130837576;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837577;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837578;
        public static final int common_signin_btn_icon_disabled_light = 2130837579;
        public static final int common_signin_btn_icon_focus_dark = 2130837580;
        public static final int common_signin_btn_icon_focus_light = 2130837581;
        public static final int common_signin_btn_icon_light = 2130837582;
        public static final int common_signin_btn_icon_normal_dark = 2130837583;
        public static final int common_signin_btn_icon_normal_light = 2130837584;
        public static final int common_signin_btn_icon_pressed_dark = 2130837585;
        public static final int common_signin_btn_icon_pressed_light = 2130837586;
        public static final int common_signin_btn_text_dark = 2130837587;
        public static final int common_signin_btn_text_disabled_dark = 2130837588;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837589;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837590;
        public static final int common_signin_btn_text_disabled_light = 2130837591;
        public static final int common_signin_btn_text_focus_dark = 2130837592;
        public static final int common_signin_btn_text_focus_light = 2130837593;
        public static final int common_signin_btn_text_light = 2130837594;
        public static final int common_signin_btn_text_normal_dark = 2130837595;
        public static final int common_signin_btn_text_normal_light = 2130837596;
        public static final int common_signin_btn_text_pressed_dark = 2130837597;
        public static final int common_signin_btn_text_pressed_light = 2130837598;

    }

    public static final class color {

        public static final int common_action_bar_splitter = 2131296276;
        public static final int common_signin_btn_dark_text_default = 2131296277;
        public static final int common_signin_btn_dark_text_disabled = 2131296278;
        public static final int common_signin_btn_dark_text_focused = 2131296279;
        public static final int common_signin_btn_dark_text_pressed = 2131296280;
        public static final int common_signin_btn_default_background = 2131296281;
        public static final int common_signin_btn_light_text_default = 2131296282;
        public static final int common_signin_btn_light_text_disabled = 2131296283;
        public static final int common_signin_btn_light_text_focused = 2131296284;
        public static final int common_signin_btn_light_text_pressed = 2131296285;
        public static final int common_signin_btn_text_dark = 2131296330;
        public static final int common_signin_btn_text_light = 2131296331;

    }

    public static final class string {

        public static final int accept = 2131558419;
        public static final int create_calendar_message = 2131558500;
        public static final int create_calendar_title = 2131558501;
        public static final int decline = 2131558507;
        public static final int store_picture_message = 2131558586;
        public static final int store_picture_title = 2131558587;

        public static final int common_google_play_services_api_unavailable_text = 2131558467;
        public static final int common_google_play_services_enable_button = 2131558468;
        public static final int common_google_play_services_enable_title = 2131558470;
        public static final int common_google_play_services_updating_text = 2131558491;
        public static final int common_google_play_services_updating_title = 2131558492;
        public static final int common_signin_button_text_long = 2131558495;
        public static final int common_google_play_services_install_title = 2131558475;
        public static final int common_google_play_services_enable_text = 2131558469;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131558471;
        public static final int common_google_play_services_install_button = 2131558472;
        public static final int common_google_play_services_sign_in_failed_text = 2131558483;
        public static final int common_google_play_services_sign_in_failed_title = 2131558484;
        public static final int common_google_play_services_unknown_issue = 2131558485;
        public static final int common_google_play_services_unsupported_text = 2131558486;
        public static final int common_signin_button_text = 2131558494;
        public static final int common_open_on_phone = 2131558493;
        public static final int common_google_play_services_install_text_tablet = 2131558474;
        public static final int common_google_play_services_install_text_phone = 2131558473;
        public static final int common_google_play_services_update_text = 2131558489;
        public static final int common_google_play_services_update_button = 2131558488;
        public static final int common_google_play_services_update_title = 2131558490;
        public static final int common_android_wear_notification_needs_update_text = 2131558464;
        public static final int common_android_wear_update_text = 2131558465;
        public static final int common_android_wear_update_title = 2131558466;

        public static final int common_google_play_services_unsupported_title = 2131558487;
        public static final int common_google_play_services_network_error_title = 2131558480;
        public static final int common_google_play_services_network_error_text = 2131558479;

        public static final int common_google_play_services_notification_needs_update_title = 2131558481;
        public static final int common_google_play_services_invalid_account_text = 2131558476;
        public static final int common_google_play_services_invalid_account_title = 2131558477;
        public static final int common_google_play_services_notification_ticker = 2131558482;
        public static final int common_google_play_services_needs_enabling_title = 2131558478;

        public static final int auth_google_play_services_client_google_display_name = 2131558435;
        public static final int auth_google_play_services_client_facebook_display_name = 2131558434;

        public static final int cast_notification_connected_message = 2131558446;
        public static final int cast_notification_disconnect = 2131558448;
        public static final int cast_notification_connecting_message = 2131558447;

    }

    public static final class styleable {

        public static final int[] LoadingImageView = { 2130772046, 2130772047, 2130772048 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = { 2130772009, 2130772010, 2130772011 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

    }

    public static final class attr {

        public static final int adSize = 2130772009;

        public static final int adSizes = 2130772010;

        public static final int adUnitId = 2130772011;

        public static final int circleCrop = 2130772048;
        public static final int imageAspectRatio = 2130772047;
        public static final int imageAspectRatioAdjust = 2130772046;

    }

}
