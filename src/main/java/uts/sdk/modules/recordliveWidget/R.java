package uts.sdk.modules.recordliveWidget;

public final class R {
    public static final class color {
        private color() {}

        public static int recordlive_widget_background = 2131034211;
        public static int recordlive_widget_calendar_time_background = 2131034212;
        public static int recordlive_widget_muted = 2131034213;
        public static int recordlive_widget_on_primary = 2131034214;
        public static int recordlive_widget_poster_background = 2131034215;
        public static int recordlive_widget_primary = 2131034216;
        public static int recordlive_widget_primary_soft = 2131034217;
        public static int recordlive_widget_text = 2131034218;
    }

    public static final class drawable {
        private drawable() {}

        public static int recordlive_month_calendar_widget_preview = 2131165401;
        public static int recordlive_next_performance_compact_widget_preview = 2131165402;
        public static int recordlive_next_performance_cover_widget_preview = 2131165403;
        public static int recordlive_next_performance_small_cover_widget_preview = 2131165404;
        public static int recordlive_next_performance_widget_preview = 2131165405;
        public static int recordlive_want_see_medium_widget_preview = 2131165406;
        public static int recordlive_week_calendar_widget_preview = 2131165407;
        public static int recordlive_widget_background = 2131165408;
        public static int recordlive_widget_calendar = 2131165409;
        public static int recordlive_widget_calendar_event_background = 2131165410;
        public static int recordlive_widget_chip_background = 2131165411;
        public static int recordlive_widget_configure_button = 2131165412;
        public static int recordlive_widget_cover_footer_background = 2131165413;
        public static int recordlive_widget_dot = 2131165414;
        public static int recordlive_widget_empty_icon = 2131165415;
        public static int recordlive_widget_location = 2131165416;
        public static int recordlive_widget_poster_placeholder = 2131165417;
        public static int recordlive_widget_ticket = 2131165418;
    }

    public static final class id {
        private id() {}

        public static int recordlive_compact_name = 2131230973;
        public static int recordlive_compact_pro_root = 2131230974;
        public static int recordlive_compact_root = 2131230975;
        public static int recordlive_compact_time = 2131230976;
        public static int recordlive_cover_content = 2131230977;
        public static int recordlive_cover_date = 2131230978;
        public static int recordlive_cover_empty = 2131230979;
        public static int recordlive_cover_empty_text = 2131230980;
        public static int recordlive_cover_location = 2131230981;
        public static int recordlive_cover_location_row = 2131230982;
        public static int recordlive_cover_name = 2131230983;
        public static int recordlive_cover_next = 2131230984;
        public static int recordlive_cover_poster = 2131230985;
        public static int recordlive_cover_root = 2131230986;
        public static int recordlive_medium_chip_1 = 2131230987;
        public static int recordlive_medium_chip_2 = 2131230988;
        public static int recordlive_medium_content = 2131230989;
        public static int recordlive_medium_date_1 = 2131230990;
        public static int recordlive_medium_date_2 = 2131230991;
        public static int recordlive_medium_empty = 2131230992;
        public static int recordlive_medium_empty_text = 2131230993;
        public static int recordlive_medium_item_1 = 2131230994;
        public static int recordlive_medium_item_2 = 2131230995;
        public static int recordlive_medium_name_1 = 2131230996;
        public static int recordlive_medium_name_2 = 2131230997;
        public static int recordlive_medium_root = 2131230998;
        public static int recordlive_medium_total = 2131230999;
        public static int recordlive_month_calendar_day_events = 2131231000;
        public static int recordlive_month_calendar_day_label = 2131231001;
        public static int recordlive_month_calendar_day_root = 2131231002;
        public static int recordlive_month_calendar_event_image = 2131231003;
        public static int recordlive_month_calendar_event_name = 2131231004;
        public static int recordlive_month_calendar_event_time = 2131231005;
        public static int recordlive_month_calendar_root = 2131231006;
        public static int recordlive_month_calendar_row_1 = 2131231007;
        public static int recordlive_month_calendar_row_2 = 2131231008;
        public static int recordlive_month_calendar_row_3 = 2131231009;
        public static int recordlive_month_calendar_row_4 = 2131231010;
        public static int recordlive_month_calendar_row_5 = 2131231011;
        public static int recordlive_month_calendar_row_6 = 2131231012;
        public static int recordlive_month_calendar_title = 2131231013;
        public static int recordlive_month_calendar_weekday_1 = 2131231014;
        public static int recordlive_month_calendar_weekday_2 = 2131231015;
        public static int recordlive_month_calendar_weekday_3 = 2131231016;
        public static int recordlive_month_calendar_weekday_4 = 2131231017;
        public static int recordlive_month_calendar_weekday_5 = 2131231018;
        public static int recordlive_month_calendar_weekday_6 = 2131231019;
        public static int recordlive_month_calendar_weekday_7 = 2131231020;
        public static int recordlive_small_cover_footer = 2131231021;
        public static int recordlive_small_cover_poster = 2131231022;
        public static int recordlive_small_cover_root = 2131231023;
        public static int recordlive_week_calendar_root = 2131231024;
        public static int recordlive_week_calendar_row = 2131231025;
        public static int recordlive_week_calendar_title = 2131231026;
        public static int recordlive_week_calendar_weekday_1 = 2131231027;
        public static int recordlive_week_calendar_weekday_2 = 2131231028;
        public static int recordlive_week_calendar_weekday_3 = 2131231029;
        public static int recordlive_week_calendar_weekday_4 = 2131231030;
        public static int recordlive_week_calendar_weekday_5 = 2131231031;
        public static int recordlive_week_calendar_weekday_6 = 2131231032;
        public static int recordlive_week_calendar_weekday_7 = 2131231033;
        public static int recordlive_widget_chip = 2131231034;
        public static int recordlive_widget_configure_cancel = 2131231035;
        public static int recordlive_widget_configure_upgrade = 2131231036;
        public static int recordlive_widget_content = 2131231037;
        public static int recordlive_widget_date = 2131231038;
        public static int recordlive_widget_empty = 2131231039;
        public static int recordlive_widget_empty_subtitle = 2131231040;
        public static int recordlive_widget_empty_title = 2131231041;
        public static int recordlive_widget_location = 2131231042;
        public static int recordlive_widget_name = 2131231043;
        public static int recordlive_widget_pro_root = 2131231044;
        public static int recordlive_widget_root = 2131231045;
    }

    public static final class layout {
        private layout() {}

        public static int recordlive_month_calendar_day = 2131427414;
        public static int recordlive_month_calendar_event = 2131427415;
        public static int recordlive_month_calendar_widget = 2131427416;
        public static int recordlive_next_performance_compact_widget = 2131427417;
        public static int recordlive_next_performance_compact_widget_pro_locked = 2131427418;
        public static int recordlive_next_performance_cover_widget = 2131427419;
        public static int recordlive_next_performance_small_cover_widget = 2131427420;
        public static int recordlive_next_performance_widget = 2131427421;
        public static int recordlive_want_see_medium_widget = 2131427422;
        public static int recordlive_week_calendar_widget = 2131427423;
        public static int recordlive_widget_pro_configure = 2131427424;
        public static int recordlive_widget_pro_locked = 2131427425;
    }

    public static final class string {
        private string() {}

        public static int recordlive_compact_widget_empty_subtitle = 2131624258;
        public static int recordlive_compact_widget_empty_title = 2131624259;
        public static int recordlive_compact_widget_pro_title = 2131624260;
        public static int recordlive_compact_widget_refresh_subtitle = 2131624261;
        public static int recordlive_month_calendar_widget_description = 2131624262;
        public static int recordlive_next_performance_compact_widget_description = 2131624263;
        public static int recordlive_next_performance_cover_widget_description = 2131624264;
        public static int recordlive_next_performance_small_cover_widget_description = 2131624265;
        public static int recordlive_want_see_medium_empty = 2131624266;
        public static int recordlive_want_see_medium_widget_description = 2131624267;
        public static int recordlive_week_calendar_widget_description = 2131624268;
        public static int recordlive_widget_configure_cancel = 2131624269;
        public static int recordlive_widget_configure_message = 2131624270;
        public static int recordlive_widget_configure_upgrade = 2131624271;
        public static int recordlive_widget_description = 2131624272;
        public static int recordlive_widget_empty_description = 2131624273;
        public static int recordlive_widget_empty_subtitle = 2131624274;
        public static int recordlive_widget_empty_title = 2131624275;
        public static int recordlive_widget_pro_action = 2131624276;
        public static int recordlive_widget_pro_description = 2131624277;
        public static int recordlive_widget_pro_label = 2131624278;
        public static int recordlive_widget_pro_title = 2131624279;
        public static int recordlive_widget_refresh_description = 2131624280;
        public static int recordlive_widget_refresh_subtitle = 2131624281;
        public static int recordlive_widget_refresh_title = 2131624282;
    }

    public static final class style {
        private style() {}

        public static int RecordLiveMonthCalendarRow = 2131689662;
        public static int RecordLiveMonthCalendarWeekday = 2131689663;
        public static int RecordLiveWidgetConfigureTheme = 2131689664;
        public static int RecordLiveWidgetLaunchTheme = 2131689665;
    }

    public static final class xml {
        private xml() {}

        public static int recordlive_month_calendar_widget_info = 2131820546;
        public static int recordlive_next_performance_compact_widget_info = 2131820547;
        public static int recordlive_next_performance_cover_widget_info = 2131820548;
        public static int recordlive_next_performance_small_cover_widget_info = 2131820549;
        public static int recordlive_next_performance_widget_info = 2131820550;
        public static int recordlive_want_see_medium_widget_info = 2131820551;
        public static int recordlive_week_calendar_widget_info = 2131820552;
    }

    private R() {}
}
