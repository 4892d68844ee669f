package com.melvotor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int badge_red = 2131034145;
        public static int bg_card = 2131034146;
        public static int bg_nav = 2131034147;
        public static int bg_page = 2131034148;
        public static int bg_profile = 2131034149;
        public static int black_btn = 2131034150;
        public static int bottom_nav_color = 2131034151;
        public static int brand_accent = 2131034152;
        public static int brand_gradient_end = 2131034153;
        public static int brand_gradient_start = 2131034154;
        public static int brand_primary = 2131034155;
        public static int brand_primary_dark = 2131034156;
        public static int edit_bg = 2131034213;
        public static int edit_stroke = 2131034214;
        public static int grid_line = 2131034219;
        public static int tab_inactive = 2131034898;
        public static int text_main = 2131034899;
        public static int text_sub = 2131034900;
        public static int text_weak = 2131034901;
        public static int white = 2131034904;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_badge_sq = 2131165308;
        public static int bg_black_add = 2131165309;
        public static int bg_edit_outline = 2131165310;
        public static int bg_empty_card = 2131165311;
        public static int bg_fab_gradient = 2131165312;
        public static int bg_inactive_dash = 2131165313;
        public static int bg_inactive_tag = 2131165314;
        public static int bg_red_dot = 2131165315;
        public static int bg_topbar_gradient = 2131165316;
        public static int bg_week_chip = 2131165317;
        public static int bg_week_pill = 2131165318;
        public static int bg_white_card = 2131165319;
        public static int ic_add = 2131165333;
        public static int ic_calendar_week = 2131165335;
        public static int ic_chevron_left = 2131165342;
        public static int ic_chevron_right = 2131165343;
        public static int ic_cloud = 2131165346;
        public static int ic_dropdown = 2131165347;
        public static int ic_home = 2131165348;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int ic_library = 2131165352;
        public static int ic_market_bag = 2131165356;
        public static int ic_menu = 2131165357;
        public static int ic_menu_grid = 2131165358;
        public static int ic_share = 2131165364;
        public static int ic_tab_bell = 2131165365;
        public static int ic_tab_calendar_grid = 2131165366;
        public static int ic_tab_dashboard = 2131165367;
        public static int ic_tab_market = 2131165368;
        public static int ic_tab_message = 2131165369;
        public static int ic_tab_schedule = 2131165370;
        public static int ic_tab_settings = 2131165371;
        public static int ic_tab_sliders = 2131165372;
        public static int ic_tab_user = 2131165373;
    }

    public static final class id {
        private id() {}
        public static int bottomNav = 2131230814;
        public static int btnAdd = 2131230819;
        public static int btnCalendar = 2131230820;
        public static int btnMenu = 2131230821;
        public static int btnRecognize = 2131230822;
        public static int btnShare = 2131230823;
        public static int btnWebClose = 2131230824;
        public static int btnWeekSwitch = 2131230825;
        public static int emptyView = 2131230903;
        public static int marketPanel = 2131230971;
        public static int memoContent = 2131230997;
        public static int memoPanel = 2131230998;
        public static int menu_cloud_restore = 2131230999;
        public static int menu_import = 2131231000;
        public static int menu_switch = 2131231001;
        public static int nav_home = 2131231036;
        public static int nav_message = 2131231037;
        public static int nav_schedule = 2131231038;
        public static int nav_settings = 2131231039;
        public static int profileContent = 2131231093;
        public static int profilePanel = 2131231094;
        public static int scrollView = 2131231116;
        public static int timetable = 2131231200;
        public static int tvPageTitle = 2131231219;
        public static int tvSemester = 2131231220;
        public static int tvWebHint = 2131231221;
        public static int tvWeek = 2131231222;
        public static int webProgress = 2131231237;
        public static int webView = 2131231238;
        public static int weekHeader = 2131231239;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_web_login = 2131427357;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
        public static int main_menu = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}
        public static int Theme_ScheduleApp = 2131821172;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
    }
}
