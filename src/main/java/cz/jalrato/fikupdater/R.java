package cz.jalrato.fikupdater;

public final class R {
    private R() {}
    public static final class bool {
        public static int abc_action_bar_embed_tabs = 2130968576;
        public static int abc_allow_stacked_button_bar = 2130968577;
        public static int abc_config_actionMenuItemAllCaps = 2130968578;
        public static int abc_config_closeDialogWhenTouchOutside = 2130968579;
        public static int abc_config_showMenuShortcutsWhenKeyboardPresent = 2130968580;
        private bool() {}
    }
    public static final class color {
        public static int button_disabled = 2131034151;
        public static int button_green = 2131034152;
        public static int button_green_pressed = 2131034153;
        public static int ic_launcher_background = 2131034208;
        public static int primary_app = 2131034862;
        public static int primary_app_dark = 2131034863;
        public static int primary_app_light = 2131034864;
        public static int white = 2131034887;
        public static int windowBackground = 2131034888;
        private color() {}
    }
    public static final class dimen {
        public static int abc_action_bar_content_inset_material = 2131099648;
        public static int abc_action_bar_content_inset_with_nav = 2131099649;
        public static int abc_action_bar_default_height_material = 2131099650;
        public static int abc_action_bar_default_padding_end_material = 2131099651;
        public static int abc_action_bar_default_padding_start_material = 2131099652;
        public static int abc_action_bar_elevation_material = 2131099653;
        public static int abc_action_bar_icon_vertical_padding_material = 2131099654;
        public static int abc_action_bar_overflow_padding_end_material = 2131099655;
        public static int abc_action_bar_overflow_padding_start_material = 2131099656;
        public static int abc_action_bar_progress_bar_size = 2131099657;
        public static int abc_action_bar_stacked_max_height = 2131099658;
        public static int abc_action_bar_stacked_tab_max_width = 2131099659;
        public static int abc_action_bar_subtitle_bottom_margin_material = 2131099660;
        public static int abc_action_bar_subtitle_top_margin_material = 2131099661;
        public static int abc_action_button_min_height_material = 2131099662;
        public static int abc_action_button_min_width_material = 2131099663;
        public static int abc_action_button_min_width_overflow_material = 2131099664;
        public static int abc_alert_dialog_button_bar_height = 2131099665;
        public static int abc_button_inset_horizontal_material = 2131099667;
        public static int abc_button_inset_vertical_material = 2131099668;
        public static int abc_button_padding_horizontal_material = 2131099669;
        public static int abc_button_padding_vertical_material = 2131099670;
        public static int abc_cascading_menus_min_smallest_width = 2131099671;
        public static int abc_config_prefDialogWidth = 2131099672;
        public static int abc_control_corner_material = 2131099673;
        public static int abc_control_inset_material = 2131099674;
        public static int abc_control_padding_material = 2131099675;
        public static int abc_dialog_fixed_height_major = 2131099677;
        public static int abc_dialog_fixed_height_minor = 2131099678;
        public static int abc_dialog_fixed_width_major = 2131099679;
        public static int abc_dialog_fixed_width_minor = 2131099680;
        public static int abc_dialog_list_padding_vertical_material = 2131099683;
        public static int abc_dialog_min_width_major = 2131099684;
        public static int abc_dialog_min_width_minor = 2131099685;
        public static int abc_dialog_padding_material = 2131099686;
        public static int abc_dialog_padding_top_material = 2131099687;
        public static int abc_disabled_alpha_material_dark = 2131099689;
        public static int abc_disabled_alpha_material_light = 2131099690;
        public static int abc_dropdownitem_icon_width = 2131099691;
        public static int abc_dropdownitem_text_padding_left = 2131099692;
        public static int abc_dropdownitem_text_padding_right = 2131099693;
        public static int abc_edit_text_inset_bottom_material = 2131099694;
        public static int abc_edit_text_inset_horizontal_material = 2131099695;
        public static int abc_edit_text_inset_top_material = 2131099696;
        public static int abc_floating_window_z = 2131099697;
        public static int abc_list_item_padding_horizontal_material = 2131099701;
        public static int abc_panel_menu_list_width = 2131099702;
        public static int abc_progress_bar_height_material = 2131099703;
        public static int abc_search_view_preferred_height = 2131099704;
        public static int abc_search_view_preferred_width = 2131099705;
        public static int abc_seekbar_track_background_height_material = 2131099706;
        public static int abc_seekbar_track_progress_height_material = 2131099707;
        public static int abc_select_dialog_padding_start_material = 2131099708;
        public static int abc_switch_padding = 2131099712;
        public static int abc_text_size_body_1_material = 2131099713;
        public static int abc_text_size_body_2_material = 2131099714;
        public static int abc_text_size_button_material = 2131099715;
        public static int abc_text_size_caption_material = 2131099716;
        public static int abc_text_size_display_1_material = 2131099717;
        public static int abc_text_size_display_2_material = 2131099718;
        public static int abc_text_size_display_3_material = 2131099719;
        public static int abc_text_size_display_4_material = 2131099720;
        public static int abc_text_size_headline_material = 2131099721;
        public static int abc_text_size_large_material = 2131099722;
        public static int abc_text_size_medium_material = 2131099723;
        public static int abc_text_size_menu_header_material = 2131099724;
        public static int abc_text_size_menu_material = 2131099725;
        public static int abc_text_size_small_material = 2131099726;
        public static int abc_text_size_subhead_material = 2131099727;
        public static int abc_text_size_subtitle_material_toolbar = 2131099728;
        public static int abc_text_size_title_material = 2131099729;
        public static int abc_text_size_title_material_toolbar = 2131099730;
        public static int activity_horizontal_margin = 2131099731;
        public static int activity_vertical_margin = 2131099732;
        public static int cardview_compat_inset_shadow = 2131099734;
        public static int cardview_default_elevation = 2131099735;
        public static int cardview_default_radius = 2131099736;
        public static int disabled_alpha_material_dark = 2131099794;
        public static int disabled_alpha_material_light = 2131099795;
        public static int fab_margin = 2131099796;
        public static int highlight_alpha_material_colored = 2131099800;
        public static int highlight_alpha_material_dark = 2131099801;
        public static int highlight_alpha_material_light = 2131099802;
        public static int hint_alpha_material_dark = 2131099803;
        public static int hint_alpha_material_light = 2131099804;
        public static int hint_pressed_alpha_material_dark = 2131099805;
        public static int hint_pressed_alpha_material_light = 2131099806;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099807;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099808;
        public static int item_touch_helper_swipe_escape_velocity = 2131099809;
        public static int notification_action_icon_size = 2131100426;
        public static int notification_action_text_size = 2131100427;
        public static int notification_big_circle_margin = 2131100428;
        public static int notification_content_margin_start = 2131100429;
        public static int notification_large_icon_height = 2131100430;
        public static int notification_large_icon_width = 2131100431;
        public static int notification_main_column_padding_top = 2131100432;
        public static int notification_media_narrow_margin = 2131100433;
        public static int notification_right_icon_size = 2131100434;
        public static int notification_right_side_padding_top = 2131100435;
        public static int notification_small_icon_background_padding = 2131100436;
        public static int notification_small_icon_size_as_large = 2131100437;
        public static int notification_subtext_size = 2131100438;
        public static int notification_top_pad = 2131100439;
        public static int notification_top_pad_large_text = 2131100440;
        private dimen() {}
    }
    public static final class drawable {
        public static int download_button = 2131165318;
        public static int ic_launcher_foreground = 2131165323;
        public static int ic_more_vert_black_24dp = 2131165327;
        public static int ic_stat_name = 2131165333;
        public static int notification_template_icon_bg = 2131165401;
        public static int notification_template_icon_low_bg = 2131165402;
        public static int placeholder = 2131165405;
        public static int rain = 2131165406;
        private drawable() {}
    }
    public static final class font {
        public static int nunito = 2131230720;
        public static int nunito_bold = 2131230721;
        public static int nunito_extrabold = 2131230722;
        public static int nunito_italic = 2131230723;
        public static int nunito_regular = 2131230724;
        public static int nunito_semibold = 2131230725;
        private font() {}
    }
    public static final class id {
        public static int action_update = 2131296324;
        public static int activity_main = 2131296327;
        public static int betaButton = 2131296350;
        public static int companyTextView = 2131296380;
        public static int downloadButton = 2131296417;
        public static int imageView = 2131296479;
        public static int no_connection = 2131296573;
        public static int progresbar = 2131296616;
        public static int recyclerView = 2131296622;
        public static int titleTextView = 2131296725;
        public static int versionTextView = 2131296744;
        private id() {}
    }
    public static final class integer {
        public static int abc_config_activityDefaultDur = 2131361792;
        public static int abc_config_activityShortDur = 2131361793;
        public static int cancel_button_image_alpha = 2131361796;
        public static int status_bar_notification_info_maxnum = 2131361859;
        private integer() {}
    }
    public static final class layout {
        public static int activity_main = 2131492892;
        public static int content_main = 2131492893;
        public static int row_application_box = 2131492967;
        private layout() {}
    }
    public static final class menu {
        public static int main_menu = 2131623936;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        private mipmap() {}
    }
    public static final class string {
        public static int action_download_updater = 2131820571;
        public static int app_name = 2131820573;
        public static int beta_install = 2131820575;
        public static int beta_install_desc = 2131820576;
        public static int btRepeat = 2131820583;
        public static int button_download = 2131820584;
        public static int button_up_to_date = 2131820585;
        public static int button_update = 2131820586;
        public static int check_update = 2131820590;
        public static int error = 2131820592;
        public static int install = 2131820600;
        public static int no_connection = 2131820702;
        public static int ok = 2131820703;
        public static int title_progress_checking = 2131820716;
        public static int unable_to_install_provider_message = 2131820717;
        public static int update_service_notification = 2131820718;
        public static int update_service_notification_content = 2131820719;
        public static int update_service_notification_title = 2131820720;
        public static int update_successful = 2131820721;
        public static int use_legacy = 2131820722;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_AppBarOverlay = 2131886092;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_PopupOverlay = 2131886094;
        public static int GreenButton = 2131886374;
        private style() {}
    }
    public static final class xml {
        public static int paths = 2132017152;
        private xml() {}
    }
}
