package com.miui.powerkeeper;

public final class R {

    public static final class array {
        public static final int action_name = 2131034119;
        public static final int action_name_translate = 2131034120;
        public static final int action_param = 2131034121;
        public static final int action_param_translate = 2131034122;
        public static final int alarm_general_type_restricted = 2131034113;
        public static final int app_groups = 2131034127;
        public static final int broadcast_general_type_restricted = 2131034112;
        public static final int cpu_actions_device = 2131034114;
        public static final int event_name = 2131034117;
        public static final int event_name_translate = 2131034118;
        public static final int group_name = 2131034115;
        public static final int group_name_translate = 2131034116;
        public static final int hmode_app_groups = 2131034128;
        public static final int invisible_app_groups = 2131034133;
        public static final int power_checker_group_prefix = 2131034129;
        public static final int power_checker_group_suffix = 2131034132;
        public static final int power_checker_recent_group_titles = 2131034131;
        public static final int power_checker_running_group_titles = 2131034130;
        public static final int read_disable = 2131034135;
        public static final int read_enable = 2131034134;
        public static final int shown_action_name = 2131034125;
        public static final int shown_action_param_default = 2131034126;
        public static final int shown_mandatory_event_name = 2131034123;
        public static final int shown_optional_event_name = 2131034124;

        public array() {
        }
    };

    public static final class attr {

        public attr() {
        }
    };

    public static final class color {
        public static final int text_color_disable_light = 2131099649;
        public static final int text_color_enable_light = 2131099648;

        public color() {
        }
    };

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
        public static final int application_icon_size = 2131165188;
        public static final int editor_title_button_margin = 2131165187;
        public static final int text_input_dialog_view_margin_border = 2131165186;

        public dimen() {
        }
    };

    public static final class drawable {
        public static final int file_icon_folder = 2130837504;
        public static final int icon = 2130837505;
        public static final int icon_system_cache = 2130837506;
        public static final int list_view_item_group_header_bg_light = 2130837507;

        public drawable() {
        }
    };

    public static final class id {
        public static final int action_delete = 2131492888;
        public static final int action_settings = 2131492889;
        public static final int activity_power_analyze_main_view = 2131492867;
        public static final int app_icon = 2131492870;
        public static final int app_name = 2131492871;
        public static final int app_status = 2131492872;
        public static final int apps_list = 2131492865;
        public static final int apps_list_view = 2131492864;
        public static final int arrow_right = 2131492882;
        public static final int button_container = 2131492880;
        public static final int button_delete = 2131492874;
        public static final int cancel = 2131492876;
        public static final int check_box = 2131492873;
        public static final int empty_view = 2131492866;
        public static final int header_title = 2131492869;
        public static final int label = 2131492883;
        public static final int list = 2131492868;
        public static final int listView = 2131492881;
        public static final int ok = 2131492879;
        public static final int summary = 2131492886;
        public static final int text = 2131492887;
        public static final int text_apps = 2131492885;
        public static final int text_title = 2131492884;
        public static final int title = 2131492878;
        public static final int title_container = 2131492877;
        public static final int title_view = 2131492875;

        public id() {
        }
    };

    public static final class layout {
        public static final int activity_apps_container_management = 2130903040;
        public static final int activity_power_analyze = 2130903041;
        public static final int activity_power_optimize = 2130903042;
        public static final int apps_container_list_header_view = 2130903043;
        public static final int apps_container_list_item_view = 2130903044;
        public static final int button_pref = 2130903045;
        public static final int editor_title_view = 2130903046;
        public static final int fragment_list = 2130903047;
        public static final int header_list = 2130903048;
        public static final int hide_mode_app_configure = 2130903049;
        public static final int image_pref = 2130903050;
        public static final int item_list = 2130903051;
        public static final int label_editor_pref = 2130903052;
        public static final int power_analyze_list = 2130903053;
        public static final int power_checker_app_configure = 2130903054;
        public static final int power_configure_event_title_view = 2130903055;
        public static final int power_configure_event_view = 2130903056;
        public static final int power_configure_mode_chooser = 2130903057;
        public static final int power_configure_mode_prefs = 2130903058;
        public static final int single_line_pref = 2130903059;
        public static final int text_description_preference = 2130903060;
        public static final int textinput_dialog = 2130903061;

        public layout() {
        }
    };

    public static final class menu {
        public static final int action_bar_delete = 2131427328;
        public static final int action_bar_tabs = 2131427329;
        public static final int actions = 2131427330;

        public menu() {
        }
    };

    public static final class plurals {
        public static final int power_config_ultimate_off_count = 2131296257;
        public static final int power_config_ultimate_on_count = 2131296256;
        public static final int power_config_ultimate_unlock_count = 2131296258;

        public plurals() {
        }
    };

    public static final class string {
        public static final int action_bar_delete = 2131230743;
        public static final int action_settings = 2131230766;
        public static final int activity_title_poweranalyze = 2131230722;
        public static final int activity_title_powerconfigure = 2131230723;
        public static final int activity_title_poweroptimize = 2131230721;
        public static final int add_applications = 2131230730;
        public static final int add_apps_title = 2131230731;
        public static final int add_user_define_group_failed = 2131230824;
        public static final int add_user_define_title = 2131230823;
        public static final int alter_message_abandon_title = 2131230751;
        public static final int alter_message_delete = 2131230748;
        public static final int alter_message_switch_mode = 2131230749;
        public static final int alter_message_switch_mode_message = 2131230750;
        public static final int app_invisible_title = 2131230871;
        public static final int app_list_title = 2131230831;
        public static final int app_list_total = 2131230833;
        public static final int app_name = 2131230720;
        public static final int background = 2131230778;
        public static final int config_description = 2131230857;
        public static final int config_mode_title = 2131230846;
        public static final int config_no_restrict_description = 2131230859;
        public static final int config_no_restrict_title = 2131230849;
        public static final int config_restrict_function_description = 2131230860;
        public static final int config_restrict_function_title = 2131230850;
        public static final int config_restrict_running_description = 2131230861;
        public static final int config_restrict_running_title = 2131230851;
        public static final int config_suggest_description = 2131230858;
        public static final int config_suggest_suffix_title = 2131230848;
        public static final int config_suggest_title = 2131230847;
        public static final int disabled = 2131230728;
        public static final int empty_title_apps_container_list = 2131230844;
        public static final int error_filename_too_long = 2131230747;
        public static final int foreground_change = 2131230772;
        public static final int fragment_nonesys_listempty = 2131230870;
        public static final int fragment_tab_title_nonsys = 2131230867;
        public static final int fragment_tab_title_sys = 2131230868;
        public static final int full_screen_enter = 2131230776;
        public static final int full_screen_exit = 2131230777;
        public static final int google_base_app_install_choice = 2131230872;
        public static final int hide_mode_desc = 2131230826;
        public static final int hide_mode_ultimate_desc = 2131230827;
        public static final int high = 2131230789;
        public static final int hints_loading_text = 2131230845;
        public static final int invalid_size_value = 2131230727;
        public static final int location_disable_description = 2131230856;
        public static final int location_disable_title = 2131230854;
        public static final int location_enable_description = 2131230855;
        public static final int location_enable_title = 2131230853;
        public static final int location_mode_title = 2131230852;
        public static final int low = 2131230787;
        public static final int media = 2131230742;
        public static final int menu_text_power_analysis = 2131230724;
        public static final int menu_text_power_configure = 2131230725;
        public static final int middle = 2131230788;
        public static final int mode_delete = 2131230819;
        public static final int mode_export = 2131230821;
        public static final int mode_import = 2131230820;
        public static final int mode_settings = 2131230825;
        public static final int movie = 2131230786;
        public static final int new_group_name = 2131230746;
        public static final int no_applications = 2131230729;
        public static final int none = 2131230783;
        public static final int normal = 2131230740;
        public static final int operation_create_group = 2131230744;
        public static final int operation_create_group_message = 2131230745;
        public static final int power_checker_background_cpu_multi_apps_title = 2131230882;
        public static final int power_checker_background_cpu_title = 2131230876;
        public static final int power_checker_background_gps_multi_apps_title = 2131230881;
        public static final int power_checker_background_gps_title = 2131230875;
        public static final int power_checker_mobile_radio_multi_apps_title = 2131230884;
        public static final int power_checker_mobile_radio_title = 2131230878;
        public static final int power_checker_multi_apps_title = 2131230885;
        public static final int power_checker_notify_summary = 2131230886;
        public static final int power_checker_partial_wakelock_multi_apps_title = 2131230879;
        public static final int power_checker_partial_wakelock_title = 2131230873;
        public static final int power_checker_recent_btn_title = 2131230866;
        public static final int power_checker_recent_group_title = 2131230864;
        public static final int power_checker_running_btn_title = 2131230865;
        public static final int power_checker_running_group_title = 2131230863;
        public static final int power_checker_title = 2131230862;
        public static final int power_checker_wakeup_alarm_multi_apps_title = 2131230883;
        public static final int power_checker_wakeup_alarm_title = 2131230877;
        public static final int power_checker_wifi_scan_multi_apps_title = 2131230880;
        public static final int power_checker_wifi_scan_title = 2131230874;
        public static final int power_chooser_user_define_title = 2131230734;
        public static final int power_config_alarm_sync_summary = 2131230808;
        public static final int power_config_alarm_sync_title = 2131230807;
        public static final int power_config_app_background_title = 2131230795;
        public static final int power_config_app_full_screen_title = 2131230796;
        public static final int power_config_app_launch_title = 2131230794;
        public static final int power_config_apps = 2131230830;
        public static final int power_config_bg_data_delay_time_dialog_title = 2131230818;
        public static final int power_config_bg_data_delay_time_title = 2131230817;
        public static final int power_config_choose_apps = 2131230792;
        public static final int power_config_confirm_event_delete = 2131230816;
        public static final int power_config_cpu_freq_dialog_title = 2131230803;
        public static final int power_config_cpu_freq_title = 2131230800;
        public static final int power_config_cpu_mode_dialog_title = 2131230802;
        public static final int power_config_cpu_mode_title = 2131230799;
        public static final int power_config_data_connect_summary = 2131230806;
        public static final int power_config_data_connect_title = 2131230805;
        public static final int power_config_disable_description = 2131230836;
        public static final int power_config_disable_title = 2131230835;
        public static final int power_config_enhance_description = 2131230838;
        public static final int power_config_enhance_title = 2131230837;
        public static final int power_config_event_delete = 2131230815;
        public static final int power_config_idle_notification_summary = 2131230812;
        public static final int power_config_idle_notification_title = 2131230811;
        public static final int power_config_keyguard_notification_summary = 2131230814;
        public static final int power_config_keyguard_notification_title = 2131230813;
        public static final int power_config_lcd_mode_dialog_title = 2131230804;
        public static final int power_config_lcd_mode_title = 2131230801;
        public static final int power_config_location_summary = 2131230810;
        public static final int power_config_location_title = 2131230809;
        public static final int power_config_mode_title = 2131230834;
        public static final int power_config_phone_charging_title = 2131230797;
        public static final int power_config_phone_idle_title = 2131230798;
        public static final int power_config_select_apps_empty = 2131230791;
        public static final int power_config_select_apps_title = 2131230790;
        public static final int power_config_title = 2131230793;
        public static final int power_config_ultimate_description = 2131230840;
        public static final int power_config_ultimate_off_already = 2131230842;
        public static final int power_config_ultimate_on_already = 2131230841;
        public static final int power_config_ultimate_title = 2131230839;
        public static final int power_config_ultimate_unlock_already = 2131230843;
        public static final int power_configure_screen_brightness_enable = 2131230752;
        public static final int power_customize_giveup_change = 2131230763;
        public static final int power_dialog_cancel = 2131230764;
        public static final int power_dialog_cpu_max_freq_title = 2131230755;
        public static final int power_dialog_cpu_state_title = 2131230754;
        public static final int power_dialog_event_trigger_title = 2131230753;
        public static final int power_dialog_lcd_mode_title = 2131230756;
        public static final int power_dialog_new_event_fail = 2131230770;
        public static final int power_dialog_ok = 2131230765;
        public static final int power_dialog_power_keeper_disable = 2131230769;
        public static final int power_dialog_power_keeper_enable = 2131230768;
        public static final int power_dialog_screen_brightness_title = 2131230767;
        public static final int power_event_user_define_title = 2131230735;
        public static final int power_event_view_event_title = 2131230739;
        public static final int power_hide_mode_app_list_summary = 2131230832;
        public static final int power_hide_mode_summary = 2131230829;
        public static final int power_hide_mode_title = 2131230828;
        public static final int power_keeper = 2131230726;
        public static final int power_mode_cpu_state_high = 2131230757;
        public static final int power_mode_cpu_state_high_desc = 2131230758;
        public static final int power_mode_cpu_state_low = 2131230761;
        public static final int power_mode_cpu_state_low_desc = 2131230762;
        public static final int power_mode_cpu_state_middle = 2131230759;
        public static final int power_mode_cpu_state_middle_desc = 2131230760;
        public static final int power_mode_view_app_list_title = 2131230737;
        public static final int power_mode_view_event_title = 2131230738;
        public static final int power_mode_view_user_define_title = 2131230736;
        public static final int power_optimize_activity_profile_file_error = 2131230771;
        public static final int ragment_sys_listempty = 2131230869;
        public static final int reading = 2131230741;
        public static final int screen_off = 2131230774;
        public static final int screen_off_10_min = 2131230775;
        public static final int screen_on = 2131230773;
        public static final int select_items = 2131230732;
        public static final int set_brightness = 2131230779;
        public static final int set_cpu_powermode = 2131230782;
        public static final int set_cpufreq_max = 2131230780;
        public static final int set_lcd_mode = 2131230781;
        public static final int settings_safetylegal_activity_loading = 2131230733;
        public static final int still = 2131230785;
        public static final int ui = 2131230784;
        public static final int user_define_mode = 2131230822;

        public string() {
        }
    };

    public static final class style {
        public static final int ActionBar_NoTitle = 2131361795;
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
        public static final int NoTitle = 2131361794;
        public static final int ThemeStatusBarTextWhite = 2131361796;
        public static final int Theme_Light_NoTitile_TransparentDark = 2131361797;

        public style() {
        }
    };

    public static final class xml {
        public static final int power_hide_mode_settings = 2130968576;

        public xml() {
        }
    };
}
