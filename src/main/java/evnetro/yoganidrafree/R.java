package evnetro.yoganidrafree;

/** Auto-generated: DO NOT EDIT */

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int bg_color = 0x7f050000;

        public static final int progress_end = 0x7f050003;

        public static final int progress_start = 0x7f050002;

        public static final int text_color = 0x7f050001;
    }

    public static final class drawable {
        public static final int flame = 0x7f020000;

        public static final int hline = 0x7f020001;

        public static final int icon = 0x7f020002;

        public static final int icon_bar = 0x7f020003;

        public static final int icon_full = 0x7f020004;

        public static final int icon_pause = 0x7f020005;

        public static final int icon_play = 0x7f020006;

        public static final int icon_stop = 0x7f020007;

        public static final int music_mute = 0x7f020008;

        public static final int music_on = 0x7f020009;

        public static final int time_10 = 0x7f02000a;

        public static final int time_10_off = 0x7f02000b;

        public static final int time_10_on = 0x7f02000c;

        public static final int time_20 = 0x7f02000d;

        public static final int time_20_off = 0x7f02000e;

        public static final int time_20_on = 0x7f02000f;

        public static final int time_30 = 0x7f020010;

        public static final int time_30_off = 0x7f020011;

        public static final int time_30_on = 0x7f020012;

        public static final int vol_decr = 0x7f020013;

        public static final int vol_incr = 0x7f020014;

        public static final int vol_seek = 0x7f020015;
    }

    public static final class id {
        public static final int TB1 = 0x7f070006;

        public static final int TB2 = 0x7f070007;

        public static final int TB3 = 0x7f070008;

        public static final int TextView01 = 0x7f070000;

        public static final int TextView02 = 0x7f070001;

        public static final int actguided_layout = 0x7f070002;

        public static final int bg_music_filename = 0x7f07000b;

        public static final int bg_music_title = 0x7f07000a;

        public static final int checkbox = 0x7f07000d;

        public static final int dia_cooktime = 0x7f070010;

        public static final int duration_title = 0x7f070005;

        public static final int fbrowser = 0x7f07000c;

        public static final int flame = 0x7f07001f;

        public static final int goback = 0x7f070011;

        public static final int icon = 0x7f070013;

        public static final int img_boiling = 0x7f07000f;

        public static final int img_vol_decr = 0x7f07001c;

        public static final int img_vol_incr = 0x7f07001e;

        public static final int music_toggle = 0x7f070009;

        public static final int play_pause = 0x7f070018;

        public static final int progress = 0x7f070016;

        public static final int progress_time = 0x7f070015;

        public static final int seek_volume = 0x7f07001d;

        public static final int start = 0x7f07000e;

        public static final int start_cd = 0x7f070012;

        public static final int stop = 0x7f070017;

        public static final int text = 0x7f070014;

        public static final int time_left = 0x7f070019;

        public static final int timer_med_time = 0x7f07001a;

        public static final int title_01 = 0x7f070003;

        public static final int title_02 = 0x7f070004;

        public static final int tv_music_volume = 0x7f07001b;
    }

    public static final class layout {
        public static final int file_view = 0x7f030000;

        public static final int guided = 0x7f030001;

        public static final int market_dialog = 0x7f030002;

        public static final int notification_layout = 0x7f030003;

        public static final int roundedbutton = 0x7f030004;

        public static final int yoga_timer = 0x7f030005;
    }

    public static final class raw {
        public static final int bell_01 = 0x7f040000;

        public static final int yn_7 = 0x7f040001;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;

        public static final int version_string = 0x7f060001;

        public static final int title_duration = 0x7f060002;

        public static final int text_music_mute = 0x7f060003;

        public static final int text_music_on = 0x7f060004;

        public static final int text_music_track = 0x7f060005;

        public static final int button_music_chooser = 0x7f060006;

        public static final int text_bell = 0x7f060007;

        public static final int button_start = 0x7f060008;

        public static final int tbutton_yn_01 = 0x7f060009;

        public static final int tbutton_yn_02 = 0x7f06000a;

        public static final int tbutton_yn_03 = 0x7f06000b;

        public static final int menu_title_settings = 0x7f06000c;

        public static final int menu_title_help = 0x7f06000d;

        public static final int menu_title_about = 0x7f06000e;

        public static final int menu_title_quit = 0x7f06000f;

        public static final int dia_abort_text = 0x7f060011;

        public static final int dia_abort_title = 0x7f060010;

        public static final int yes = 0x7f060012;

        public static final int no = 0x7f060013;

        public static final int dia_about_title = 0x7f060014;

        public static final int dia_help_text = 0x7f060016;

        public static final int dia_help_title = 0x7f060015;

        public static final int dia_market_title = 0x7f060017;

        public static final int dia_market_text = 0x7f060018;
    }
}
