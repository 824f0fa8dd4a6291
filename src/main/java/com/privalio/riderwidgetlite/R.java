package com.privalio.riderwidgetlite;

/** Automatic resource IDs. Do not edit. / Код сгенерирован автоматически. Не редактировать. */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_setting = 2131427356;
        public static int widget_layout = 2131427436;
        public static int widget_layout_light = 2131427437;
    }

    public static final class drawable {
        private drawable() {}
        public static int cell_today_bg = 2131165313;
        public static int cell_today_bg_light = 2131165314;
        public static int cell_week_bg = 2131165315;
        public static int cell_week_bg_light = 2131165316;
        public static int input_bg = 2131165340;
        public static int progress_bar_teal = 2131165414;
        public static int rank_circle_bg = 2131165415;
        public static int rank_circle_bg_light = 2131165416;
        public static int setting_btn_bg = 2131165417;
        public static int setting_btn_bg_light = 2131165418;
        public static int time_badge_bg = 2131165420;
        public static int top5_card_bg = 2131165423;
        public static int top5_card_bg_light = 2131165424;
        public static int widget_bg = 2131165425;
        public static int widget_bg_light = 2131165426;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_bg = 2131558401;
        public static int ic_launcher_fg = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Theme_PrivalioRiderWidget = 2131755553;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034842;
        public static int purple_500 = 2131034843;
        public static int purple_700 = 2131034844;
        public static int teal_200 = 2131034857;
        public static int teal_700 = 2131034858;
        public static int white = 2131034861;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 2131231202;
        public static int btn_setting = 2131230810;
        public static int btn_logout = 2131230808;
        public static int tv_status = 2131231180;
        public static int tv_active_riders = 2131231167;
        // Progress bars / Прогресс бары
        public static int pb_morning = 2131231039;
        public static int pb_afternoon = 2131231037;
        public static int pb_evening = 2131231038;
        public static int pb_night = 2131231040;
        // Time slot rows / Ряды временных слотов
        public static int row_morning = 2131231062;
        public static int row_afternoon = 2131231059;
        public static int row_evening = 2131231060;
        public static int row_night = 2131231063;
        // Morning / Утро
        public static int tv_slot_morning_time = 2131231176;
        public static int tv_slot_morning_label = 2131231175;
        public static int tv_slot_morning_count = 2131231174;
        // Afternoon / День
        public static int tv_slot_afternoon_time = 2131231170;
        public static int tv_slot_afternoon_label = 2131231169;
        public static int tv_slot_afternoon_count = 2131231168;
        // Evening / Вечер
        public static int tv_slot_evening_time = 2131231173;
        public static int tv_slot_evening_label = 2131231172;
        public static int tv_slot_evening_count = 2131231171;
        // Night / Ночь
        public static int tv_slot_night_time = 2131231179;
        public static int tv_slot_night_label = 2131231178;
        public static int tv_slot_night_count = 2131231177;
        // Today / 7 days / Сегодня / 7 дней
        public static int tv_week_done = 2131231187;
        public static int tv_week_cancel = 2131231186;
        public static int tv_week_rate = 2131231188;
        public static int tv_today_done = 2131231182;
        public static int tv_today_cancel = 2131231181;
        public static int tv_today_rate = 2131231183;
        public static int tv_total_calls = 2131231184;
        public static int tv_updated = 2131231185;
        // Login / Логин
        public static int et_rider_id = 2131230880;
        public static int et_password = 2131230879;
        public static int btn_save = 2131230809;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int widget_info = 2131886083;
        public static int network_security_config = 2131886082;
    }
}
